/*
 * The three throughput test sizes.
 */
package com.pritavex.qos.sdk;

/**
 * Sizes of the throughput test. ThroughputCalculator gives the bytes of each.
 */
public class TTQoSTestSize {

	public enum TestSize {
		SMALL,
		MEDIUM,
		LARGE
	}
}
