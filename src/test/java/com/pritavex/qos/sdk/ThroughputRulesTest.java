/*
 * Exercises the throughput and server-response pieces one at a time. The pattern test resets the
 * static check state of ThroughputTest, feeds byte steps through the device counters, and turns
 * each check's outcome into one character. The transfer tests run real downloads and uploads
 * against StubServers, one of them with a background thread raising the send counter at a fixed
 * rate. The failure tests check that bad paths, missing counters and unreachable hosts all report
 * the shared error code.
 */
package com.pritavex.qos.sdk;

import android.app.Application;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import stubserver.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The rules the QoS test of job 13 rests on: when continuous checks count as stable, and which
 * failures give the error code instead of a throughput.
 */
@RunWith(RobolectricTestRunner.class)
public class ThroughputRulesTest {

	/**
	 * Every failure case below is compared against this value, read once from QosKeys.
	 */
	private static final double ERROR = QosKeys.getDefaultErrorCode();

	/*
	 * Each check sees the given bytes more on the device's counter than the last. '.' = not stable
	 * yet (null), '+' = a throughput, 'x' = the error code. The stability threshold is 10 % and
	 * three stable checks in a row are needed (TestConfig).
	 */
	@Test
	public void continuousChecksAreStableAfterThreeStableChecksInARow() {
		// Traced through the asserted pattern: 90000 has no earlier step to compare with. 100000,
		// 100000 and 95000 each stay within range of the step before, and the third of these
		// stable steps yields the throughput at position four. The first 150000 restarts the run
		// and the second is one stable step. The 0 step gives the error code, and the last 150000
		// is again only a first step.
		int[] sent = {90000, 100000, 100000, 95000, 150000, 150000, 0, 150000};
		// 100000 after 90000 differs by exactly 10 %: stable. 150000 breaks the run; no new bytes
		// is an error and restarts the run too.
		assertEquals("...+..x.", checks(true, sent));
		// Upload yields the same pattern, so both directions follow the same stability rules.
		assertEquals("...+..x.", checks(false, sent));
	}

	private static String checks(boolean download, int... sent) {
		StringBuilder pattern = new StringBuilder();
		int counter = 1000000;
		// The state a transfer starts its checks with
		ThroughputTest.dlRxBaseline = ThroughputTest.ulTxBaseline = counter;
		ThroughputTest.dlPrevRxDiff = ThroughputTest.ulPrevTxDiff = 0;
		ThroughputTest.dlStableCount = ThroughputTest.ulStableCount = 0;
		// Both start times lie a second in the past, in milliseconds for the download check and in
		// nanoseconds for the upload check. Every check therefore runs with about a second already
		// elapsed.
		long startMillis = System.currentTimeMillis() - 1000;
		long startNanos = System.nanoTime() - 1000000000L;
		for (int bytes : sent) {
			counter += bytes;
			Bundle check;
			String key;
			if (download) {
				ShadowTrafficStats.setTotalRxBytes(counter);
				check = ThroughputTest.checkDownloadProgress(startMillis, 2, 0, 0, new Bundle(), true);
				// Moving the baseline to the value just read makes the next check see only the
				// next step's bytes, not the running total.
				ThroughputTest.dlRxBaseline = ThroughputTest.dlRxCurrent;
				key = QosKeys.getQosTestDlTp();
			} else {
				ShadowTrafficStats.setTotalTxBytes(counter);
				check = ThroughputTest.checkUploadProgress(startNanos, 2, 0, new Bundle(), 65536);
				ThroughputTest.ulTxBaseline = ThroughputTest.ulTxCurrent;
				key = QosKeys.getQosTestUlTp();
			}
			// '?' marks any other outcome: a bundle whose value is neither positive nor the error
			// code.
			pattern.append(check == null ? '.' : check.getDouble(key) > 0 ? '+' : check.getDouble(key) == ERROR ? 'x' : '?');
		}
		return pattern.toString();
	}

