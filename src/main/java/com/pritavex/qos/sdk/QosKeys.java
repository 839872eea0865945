/*
 * Names every key and broadcast action the QoS test uses, and holds the context the SDK was set up
 * with. All bundle keys share one prefix, so QoS values cannot clash with other extras in the same
 * bundle or intent. The error code (-1, from TUException) and the not-performed code (-2) let a
 * reader tell a failed measurement from one never taken. The context is static and shared, and the
 * tests read it after the SDK sets it.
 */
package com.pritavex.qos.sdk;

import android.content.Context;

import com.pritavex.utilities.TUException;

/**
 * Keys of the bundles and intents of the QoS test, the codes written in place of values that are
 * missing, and the context the SDK was initialized with.
 */
public class QosKeys {

	/**
	 * Bundle keys are compared with equals, so a key built anew from this prefix on each call
	 * still finds the value stored under an earlier copy.
	 */
	private static final String PREFIX = "TTQoS: ";

	// Intent actions of the local broadcasts
	private static final String QOS_TEST_STARTED_ACTION = "com.pritavex.qos.sdk.QOS_TEST_STARTED";
	private static final String QOS_TEST_RESULTS_ACTION = "com.pritavex.qos.sdk.QOS_TEST_RESULTS";

	// Value written when a test did not take place
	private static final int DEFAULT_TEST_NOT_PERFORMED_CODE = -2;

	// Extra time (ms) given to a throughput test on a mobile connection
	private static final long QOS_MOBILE_TIMEOUT_EXTENSION = 1000;

	/**
	 * Null until setContext runs; anything that starts a test before then gets a null context.
	 */
	private static Context context = null;

	/***********************************************************************************************
	 * Context
	 **********************************************************************************************/
	public static void setContext(Context sdkContext) {
		// Holds the given context for the whole process. The SDK passes the Application, which
		// lives as long as the process itself.
		context = sdkContext;
	}

	public static Context getContext() {
		return context;
	}

	/***********************************************************************************************
	 * Codes and limits
	 **********************************************************************************************/
	public static int getDefaultErrorCode() {
		// Taken from TUException, so the QoS results and the utilities mark values they could not
		// get with the same -1.
		return TUException.getDefaultErrorCode();
	}

	public static int getDefaultTestNotPerformedCode() {
		// Kept apart from the error code so results can say "not attempted" (-2) instead of
		// "attempted and failed" (-1).
		return DEFAULT_TEST_NOT_PERFORMED_CODE;
	}

	public static long getQosMobileTimeoutExtension() {
		return QOS_MOBILE_TIMEOUT_EXTENSION;
	}

	/***********************************************************************************************
	 * Intent actions and extras
	 **********************************************************************************************/
	public static String getQosTestStartedAction() {
		return QOS_TEST_STARTED_ACTION;
	}

	public static String getQosTestResultsAction() {
		return QOS_TEST_RESULTS_ACTION;
	}

	public static String getQoSTestStartedExtraHasTp() {
		// Every getter below builds its key as PREFIX plus a fixed suffix. For example, this one
		// gives the prefix followed by "STARTED_HAS_TP". Two getters must never share a suffix, or
		// their values would overwrite each other in one bundle.
		return PREFIX + "STARTED_HAS_TP";
	}

	public static String getQosTestStartTime() {
		return PREFIX + "START_TIME";
	}

	public static String getQosTestEndTime() {
		return PREFIX + "END_TIME";
	}

	public static String getQosTestEndTxByteCount() {
		return PREFIX + "END_TX_BYTES";
	}

	public static String getQosTestEndRxByteCount() {
		return PREFIX + "END_RX_BYTES";
	}

	public static String getQosTestEndTxPacketCount() {
		return PREFIX + "END_TX_PACKETS";
	}

	public static String getQosTestEndRxPacketCount() {
		return PREFIX + "END_RX_PACKETS";
	}

	public static String getQosConnectionID() {
		return PREFIX + "CONNECTION_ID";
	}

	public static String getQosTestTrigger() {
		return PREFIX + "TRIGGER";
	}

	/***********************************************************************************************
	 * Test state
	 **********************************************************************************************/
	public static String getQosTestHasThroughput() {
		return PREFIX + "HAS_THROUGHPUT";
	}

	public static String getQosTestStopped() {
		return PREFIX + "STOPPED";
	}

	public static String getQosTestPassed() {
		// A single pass flag is used by both the server response results and the throughput
		// results. When both sets go into one bundle, the one added last decides the flag.
		return PREFIX + "PASSED";
	}

	/***********************************************************************************************
	 * Server response results
	 **********************************************************************************************/
	// Mean time (ms) of the answered requests
	public static String getQosTestServerResponseTime() {
		// Stored as a double, so fractions of a millisecond are kept.
		return PREFIX + "SR_TIME";
	}

	// Number of requests that were answered
	public static String getQosTestServerResponseCount() {
		// Also written with the error or not-performed code when no test result exists, so a
		// negative count means "no value", not zero answers.
		return PREFIX + "SR_COUNT";
	}

	/***********************************************************************************************
	 * Throughput results
	 **********************************************************************************************/
	public static String getQosTestUlTp() {
		return PREFIX + "UL_TP";
	}

	public static String getQosTestUlBytes() {
		return PREFIX + "UL_BYTES";
	}

	public static String getQoSTestUploadThroughputDNS() {
		return PREFIX + "UL_TP_DNS";
	}

	public static String getQoSTestUploadThroughputIP() {
		return PREFIX + "UL_TP_IP";
	}

	public static String getQosTestDlTp() {
		return PREFIX + "DL_TP";
	}

	public static String getQosTestDlBytes() {
		return PREFIX + "DL_BYTES";
	}

	public static String getQoSTestDownloadThroughputDNS() {
		return PREFIX + "DL_TP_DNS";
	}

	public static String getQoSTestDownloadThroughputIP() {
		return PREFIX + "DL_TP_IP";
	}

	public static String getQosTestUltpTestSize() {
		return PREFIX + "UL_TP_TEST_SIZE";
	}

	public static String getQosTestDltpTestSize() {
		return PREFIX + "DL_TP_TEST_SIZE";
	}
}
