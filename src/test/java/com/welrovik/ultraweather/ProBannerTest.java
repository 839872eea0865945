/*
 * Opens the weather screen and checks its two banners: the pro banner's store links and the
 * delayed ad that replaces it. openWeather binds the service, builds the screen and polls the main
 * looper in real time until the first-run add-location screen has been asked for. It then clears
 * that request, so tests see only the activities they start themselves. tap clicks a banner and
 * returns the data of the VIEW intent it started.
 */
package com.welrovik.ultraweather;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrovik.ultraweather.activities.WeatherActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: the pro banner on the weather screen, and the ad banner that replaces it. */
@RunWith(RobolectricTestRunner.class)
public class ProBannerTest {

    /**
     * The pro app's package followed by a referrer parameter, shared by the store link and the web
     * page address.
     */
    private static final String PRO_PAGE = "com.welrovik.ultraweatherpro&referrer=utm_source%3Dpass%2520from%2520free%2520app";

    private WeatherActivity weather;

    @Before
    public void openWeather() throws InterruptedException {
        AppHarness.bindService(WeatherHelpService.class);
        AppHarness.installFromStore();
        weather = Robolectric.buildActivity(WeatherActivity.class).setup().visible().get();
        AppHarness.idleFor(500);
        // First run: the add-location screen is asked for once the saved list has loaded on its own
        // thread (waited for without moving the clock that the ad's delay runs on); it is not what
        // this test follows.
        for (int i = 0; i < 250 && shadowOf(weather).peekNextStartedActivity() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(weather).clearNextStartedActivities();
    }

    @Test
    public void proBannerOpensTheProAppsStorePage() {
        View banner = weather.findViewById(R.id.weather_banner_pro);
        // Before activity checks are switched on, the market link counts as started even though no
        // store app is installed.
        assertEquals("market://details?id=" + PRO_PAGE, tap(banner));

        // Android's own check from here on: with no store app the Amazon store, then the web page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With only an https viewer installed, the market and amzn links fail and the Play web
        // page opens.
        AppHarness.installViewer("com.example.browser", "https");
        assertEquals("https://play.google.com/store/apps/details?id=" + PRO_PAGE, tap(banner));
        // Once an app takes amzn links, that link wins over the web page.
        AppHarness.installViewer("com.amazon.venezia", "amzn");
        assertEquals("amzn://apps/android?p=com.welrovik.ultraweatherpro", tap(banner));
    }

    @Test
    public void adBannerLoadsAfterItsDelayAndTheProBannerShrinksAway() {
        ViewGroup adFrame = (ViewGroup) weather.findViewById(R.id.weather_banner_frame);
        View proBanner = weather.findViewById(R.id.weather_banner_pro);

        // At 6.5 seconds of clock time (500 ms in openWeather plus 6000) no ad is loaded yet; by
        // 7.5 seconds it is.
        AppHarness.idleFor(6000);
        assertEquals(0, adFrame.getChildCount());
        assertEquals(View.VISIBLE, proBanner.getVisibility());

        AppHarness.idleFor(1000);
        assertEquals("Ad", ((TextView) adFrame.getChildAt(0)).getText().toString());
        // The pro banner shrinks with an animation and is gone 500 ms after the ad appears.
        AppHarness.idleFor(500);
        assertEquals(View.GONE, proBanner.getVisibility());
        assertTrue(AppHarness.screenText(weather).contains("Ad"));
    }

    private String tap(View banner) {
        AppHarness.click(banner);
        Intent started = shadowOf(weather).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        return started.getDataString();
    }
}
