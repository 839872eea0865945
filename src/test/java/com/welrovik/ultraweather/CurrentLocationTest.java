/*
 * End-to-end tests of the current-location feature on the weather screen. Each test binds
 * WeatherHelpService through AppHarness and marks the app as store-installed, then may grant the
 * location permission before building WeatherActivity. The test drives the activity by tapping
 * through the settings and add screens and handing each result back by hand. Once the service has
 * registered a listener, fixAt sends a GPS fix. Results are read from the service's model list,
 * the pager's adapter and the shadow location manager's listeners, and waits poll the main looper
 * for up to ten or twenty seconds.
 */
package com.welrovik.ultraweather;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;

import com.welrovik.ultralabtools.BaseConstants;
import com.welrovik.ultraweather.activities.SettingsActivity;
import com.welrovik.ultraweather.activities.SettingsEditLocationActivity;
import com.welrovik.ultraweather.activities.WeatherActivity;
import com.welrovik.ultraweather.adapters.WeatherPagerAdapter;
import com.welrovik.ultraweather.models.CityModel;
import com.welrovik.ultraweather.models.WeatherModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 10: the current location. The network provider is off (Robolectric's default), so the
 * service falls back to GPS, where the fix arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class CurrentLocationTest {

    private Application app;
    private WeatherHelpService service;
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        // The service is bound before any activity is built, so activities find it when they bind.
        service = AppHarness.bindService(WeatherHelpService.class);
        AppHarness.installFromStore();
        app = RuntimeEnvironment.getApplication();
        // This is the shadow of the app's location manager; tests read its registered listeners
        // and push fixes through it.
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    @Test
    public void withPermissionTheServiceTakesAFixAndKeepsThePrimaryFirst() {
        // The permission is granted before the activity is built, so the weather screen sees it
        // when it starts.
        shadowOf(app).grantPermissions(BaseConstants.PERMISSIONS_LOCATION);
        service.addLocation(city("Paris", 48.8566, 2.3522));
        WeatherActivity weather = Robolectric.buildActivity(WeatherActivity.class).setup().visible().get();
        // The weather screen turns the setting on: permission given and a provider on.
        assertTrue(showCurrent());

        fixAt(50.0755, 14.4378);
        WeatherPagerAdapter pages = pages(weather);
        // Both pages must have data: the new current-location page and the Paris page.
        AppHarness.idleUntil(() -> pages.getCount() == 2 && pages.getModel(0).hasData() && pages.getModel(1).hasData(), 20000);

        List<WeatherModel> models = service.getWeatherModels();
        // The fix becomes the primary model at index 0 with order 0, and the saved Paris entry
        // moves to index 1.
        assertTrue(models.get(0).isPrimaryLocation());
        assertEquals(0, models.get(0).getLocationOrder());
        assertEquals(50.0755, models.get(0).getRequestLat(), 1e-9);
        assertEquals("Prague", models.get(0).getRequestName());
        assertEquals("Paris", models.get(1).getRequestName());
        assertTrue(pages.getModel(0).isPrimaryLocation());
        // One fix is enough: the listener is gone.
        assertTrue(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void autoLocationButtonOnTheAddScreenDoesTheSame() throws Exception {
        shadowOf(app).grantPermissions(BaseConstants.PERMISSIONS_LOCATION);
        WeatherActivity weather = Robolectric.buildActivity(WeatherActivity.class).setup().visible().get();
        // First run: no location yet, the add screen opens.
        AppHarness.idleUntil(() -> shadowOf(weather).peekNextStartedActivityForResult() != null, 10000);
        // The intent is kept so the result can be matched to its request when it is handed back.
        Intent addScreen = shadowOf(weather).peekNextStartedActivityForResult().intent;
        Activity add = AppHarness.followStarted(weather);

        AppHarness.click(add.findViewById(R.id.settings_add_loc_auto));
        assertTrue(add.isFinishing());
        assertEquals(0, shadowOf(add).getResultIntent().getIntExtra("extra.current.item", -1));
        // The shadow does not pass a finished activity's result to the activity that started it,
        // so the test delivers it by hand.
        shadowOf(weather).receiveResult(addScreen, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());

        fixAt(59.9139, 10.7522);
        WeatherPagerAdapter pages = pages(weather);
        AppHarness.idleUntil(() -> pages.getCount() == 1 && pages.getModel(0).hasData(), 20000);
        // No city was saved, so the fix gives the only model, which is also the primary one.
        WeatherModel primary = service.getPrimary();
        assertEquals(59.9139, primary.getRequestLat(), 1e-9);
        assertEquals(10.7522, primary.getRequestLng(), 1e-9);
        assertEquals(1, service.getWeatherModels().size());
        // The result's item 0 leaves the pager on the first page.
        assertEquals(0, ((ViewPager) weather.findViewById(R.id.weather_view_pager)).getCurrentItem());
    }

    @Test
    public void switchOnWithTheLastOfThreePagesInFrontGivesTheCurrentLocationItsWeather() throws Exception {
        // An exception on the main thread, which closes the app on a device, fails the test.
        Thread main = Thread.currentThread();
        Thread.UncaughtExceptionHandler before = main.getUncaughtExceptionHandler();
        main.setUncaughtExceptionHandler((thread, e) -> {
            throw new AssertionError(e);
        });
        try {
            service.addLocation(city("Helsinki", 60.1699, 24.9384));
            service.addLocation(city("Buenos Aires", -34.6037, -58.3816));
            service.addLocation(city("Anchorage", 61.2181, -149.9003));
            WeatherActivity weather = Robolectric.buildActivity(WeatherActivity.class).setup().visible().get();
            WeatherPagerAdapter pages = pages(weather);
            AppHarness.idleUntil(() -> pages.getCount() == 3 && pages.getModel(2).hasData(), 20000);
            ViewPager pager = (ViewPager) weather.findViewById(R.id.weather_view_pager);
            // Jumps straight to the last page without smooth scrolling; half a second of looper
            // time then lets the pager settle.
            pager.setCurrentItem(2, false);
            AppHarness.idleFor(500);

            // Settings, edit locations, permission given, the switch turned on.
            AppHarness.click(weather.findViewById(R.id.main_settings));
            Activity settings = AppHarness.followStarted(weather);
            AppHarness.click(settings.findViewById(R.id.settings_edit_location));
            Activity edit = AppHarness.followStarted(settings);
            // The permission is granted only now, once the edit screen is open and just before the
            // switch is tapped.
            shadowOf(app).grantPermissions(BaseConstants.PERMISSIONS_LOCATION);
            AppHarness.click(edit.findViewById(R.id.settings_edit_loc_switch));
            assertTrue(edit.isFinishing());
            // Results go back in the order the screens close: edit to settings, then settings to
            // weather. Each request intent names the screen that was started.
            shadowOf(settings).receiveResult(new Intent(settings, SettingsEditLocationActivity.class), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
            shadowOf(weather).receiveResult(new Intent(weather, SettingsActivity.class), shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());

            fixAt(50.0755, 14.4378);
            AppHarness.idleUntil(() -> pages.getCount() == 4 && pages.getModel(0).hasData(), 20000);
            List<String> shown = new ArrayList<>();
            for (int i = 0; i < pages.getCount(); i++) shown.add(pages.getModel(i).getRequestName());
            // The current location is put in front, and the three saved cities keep their order
            // after it.
            assertEquals(Arrays.asList("Prague", "Helsinki", "Buenos Aires", "Anchorage"), shown);
            assertTrue(pages.getModel(0).isPrimaryLocation());
            // The pager moves from page 2 back to the new first page.
            assertEquals(0, pager.getCurrentItem());
        } finally {
            main.setUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void aNewerRefreshDropsTheListenerOfOneStillWaitingForAFix() throws Exception {
        shadowOf(app).grantPermissions(BaseConstants.PERMISSIONS_LOCATION);
        service.addLocation(city("Paris", 48.8566, 2.3522));
        WeatherActivity weather = Robolectric.buildActivity(WeatherActivity.class).setup().visible().get();
        // The weather screen asks for a fix on creation; this waits until that request's listener
        // is registered.
        AppHarness.idleUntil(() -> !locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty(), 10000);
        // The list is copied, so later changes to the shadow's list do not change the snapshot.
        List<LocationListener> waiting = new ArrayList<>(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER));

        // No fix yet; the user asks for the current location on the add screen.
        AppHarness.click(weather.findViewById(R.id.main_add));
        Intent addScreen = shadowOf(weather).peekNextStartedActivityForResult().intent;
        Activity add = AppHarness.followStarted(weather);
        AppHarness.click(add.findViewById(R.id.settings_add_loc_auto));
        shadowOf(weather).receiveResult(addScreen, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        // containsAll is true for an empty list, so the wait ends only once a listener missing
        // from the snapshot is registered, not when the old one is merely removed.
        AppHarness.idleUntil(() -> !waiting.containsAll(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER)), 10000);
        // Exactly one listener remains, the new one, so the older listener was removed.
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void withLocationOffTheSavedLocationsStillRefreshWithoutPrimary() {
        shadowOf(app).grantPermissions(BaseConstants.PERMISSIONS_LOCATION);
        service.addLocation(city("Paris", 48.8566, 2.3522));
        WeatherActivity weather = Robolectric.buildActivity(WeatherActivity.class).setup().visible().get();
        assertTrue(showCurrent());
        // The user turns location services off before a fix comes.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        WeatherPagerAdapter pages = pages(weather);
        AppHarness.idleUntil(() -> pages.getCount() == 1 && pages.getModel(0).hasData(), 20000);
        // No primary model is made and the listener is gone, so only Paris is refreshed.
        assertNull(service.getPrimary());
        assertEquals("Paris", pages.getModel(0).getRequestName());
        assertTrue(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void withoutPermissionNoFixIsAskedFor() {
        service.addLocation(city("Paris", 48.8566, 2.3522));
        WeatherActivity weather = Robolectric.buildActivity(WeatherActivity.class).setup().visible().get();
        // Without the permission the setting stays off.
        assertFalse(showCurrent());

        WeatherPagerAdapter pages = pages(weather);
        AppHarness.idleUntil(() -> pages.getCount() == 1 && pages.getModel(0).hasData(), 20000);
        assertNull(service.getPrimary());
        // The call with no argument covers every provider, not only GPS.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    /** The device gets a GPS fix once the service listens for one. */
    private void fixAt(double lat, double lng) {
        // simulateLocation reaches only the listeners registered at that moment, so the fix is
        // sent only after the service has one; a fix sent earlier would be lost.
        AppHarness.idleUntil(() -> !locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty(), 10000);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // Accuracy and a current time give the fix the fields a real fix carries.
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        locations.simulateLocation(fix);
    }

    private static WeatherPagerAdapter pages(WeatherActivity weather) {
        // Returns the adapter of the weather screen's pager, cast to the app's type for getModel.
        return (WeatherPagerAdapter) ((ViewPager) weather.findViewById(R.id.weather_view_pager)).getAdapter();
    }

    /**
     * Sets only the name and coordinates; other fields keep their defaults.
     */
    private static CityModel city(String name, double lat, double lng) {
        CityModel city = new CityModel();
        city.setName(name);
        city.setLat(lat);
        city.setLng(lng);
        return city;
    }

    private boolean showCurrent() {
        // The default false means an unset key reads as off.
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean("prefs.settings.location.show.current", false);
    }
}