	@Test
	public void continuousTransfersReportTheirThroughput() throws Exception {
		StubServers.start();
		Application app = RuntimeEnvironment.getApplication();
		QosKeys.setContext(app);
		ShadowTrafficStats.setTotalRxBytes(5000000);
		// A download that ends before its first check still gives its result
		Bundle download = ThroughputTest.runDownloadTest(app, TestConfig.getDownloadUrl() + "?size=65536", true);
		assertEquals(65536, download.getDouble(QosKeys.getQosTestDlBytes()), 0);

		// While the upload runs, the device's counter grows by 1000 bytes a millisecond (8000 kbps)
		long start = System.currentTimeMillis();
		AtomicBoolean uploading = new AtomicBoolean(true);
		// Raises the send counter about every 2 ms, starting at 2000000 and adding 1000 bytes per
		// elapsed millisecond. That is 1,000,000 bytes a second, or 8000 kbps, until the uploading
		// flag is cleared.
		Thread counter = new Thread(() -> {
			while (uploading.get()) {
				ShadowTrafficStats.setTotalTxBytes((int) (2000000 + 1000 * (System.currentTimeMillis() - start)));
				LockSupport.parkNanos(2000000);
			}
		});
		counter.start();
		// 32 MB through an uplink of 10 MB a second outlasts the checks up to the cut-off
		Bundle upload = ThroughputTest.runUploadTest(32 * 1024 * 1024, TestConfig.getUploadUrl() + "?rate=10000000", app, true);
		uploading.set(false);
		// Clearing the flag and joining ensures the thread has stopped before the assertion and
		// before any later test sets the counters.
		counter.join();
		// The assertion accepts anything within 2500 kbps of the 8000 kbps the thread produces.
		assertEquals(8000, upload.getDouble(QosKeys.getQosTestUlTp()), 2500);
	}

	@Test
	public void failedDownloadsGiveTheErrorCode() {
		StubServers.start();
		Application app = RuntimeEnvironment.getApplication();
		// A device without traffic counters (Robolectric's default: -1)
		Bundle noCounters = ThroughputTest.runDownloadTest(app, "http://qos.example/qos/download?size=1024", false);
		assertEquals(ERROR, noCounters.getDouble(QosKeys.getQosTestDlTp()), 0);

		ShadowTrafficStats.setTotalRxBytes(5000000);
		// With counters present, a download of an unknown path still fails. Both rate and byte
		// count carry the error code, while the host name is still reported.
		Bundle notFound = ThroughputTest.runDownloadTest(app, "http://qos.example/qos/missing", false);
		assertEquals(ERROR, notFound.getDouble(QosKeys.getQosTestDlTp()), 0);
		assertEquals(ERROR, notFound.getDouble(QosKeys.getQosTestDlBytes()), 0);
		assertEquals("qos.example", notFound.getString(QosKeys.getQoSTestDownloadThroughputDNS()));

		// An unknown host also ends in the error code for the rate.
		Bundle noHost = ThroughputTest.runDownloadTest(app, "http://nowhere.example/qos/download?size=1024", false);
		assertEquals(ERROR, noHost.getDouble(QosKeys.getQosTestDlTp()), 0);
		assertEquals("", noHost.getString(QosKeys.getQoSTestDownloadThroughputDNS()));
	}

	@Test
	public void uploadsGiveTheErrorCodeWhenRefusedOrUncounted() {
		StubServers.start();
		Application app = RuntimeEnvironment.getApplication();
		QosKeys.setContext(app);
		ShadowTrafficStats.setTotalRxBytes(5000000);
		ShadowTrafficStats.setTotalTxBytes(2000000);
		// A refused upload gives the error code for both rate and bytes.
		Bundle refused = ThroughputTest.runUploadTest(64 * 1024, "http://qos.example/qos/missing", app, false);
		assertEquals(ERROR, refused.getDouble(QosKeys.getQosTestUlTp()), 0);
		assertEquals(ERROR, refused.getDouble(QosKeys.getQosTestUlBytes()), 0);

		// Accepted, but the device's counter did not move: no throughput can be had
		Bundle uncounted = ThroughputTest.runUploadTest(64 * 1024, TestConfig.getUploadUrl(), app, false);
		assertEquals(ERROR, uncounted.getDouble(QosKeys.getQosTestUlTp()), 0);
		assertEquals(ERROR, uncounted.getDouble(QosKeys.getQosTestUlBytes()), 0);
	}

	@Test
	public void serverResponseTestFailsWhenRequestsGoUnanswered() throws Exception {
		ServerResponseTester.resetTest();
		// Against a host that never answers, no response is counted, the test does not pass, and
		// the response time holds the error code.
		Bundle results = new ServerResponseTester().runServerResponseTest("http://nowhere.example/qos/response", 2, 500);
		assertFalse(results.getBoolean(QosKeys.getQosTestPassed()));
		assertEquals(0, results.getInt(QosKeys.getQosTestServerResponseCount()));
		assertEquals(ERROR, results.getDouble(QosKeys.getQosTestServerResponseTime()), 0);
	}
}
