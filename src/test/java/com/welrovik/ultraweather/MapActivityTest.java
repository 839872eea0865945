/*
 * Builds the map screen with an optional WeatherModel in its intent, then checks what it loads
 * into its WebView and which JavaScript calls it sends. The ScriptLog shadow stands in for
 * Robolectric's WebView shadow in every test of the class and appends each evaluated script to a
 * static list, so the order of calls can be checked. Page loading is played by pageLoaded, which
 * calls the WebViewClient's start and finish callbacks by hand. Taps and SeekBar changes are
 * checked through lastScript and the title and label texts.
 */
package com.welrovik.ultraweather;

import android.content.Intent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welrovik.ultraweather.activities.MapActivity;
import com.welrovik.ultraweather.models.WeatherModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 11: the map screen. The free build hides the map button, so the screen is started with the
 * intent WeatherActivity.openMap sends: the page's model under "extra.current.item".
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapActivityTest.ScriptLog.class)
public class MapActivityTest {

    /** Keeps every script the screen runs in its WebView (Robolectric keeps only the last). */
    @Implements(WebView.class)
    public static class ScriptLog extends ShadowWebView {
        /**
         * Static, so the shadow instances and the test share one list; it outlives a test, hence
         * the clear in setUp.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // The super call keeps Robolectric's own record of the script as well.
            super.evaluateJavascript(script, callback);
        }
    }

    @Before
    public void setUp() {
        // Must run before any screen is built, so scripts from earlier tests are not read as this
        // test's.
        ScriptLog.scripts.clear();
        AppHarness.bindService(WeatherHelpService.class);
        AppHarness.installFromStore();
    }

    @Test
    public void mapPageFromAssetsOpensAtTheLocation() throws Exception {
        WeatherModel oslo = new WeatherModel();
        oslo.setRequestName("Oslo");
        oslo.setRequestLat(59.91);
        oslo.setRequestLng(10.75);
        MapActivity map = open(oslo);
        WebView page = (WebView) map.findViewById(R.id.map_web_view);

        // The page comes from the app's assets, and the WebView must have JavaScript on for the
        // calls below to matter.
        assertEquals("file:///android_asset/maps/map.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());
        // Nothing is sent before the page has loaded.
        assertTrue(ScriptLog.scripts.isEmpty());

        View progress = map.findViewById(R.id.map_progress);
        // Finishing the load hides the progress view and sends three calls in order: move to the
        // model's coordinates, set the clouds overlay, then set the date.
        pageLoaded(page);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals("navigateToCoords(59.91, 10.75)", ScriptLog.scripts.get(0));
        assertEquals("setOverlay(\"clouds\")", ScriptLog.scripts.get(1));
        // setDate's argument depends on the current time, so only its start is checked.
        assertTrue(ScriptLog.scripts.get(2).startsWith("setDate("));
    }

    @Test
    public void withoutLocationThePageIsNotMovedAndLoadErrorsAreShown() {
        // Without a model there are no coordinates, and after loading no script at all is sent,
        // not even the overlay or the date.
        MapActivity map = open(null);
        WebView page = (WebView) map.findViewById(R.id.map_web_view);
        pageLoaded(page);
        assertTrue(ScriptLog.scripts.isEmpty());
        assertEquals(View.GONE, map.findViewById(R.id.map_progress).getVisibility());

        // An HTTP error reported through the WebViewClient, even with null request and response,
        // makes the screen show its error message.
        shadowOf(page).getWebViewClient().onReceivedHttpError(page, null, null);
        AppHarness.idleFor(500);
        assertTrue(AppHarness.screenText(map).contains("Error loading map"));
    }

    @Test
    public void overlaysAndSeekBarDriveThePage() {
        MapActivity map = open(null);
        TextView title = (TextView) map.findViewById(R.id.map_title);

        // Each overlay button sends setOverlay with its own layer name and sets the title to
        // match.
        AppHarness.click(map.findViewById(R.id.map_precipitation));
        assertEquals("setOverlay(\"rain\")", lastScript());
        assertEquals("Precipitation", title.getText().toString());
        AppHarness.click(map.findViewById(R.id.map_pressure));
        assertEquals("setOverlay(\"pressure\")", lastScript());
        assertEquals("Pressure", title.getText().toString());
        AppHarness.click(map.findViewById(R.id.map_clouds));
        assertEquals("setOverlay(\"clouds\")", lastScript());
        assertEquals("Clouds", title.getText().toString());

        // The bar starts at this hour; today's hours show the time, later ones the day as well.
        SeekBar bar = (SeekBar) map.findViewById(R.id.map_seek_bar);
        TextView label = (TextView) map.findViewById(R.id.map_day_name);
        // The bar counts hours from the start of today and starts at the device's current hour.
        int hour = map.getCurrentDeviceHour();
        assertEquals(hour, bar.getProgress());
        assertTrue(label.getText().toString().matches(String.format("%02d:\\d\\d", hour)));

        bar.setProgress(5);
        assertTrue(label.getText().toString().matches("05:\\d\\d"));
        // 30 is 24 plus 6, so the label shows tomorrow at 06 with the day and date in front, while
        // 5 showed only 05:mm.
        bar.setProgress(30);
        assertTrue(label.getText().toString().matches("\\w+, \\w+ \\d\\d 06:\\d\\d"));
        // A progress change sends setDate and then invalidate, so setDate is the second-to-last
        // script.
        assertEquals("invalidate()", lastScript());
        String setDate = ScriptLog.scripts.get(ScriptLog.scripts.size() - 2);
        // The setDate argument is parsed as epoch milliseconds and formatted in the default time
        // zone to check its hour is 06.
        long date = Long.parseLong(setDate.substring("setDate(".length(), setDate.length() - 1));
        assertEquals("06", new SimpleDateFormat("HH").format(new Date(date)));
    }

    @Test
    public void displaySettingsOpenAndCloseThenDoneCloses() {
        MapActivity map = open(null);
        View overlay = map.findViewById(R.id.map_overlay);
        View dateCard = map.findViewById(R.id.map_date_host);
        View settingsCard = map.findViewById(R.id.map_display_settings_host);

        // Opening display settings shows the overlay and the settings card and hides the date
        // card; the idle lets the change animate.
        AppHarness.click(map.findViewById(R.id.map_display_settings));
        AppHarness.idleFor(1000);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(View.GONE, dateCard.getVisibility());
        assertEquals(View.VISIBLE, settingsCard.getVisibility());

        // Done first closes the settings card, then the screen.
        AppHarness.click(map.findViewById(R.id.map_done));
        AppHarness.idleFor(1000);
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(View.VISIBLE, dateCard.getVisibility());
        assertEquals(View.GONE, settingsCard.getVisibility());
        assertFalse(map.isFinishing());

        // With the card already closed, Done finishes the activity.
        AppHarness.click(map.findViewById(R.id.map_done));
        assertTrue(map.isFinishing());
    }

    private static MapActivity open(WeatherModel model) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class);
        // With a null model the extra is left out altogether, which is the no-location case.
        if (model != null) intent.putExtra("extra.current.item", model);
        return Robolectric.buildActivity(MapActivity.class, intent).setup().visible().get();
    }

    /** The page engine's part: the page has loaded. */
    private static void pageLoaded(WebView page) {
        // Both callbacks get the URL the screen itself loaded, started before finished as on a
        // device.
        String url = shadowOf(page).getLastLoadedUrl();
        shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
    }

    private static String lastScript() {
        // Fails with an index error if no script has been sent yet.
        return ScriptLog.scripts.get(ScriptLog.scripts.size() - 1);
    }
}
