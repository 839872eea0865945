/*
 * Measures server latency and network throughput for the QoS test. The server response test sends
 * a fixed number of timed HTTP requests, one after another, with a short pause between them. It
 * adds answered ones to a static tally and reports the mean time, the count and a pass flag. The
 * throughput test asks ThroughputTest for a download and then an upload sized by
 * ThroughputCalculator, and it stops early if either one returns null. Both tests start from
 * default bundles filled with the error code, so any value not measured stays negative.
 */
package com.pritavex.qos.sdk;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs the two parts of a QoS test: the server response test (timed requests to the target) and
 * the throughput test (a download and an upload of the test size through ThroughputTest).
 */
public class ServerResponseTester {

	// Pause (ms) between two requests of the server response test
	private static final long REPETITION_PAUSE = 100;

	// Tally of the current server response test
	private static int answeredCount = 0;
	/**
	 * These totals are static and only resetTest clears them. Call resetTest before each server
	 * response test, or the count and mean include the requests of the previous run.
	 */
	private static double totalResponseTime = 0;

	public ServerResponseTester() {
	}

	/**
	 * Clears the tally of the server response test before a new one.
	 */
	public static void resetTest() {
		answeredCount = 0;
		totalResponseTime = 0;
	}

	/**
	 * Sends the given number of requests to the target, each with the time-out (ms) for connecting
	 * and reading. A request counts as answered when the server sends an HTTP response. The test
	 * passes when every request is answered; the mean time (ms) of the answered ones is reported.
	 */
	public Bundle runServerResponseTest(String target, int repetitions, int timeout) throws InterruptedException {
		// Results start filled with the error code. A stop therefore returns an error-valued
		// bundle with the stopped flag set.
		Bundle results = getServerResponseDefaults(false, false);

		for (int i = 0; i < repetitions; i++) {
			// The stop flag is checked before every request, so a stop takes effect within one
			// request's time-outs.
			if (TestConfig.isStopRequested()) {
				results.putBoolean(QosKeys.getQosTestStopped(), true);
				return results;
			}
			// The pause falls only between requests. For 3 repetitions that is 2 pauses of 100 ms.
			if (i > 0) {
				Thread.sleep(REPETITION_PAUSE);
			}

			// A negative value means no answer; such a request adds neither to the count nor to
			// the total time.
			double responseTime = timeRequest(target, timeout);
			if (responseTime >= 0) {
				answeredCount++;
				totalResponseTime += responseTime;
			}
		}

		// With no answers the mean is skipped, which avoids dividing by zero, and the response
		// time keeps the error code.
		if (answeredCount > 0) {
			results.putDouble(QosKeys.getQosTestServerResponseTime(), totalResponseTime / answeredCount);
		}
		results.putInt(QosKeys.getQosTestServerResponseCount(), answeredCount);
		// Zero repetitions never pass. Example: 3 requests, answered in 40 and 50 ms with one
		// unanswered, give a mean of 45.0, a count of 2 and a failed test.
		results.putBoolean(QosKeys.getQosTestPassed(), repetitions > 0 && answeredCount == repetitions);
		return results;
	}

	// Returns the time (ms) until the response arrived, or -1 when there was none
	private static double timeRequest(String target, int timeout) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(target).openConnection();
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setUseCaches(false);

			// The timing runs from just before getResponseCode, which connects, sends the request
			// and waits for the status line. Reading the body is not counted.
			long startTime = System.nanoTime();
			int responseCode = connection.getResponseCode();
			// Nanoseconds to milliseconds. For example, 45,300,000 ns becomes 45.3 ms.
			double responseTime = (double) (System.nanoTime() - startTime) / 1000000;
			// HttpURLConnection gives -1 when the response is not valid HTTP, so it does not count
			// as an answer.
			if (responseCode == -1) {
				return -1;
			}

