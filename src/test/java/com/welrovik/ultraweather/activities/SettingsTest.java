/*
 * Checks the settings screen, both when the weather activity opens it and when it is built on its
 * own. The helpers open it from the weather screen's settings button. They wait for it to finish,
 * then hand its result code and intent back to the weather activity through
 * shadowOf(...).receiveResult. They also read the titles of the custom location rows. Shared
 * helpers from WeatherScreenTest save cities through one service instance and bind a second, so
 * the weather screen starts from stored data. The tests cover the temperature unit preference, the
 * "extra.current.item" result that tells the weather pager which page to show, and that coming
 * back to the screen does not duplicate location rows.
 */
package com.welrovik.ultraweather.activities;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrovik.ultraweather.AppHarness;
import com.welrovik.ultraweather.R;
import com.welrovik.ultraweather.WeatherHelpService;
import com.welrovik.ultraweather.models.CityModel;
import com.welrovik.ultraweather.models.Current;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static com.welrovik.ultraweather.activities.WeatherScreenTest.city;
import static com.welrovik.ultraweather.activities.WeatherScreenTest.openWeather;
import static com.welrovik.ultraweather.activities.WeatherScreenTest.pager;
import static com.welrovik.ultraweather.activities.WeatherScreenTest.savedAndRestarted;
import static com.welrovik.ultraweather.activities.WeatherScreenTest.shownPage;
import static com.welrovik.ultraweather.activities.WeatherScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 7: the settings screen, opened from the weather screen; and its location rows listed once.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Opens the settings from the weather screen's button. */
    private static Activity openSettings(WeatherActivity weather) throws Exception {
        weather.findViewById(R.id.main_settings).performClick();
        return AppHarness.followStarted(weather);
    }

    /** Closes the settings and gives their result to the weather screen. */
    private static void returnTo(WeatherActivity weather, Activity settings) {
        // The result is read only once the settings activity is finishing, after its click handler
        // has set it.
        AppHarness.idleUntil(settings::isFinishing, 5000);
        // Lets ButterKnife take clicks again (it ignores them until its post has run).
        AppHarness.idleFor(100);
        // Robolectric does not deliver activity results itself; the weather screen gets the
        // settings screen's code and intent as if returning from SettingsActivity.
        shadowOf(weather).receiveResult(new Intent(weather, SettingsActivity.class),
                shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
    }

    /** Runs the main looper while the service's background work has time to answer. */
    private static void settle() {
        // Waits by wall-clock time, not by a condition: 300 ms of real time during which queued
        // main-thread work keeps running.
        long end = System.currentTimeMillis() + 300;
        AppHarness.idleUntil(() -> System.currentTimeMillis() > end, 5000);
    }

    private static List<String> locationRows(Activity settings) {
        ViewGroup group = (ViewGroup) settings.findViewById(R.id.settings_location_group);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            // Children without a custom location title view are skipped, so only custom location
            // rows are counted.
            TextView title = (TextView) group.getChildAt(i).findViewById(R.id.settings_custom_location_title);
            if (title != null) rows.add(title.getText().toString());
        }
        return rows;
    }

    @Test
    public void chosenTemperatureUnitIsStoredAndTheOpenPageRedraws() throws Exception {
        // Berlin is saved and refreshed once; the weather screen then opens against the second
        // service instance.
        WeatherHelpService service = savedAndRestarted(city("Berlin", 52.52, 13.405));
        WeatherActivity weather = openWeather();
        View page = shownPage(weather, 0);
        Current now = service.getWeatherModels().get(0).getCurrent();
        // Until a unit is chosen the page shows the Fahrenheit reading, cut to an int, with a
        // leading space and a degree sign.
        assertEquals(" " + now.getTempF().intValue() + "°", text(page, R.id.widget_temperature));

        Activity settings = openSettings(weather);
        settings.findViewById(R.id.settings_button_c).performClick();
        // The C button stores 1 under the temperature unit key in the default shared preferences;
        // 0 is only getInt's default when nothing is stored.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(settings).getInt("prefs.settings.units.temperature", 0));
        // The page already on screen redraws in Celsius, and so does the RealFeel line, while the
        // settings screen is still open.
        assertEquals(" " + now.getTempC().intValue() + "°", text(page, R.id.widget_temperature));
        assertEquals("RealFeel: " + now.getFeelC().intValue() + "°", text(page, R.id.widget_real_feel));

        // Opened again, the screen shows the stored choice; back cancels.
        settings.findViewById(R.id.settings_back).performClick();
        returnTo(weather, settings);
        // Back leaves the result as RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
        settings = openSettings(weather);
        // The newly opened screen reads the stored unit back and checks the C button.
        assertTrue(((android.widget.RadioButton) settings.findViewById(R.id.settings_button_c)).isChecked());
    }

    @Test
    public void tappedLocationRowMovesThePagerToIt() throws Exception {
        WeatherHelpService service = savedAndRestarted(city("Rome", 41.9028, 12.4964), city("Warsaw", 52.2297, 21.0122));
        WeatherActivity weather = openWeather();
        // Pages in the order the locations were added, also once refreshed.
        assertEquals("Rome", text(shownPage(weather, 0), R.id.weather_title));
        assertEquals("Warsaw", text(shownPage(weather, 1), R.id.weather_title));
        // Each model gets a non-zero timestamp only once refreshed; the titles are checked again
        // afterwards because a refresh must not reorder the pages.
        AppHarness.idleUntil(() -> service.getWeatherModels().get(0).getTimeStamp() > 0
                && service.getWeatherModels().get(1).getTimeStamp() > 0, 20000);
        settle();
        assertEquals("Warsaw", text(shownPage(weather, 1), R.id.weather_title));
        // The pager still shows the first page before the settings screen is used.
        assertEquals(0, pager(weather).getCurrentItem());

        Activity settings = openSettings(weather);
        settle();
        ViewGroup group = (ViewGroup) settings.findViewById(R.id.settings_location_group);
        for (int i = 0; i < group.getChildCount(); i++) {
            TextView title = (TextView) group.getChildAt(i).findViewById(R.id.settings_custom_location_title);
            // Clicks the row whose title is Warsaw, the second location added.
            if (title != null && title.getText().toString().equals("Warsaw")) group.getChildAt(i).performClick();
        }
        // Warsaw's pager index, 1, is already in the result extra right after the click, before
        // the screen is closed.
        assertEquals(1, shadowOf(settings).getResultIntent().getIntExtra("extra.current.item", -1));
        returnTo(weather, settings);
        // The pager moves only after the result has been handed to the weather screen.
        AppHarness.idleUntil(() -> pager(weather).getCurrentItem() == 1, 5000);
    }

    @Test
    public void currentLocationRowReturnsZeroAndBackReturnsNothing() {
        WeatherHelpService service = AppHarness.bindService(WeatherHelpService.class);
        // An empty CityModel added with the flag set is what makes the current-location row
        // visible in this test.
        service.addLocation(new CityModel(), true);
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View current = settings.findViewById(R.id.settings_current_location);
        assertEquals(View.VISIBLE, current.getVisibility());
        current.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // The current-location row answers RESULT_OK with index 0.
        assertEquals(0, shadowOf(settings).getResultIntent().getIntExtra("extra.current.item", -1));

        // A fresh screen for the back case, so the result from the previous click does not carry
        // over.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_back).performClick();
        AppHarness.idleFor(100);
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
        // Back sets only the cancel code and no result intent.
        assertNull(shadowOf(settings).getResultIntent());
    }

    @Test
    public void locationsAreListedOnceAfterComingBack() throws Exception {
        WeatherHelpService service = AppHarness.bindService(WeatherHelpService.class);
        service.addLocation(city("Vienna", 48.2082, 16.3738));
        service.addLocation(city("Athens", 37.9838, 23.7275));
        // The controller is kept so the same activity instance can be driven through stop and
        // restart.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        settle();
        assertEquals(2, locationRows(controller.get()).size());

        // Back from another screen (the privacy policy, say).
        controller.pause().stop().restart().start().resume();
        settle();
        List<String> rows = locationRows(controller.get());
        assertEquals(2, rows.size());
        assertTrue(rows.contains("Vienna") && rows.contains("Athens"));
        // With locations present, the edit button stays visible after the return.
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.settings_edit_location).getVisibility());
    }
}
