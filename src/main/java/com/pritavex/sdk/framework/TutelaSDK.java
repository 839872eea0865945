/*
 * Entry point of the SDK for the app: initialization stores the application as the shared context
 * and starts one small QoS test.
 */
package com.pritavex.sdk.framework;

import android.app.Application;

import com.pritavex.qos.sdk.QosKeys;
import com.pritavex.qos.sdk.QosTest;
import com.pritavex.qos.sdk.TTQoSTestSize;

/**
 * The SDK as the app sees it (through TutelaSDKFactory.getTheSDK()).
 */
public class TutelaSDK {

	// No connection record is kept, so tests carry connection ID 0
	private static final int CONNECTION_ID = 0;
	// Trigger code of a test started by initializing the SDK
	private static final int TRIGGER_INITIALIZATION = 1;

	/**
	 * Package-private, so instances come only from the factory.
	 */
	TutelaSDK() {
	}

	/**
	 * Initializes the SDK with the application and starts a QoS test (server response and
	 * throughput). Its outcome goes out as the QoS started and results local broadcasts.
	 */
	public void initializeWithApiKey(String apiKey, Application application) {
		// The context must be set first, because QosTest hands QosKeys.getContext() to the test it
		// creates.
		QosKeys.setContext(application);
		// The call returns whether the test could be scheduled, and that result is dropped here.
		// The outcome shows up only in the broadcasts.
		QosTest.startThroughputTest(TTQoSTestSize.TestSize.SMALL, CONNECTION_ID, TRIGGER_INITIALIZATION);
	}
}
