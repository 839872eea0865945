/*
 * Holds the fixed settings of the QoS tests and two flags that different threads share. The
 * settings are time-outs, maximum transfer durations, continuous-testing parameters and the server
 * response target. It also holds the upload and download URLs. runServerResponseTest polls the
 * stop flag before each request, and the running flag is set through setTestRunning.
 */
package com.pritavex.qos.sdk;

/**
 * Settings of the QoS test and the flags shared by the running test.
 */
public class TestConfig {

	// Time-outs (ms) handed to the URL connections
	private static final int UPLOAD_CONNECT_TIMEOUT = 2000;
	/**
	 * Each connection gets 2000 ms to connect and 2000 ms for each blocking read, counted
	 * separately.
	 */
	private static final int UPLOAD_READ_TIMEOUT = 2000;
	private static final int DOWNLOAD_CONNECT_TIMEOUT = 2000;
	private static final int DOWNLOAD_READ_TIMEOUT = 2000;

	// Longest time (ms) a transfer may take before it counts as timed out
	private static final long UPLOAD_MAX_DURATION = 3000;
	/**
	 * 3000 ms is the limit on a whole transfer, on top of the per-read time-outs, so a slow but
	 * steady transfer can still time out.
	 */
	private static final long DOWNLOAD_MAX_DURATION = 3000;

	// Continuous testing: check interval and the time before a stable result is accepted (ms)
	private static final long CONTINUOUS_CHECK_INTERVAL = 250;
	/**
	 * With checks every 250 ms, the 1000 ms cut-off covers the first 4 checks.
	 */
	private static final long STABILIZE_CUT_OFF_TIME = 1000;

	// A check is stable when it differs from the previous one by at most this many percent;
	// this many stable checks in a row end a continuous test
	private static final double STABILITY_THRESHOLD = 10.0;
	/**
	 * Example: checks of 10.0, 10.5 and 10.2 differ by 5% and about 2.9%, both within 10%.
	 */
	private static final int STABLE_COUNT_THRESHOLD = 3;

	// Server response test
	private static final String RESPONSE_TEST_TARGET = "http://qos.example/qos/response";
	private static final int RESPONSE_TEST_REPETITIONS = 3;
	/**
	 * With 3 repetitions, one request can wait 2000 ms to connect and 2000 ms on a read. A run
	 * with no answers can take well over 10 s before it returns.
	 */
	private static final int RESPONSE_TEST_TIMEOUT = 2000;

	// Throughput test
	private static final String UPLOAD_URL = "http://qos.example/qos/upload";
	private static final String DOWNLOAD_URL = "http://qos.example/qos/download";

	/**
	 * Volatile so that a change made on one thread is seen by the test thread on its next read.
	 */
	private static volatile boolean testRunning = false;
	private static volatile boolean stopRequested = false;

	/***********************************************************************************************
	 * Flags
	 **********************************************************************************************/
	public static void setTestRunning(boolean running) {
		testRunning = running;
	}

	public static boolean isStopRequested() {
		// The stop flag is only read here; the test loops poll it between steps instead of being
		// interrupted.
		return stopRequested;
	}

	/***********************************************************************************************
	 * Time-outs and durations
	 **********************************************************************************************/
	public static int getUploadConnectTimeout() {
		return UPLOAD_CONNECT_TIMEOUT;
	}

	public static int getUploadReadTimeout() {
		return UPLOAD_READ_TIMEOUT;
	}

	public static int getDownloadConnectTimeout() {
		return DOWNLOAD_CONNECT_TIMEOUT;
	}

	public static int getDownloadReadTimeout() {
		return DOWNLOAD_READ_TIMEOUT;
	}

	public static long getUploadMaxDuration() {
		return UPLOAD_MAX_DURATION;
	}

	public static long getDownloadMaxDuration() {
		return DOWNLOAD_MAX_DURATION;
	}

	public static long getContinuousCheckInterval() {
		return CONTINUOUS_CHECK_INTERVAL;
	}

	public static long getStabilizeCutOffTime() {
		return STABILIZE_CUT_OFF_TIME;
	}

	public static double getStabilityThreshold() {
		return STABILITY_THRESHOLD;
	}

	public static int getStableCountThreshold() {
		return STABLE_COUNT_THRESHOLD;
	}

	/***********************************************************************************************
	 * Server response test
	 **********************************************************************************************/
	public static String getResponseTestTarget() {
		return RESPONSE_TEST_TARGET;
	}

	public static int getResponseTestRepetitions() {
		return RESPONSE_TEST_REPETITIONS;
	}

	public static int getResponseTestTimeout() {
		return RESPONSE_TEST_TIMEOUT;
	}

	/***********************************************************************************************
	 * Throughput test
	 **********************************************************************************************/
	public static String getUploadUrl() {
		return UPLOAD_URL;
	}

	// The download size is asked for with "?size=" and the number of bytes
	public static String getDownloadUrl() {
		// The size is appended by the caller; see ServerResponseTester.runThroughputTest.
		return DOWNLOAD_URL;
	}
}
