/*
 * Robolectric test of the whole start-up path. With fixed device traffic counters and an active
 * Wi-Fi connection, it opens the weather screen and waits for the two local broadcasts the QoS run
 * sends. One receiver collects every intent of either action in arrival order, so the first must
 * be the start notice and the second the results. The checks then cover the response count, a
 * positive download rate, the downloaded size, the reported host name, the pass flag and the
 * receive counter at the end.
 */
package com.pritavex.qos.sdk;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.welrovik.ultraweather.AppHarness;
import com.welrovik.ultraweather.WeatherHelpService;
import com.welrovik.ultraweather.activities.WeatherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 13: WeatherActivity initializes the SDK, whose QoS test (server response, then download and
 * upload against the stand-in QoS server) is announced by the started broadcast and reported by
 * the results broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class QosStartTest {

	@Test
	public void weatherScreenStartsQosTestAndBroadcastsResults() {
		// Totals are set before anything starts, so the run reads these counters from its first
		// check onward.
		Application app = RuntimeEnvironment.getApplication();
		// The device's traffic counters as it reports them (totals only; no per-app counters)
		ShadowTrafficStats.setTotalRxBytes(5000000);
		ShadowTrafficStats.setTotalTxBytes(2000000);
		// On Wi-Fi
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		// ShadowNetworkInfo builds a connected Wi-Fi network, and the shadow makes it the active
		// one, so connectivity queries see the device online.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter(QosKeys.getQosTestStartedAction());
		filter.addAction(QosKeys.getQosTestResultsAction());
		// Both actions share one filter and one receiver, which puts them in the single list in
		// delivery order.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);

		AppHarness.bindService(WeatherHelpService.class);
		// Robolectric's setup drives the activity through create, start and resume and makes it
		// visible in one call.
		Robolectric.buildActivity(WeatherActivity.class).setup();
		// Waits until exactly two broadcasts have arrived, with 15000 as the limit. The indexed
		// reads below rely on both being there.
		AppHarness.idleUntil(() -> received.size() == 2, 15000);

		Intent started = received.get(0);
		assertEquals(QosKeys.getQosTestStartedAction(), started.getAction());
		assertTrue(started.getBooleanExtra(QosKeys.getQoSTestStartedExtraHasTp(), false));
		Intent results = received.get(1);
		assertEquals(QosKeys.getQosTestResultsAction(), results.getAction());
		assertEquals(TestConfig.getResponseTestRepetitions(), results.getIntExtra(QosKeys.getQosTestServerResponseCount(), 0));
		assertTrue(results.getDoubleExtra(QosKeys.getQosTestDlTp(), 0) > 0);
		// The delta of 0 demands the exact byte count, 256 × 1024 = 262144.
		assertEquals(256 * 1024, results.getDoubleExtra(QosKeys.getQosTestDlBytes(), 0), 0);
		assertEquals("qos.example", results.getStringExtra(QosKeys.getQoSTestDownloadThroughputDNS()));
		assertTrue(results.getBooleanExtra(QosKeys.getQosTestPassed(), false));
		// The end count equals the 5000000 set above, since nothing in this test moves the receive
		// counter during the run.
		assertEquals(5000000L, results.getLongExtra(QosKeys.getQosTestEndRxByteCount(), 0));
	}
}