			// Read the answer to the end so the connection can be reused
			InputStream is = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
			// Error responses may have no error stream, hence the null check.
			if (is != null) {
				byte[] buffer = new byte[1024];
				while (is.read(buffer) != -1) {
					// discard
				}
				is.close();
			}
			return responseTime;
		} catch (IOException e) {
			// Any I/O failure counts as no answer, and that includes time-outs, bad URLs and
			// refused connections.
			return -1;
		} finally {
			if (connection != null) {
				// Runs on every path, including the early returns, so no connection is left open.
				connection.disconnect();
			}
		}
	}

	/**
	 * Downloads and then uploads the bytes of the test size from and to the test URLs. The test
	 * passes when both give a throughput. A stop during either part returns a bundle flagged
	 * stopped.
	 */
	public Bundle runThroughputTest(Context context, TTQoSTestSize.TestSize testSize) {
		// Like the server response test, the results start at the error code and any stop returns
		// with the stopped flag set.
		Bundle results = getThroughputDefaults(false, false);
		// Null testSize would throw in ThroughputCalculator's switch.
		ThroughputCalculator testSizes = new ThroughputCalculator(testSize);

		// For SMALL this appends "?size=262144" to the download URL.
		String downloadUrl = TestConfig.getDownloadUrl() + "?size=" + testSizes.getDownloadTestSize();
		Bundle downloadResults = ThroughputTest.runDownloadTest(context, downloadUrl, false);
		// A null bundle is taken as a stop. The download part is then discarded, and the upload
		// never runs.
		if (downloadResults == null) {
			results.putBoolean(QosKeys.getQosTestStopped(), true);
			return results;
		}
		// putAll replaces the default error values with whatever keys the download bundle carries.
		// Keys it lacks keep the defaults.
		results.putAll(downloadResults);

		Bundle uploadResults = ThroughputTest.runUploadTest(testSizes.getUploadTestSize(), TestConfig.getUploadUrl(), context, false);
		if (uploadResults == null) {
			results.putBoolean(QosKeys.getQosTestStopped(), true);
			return results;
		}
		results.putAll(uploadResults);

		// Values left at the error code (-1) fail this check, and so does a throughput of exactly
		// 0.
		boolean passed = downloadResults.getDouble(QosKeys.getQosTestDlTp()) > 0
				&& uploadResults.getDouble(QosKeys.getQosTestUlTp()) > 0;
		results.putBoolean(QosKeys.getQosTestPassed(), passed);
		return results;
	}

	/**
	 * Results of a server response test that gave none: passed as given, the values set to the
	 * not-performed code when notPerformed is true, otherwise to the error code.
	 */
	public static Bundle getServerResponseDefaults(boolean passed, boolean notPerformed) {
		// Written as doubles and ints. For example, notPerformed gives -2.0 for the response time
		// and -2 for the count.
		int code = notPerformed ? QosKeys.getDefaultTestNotPerformedCode() : QosKeys.getDefaultErrorCode();

		Bundle defaults = new Bundle();
		defaults.putBoolean(QosKeys.getQosTestPassed(), passed);
		defaults.putDouble(QosKeys.getQosTestServerResponseTime(), code);
		defaults.putInt(QosKeys.getQosTestServerResponseCount(), code);
		return defaults;
	}

	/**
	 * Results of a throughput test that gave none: passed as given, the values set to the
	 * not-performed code when notPerformed is true, otherwise to the error code.
	 */
	public static Bundle getThroughputDefaults(boolean passed, boolean notPerformed) {
		// The same code fills both directions, so a reader cannot tell a failed download from a
		// failed upload here; only the pass flag and the values differ.
		int code = notPerformed ? QosKeys.getDefaultTestNotPerformedCode() : QosKeys.getDefaultErrorCode();

		Bundle defaults = new Bundle();
		defaults.putBoolean(QosKeys.getQosTestPassed(), passed);
		defaults.putDouble(QosKeys.getQosTestDlTp(), code);
		defaults.putDouble(QosKeys.getQosTestDlBytes(), code);
		defaults.putString(QosKeys.getQoSTestDownloadThroughputDNS(), "");
		defaults.putString(QosKeys.getQoSTestDownloadThroughputIP(), "");
		defaults.putDouble(QosKeys.getQosTestUlTp(), code);
		defaults.putDouble(QosKeys.getQosTestUlBytes(), code);
		defaults.putString(QosKeys.getQoSTestUploadThroughputDNS(), "");
		defaults.putString(QosKeys.getQoSTestUploadThroughputIP(), "");
		return defaults;
	}
}
