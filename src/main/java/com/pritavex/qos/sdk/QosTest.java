/*
 * Lets the rest of the SDK start a QoS test without reaching the package-private ThroughputTest.
 */
package com.pritavex.qos.sdk;

/**
 * The public way into the QoS test from the rest of the SDK: ThroughputTest itself is package
 * private. The test runs with the context the SDK was initialized with (QosKeys.getContext()) and
 * reports through ThroughputTest's started and results broadcasts.
 */
public class QosTest {

	/**
	 * Starts a server response test followed by a throughput test of the given size. Returns false
	 * only if the test could not be scheduled.
	 */
	public static boolean startThroughputTest(TTQoSTestSize.TestSize testSize, int connectionID, int trigger) {
		// Each call builds a new ThroughputTest, so no test object is shared between calls. The
		// context is null unless QosKeys.setContext has already run, as it does during SDK
		// initialization.
		return new ThroughputTest(QosKeys.getContext()).startThroughputTest(testSize, connectionID, trigger);
	}
}
