/*
 * Exercises the weather activity with native graphics mode, so drawing into bitmaps and drawable
 * alphas behave as on a device. Static helpers build cities from JSON and save their weather
 * through one WeatherHelpService. A freshly bound service then plays the next start. Other helpers
 * open the activity, wait until a pager page is bound and filled, and pick a city on the add
 * screen and feed the result back. SettingsTest imports these helpers, so their signatures are
 * shared. The tests follow a first run without locations, adding and showing cities, a stale
 * answer arriving after a newer pick, swiping pages with blended backgrounds and indicator dots,
 * and restarts with refreshed, unreadable or offline stored data.
 */
package com.welrovik.ultraweather.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.graphics.drawable.DrawableWrapper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.welrovik.ultraweather.AppHarness;
import com.welrovik.ultraweather.R;
import com.welrovik.ultraweather.WeatherHelpService;
import com.welrovik.ultraweather.adapters.DetailsDayForecastAdapter;
import com.welrovik.ultraweather.adapters.WeatherPagerAdapter;
import com.welrovik.ultraweather.models.CityModel;
import com.welrovik.ultraweather.models.Current;
import com.welrovik.ultraweather.models.HourlyForecast;
import com.welrovik.ultraweather.models.Location;
import com.welrovik.ultraweather.models.WeatherModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The weather screen: first run (job 2), a picked city shown (job 4), several pages (job 5) and the
 * next start (job 6).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherScreenTest {

    static CityModel city(String name, double lat, double lng) throws Exception {
        // The JSON carries only name, lat and lng, the fields these tests set on a city.
        return new CityModel(new JSONObject().put("name", name).put("lat", lat).put("lng", lng));
    }

    /** Saves the cities' weather as an earlier run would; a new service plays the next start. */
    static WeatherHelpService savedAndRestarted(CityModel... cities) {
        // The first service adds each city and waits up to 20000 ms for the first emission of its
        // update, so the weather is fetched before the second instance is bound.
        WeatherHelpService first = AppHarness.bindService(WeatherHelpService.class);
        for (CityModel city : cities) first.addLocation(city);
        AppHarness.awaitFirst(first.updateWeatherObservable(), 20000);
        // Callers read weather models from this second instance, the one the next start works
        // with.
        return AppHarness.bindService(WeatherHelpService.class);
    }

    static WeatherActivity openWeather() {
        AppHarness.installFromStore();
        // setup() runs create, start and resume, and visible() attaches the window so views are
        // measured and laid out.
        return Robolectric.buildActivity(WeatherActivity.class).setup().visible().get();
    }

    static ViewPager pager(Activity weather) {
        return (ViewPager) weather.findViewById(R.id.weather_view_pager);
    }

    /** The page's view once its layout is bound and its temperature shown. */
    static View shownPage(Activity weather, int position) {
        WeatherPagerAdapter adapter = (WeatherPagerAdapter) pager(weather).getAdapter();
        // A page counts as shown only when the adapter has an entry at that position, its view
        // exists and its temperature text is non-empty; a bound but still empty layout does not
        // pass.
        AppHarness.idleUntil(() -> adapter.get(position) != null && adapter.get(position).getView() != null
                && adapter.get(position).getView().findViewById(R.id.widget_temperature) != null
                && text(adapter.get(position).getView(), R.id.widget_temperature).length() > 0, 20000);
        return adapter.get(position).getView();
    }

    static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void firstRunOpensAddLocation() {
        AppHarness.bindService(WeatherHelpService.class);
        WeatherActivity weather = openWeather();
        // With no stored location the screen itself starts the add screen for a result.
        AppHarness.idleUntil(() -> shadowOf(weather).peekNextStartedActivity() != null, 10000);
        ShadowActivity.IntentForResult next = shadowOf(weather).getNextStartedActivityForResult();
        assertEquals(SettingsAddLocationActivity.class.getName(), next.intent.getComponent().getClassName());
        // The add screen is started for a result with request code 128, not as a plain start.
        assertEquals(128, next.requestCode);
    }

    @Test
    public void onlyTheHiddenCurrentLocationAlsoOpensAddLocation() {
        WeatherHelpService service = AppHarness.bindService(WeatherHelpService.class);
        // The only location is the empty current one; the screen still asks for a city and shows
        // no pages.
        service.addLocation(new CityModel(), true);
        WeatherActivity weather = openWeather();
        AppHarness.idleUntil(() -> shadowOf(weather).peekNextStartedActivity() != null, 10000);
        assertEquals(SettingsAddLocationActivity.class.getName(),
                shadowOf(weather).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, pager(weather).getAdapter().getCount());
    }

    /** Picks the first city that the query lists on the add screen that the weather screen opened. */
    static void pick(WeatherActivity weather, String query) throws Exception {
        AppHarness.idleUntil(() -> shadowOf(weather).peekNextStartedActivity() != null, 10000);
        // peek leaves the intent queued for followStarted and keeps the request so the result can
        // be answered with it.
        Intent request = shadowOf(weather).peekNextStartedActivity();
        Activity add = AppHarness.followStarted(weather);
        ((SearchView) add.findViewById(R.id.settings_add_loc_search_view)).setQuery(query, false);
        RecyclerView list = (RecyclerView) add.findViewById(R.id.settings_add_loc_list);
        AppHarness.idleUntil(() -> list.getChildCount() > 0, 10000);
        // Clicking the first listed row picks that city; the add screen then finishes with its
        // result.
        list.getChildAt(0).performClick();
        AppHarness.idleUntil(add::isFinishing, 5000);
        // Robolectric does not deliver the result, so the add screen's code and intent are handed
        // over here.
        shadowOf(weather).receiveResult(request, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
    }

    @Test
    public void pickedCityIsAddedFetchedSavedAndShown() throws Exception {
        WeatherHelpService service = AppHarness.bindService(WeatherHelpService.class);
        WeatherActivity weather = openWeather();
        pick(weather, "lis");

        View page = shownPage(weather, 0);
        Current now = service.getWeatherModels().get(0).getCurrent();
        assertEquals("Lisbon", text(page, R.id.weather_title));
        // The update time must be shown as two digits, a colon and two digits.
        assertTrue(text(page, R.id.weather_update_time).matches("\\d\\d:\\d\\d"));
        // Fahrenheit until another unit is chosen.
        assertEquals(" " + now.getTempF().intValue() + "°", text(page, R.id.widget_temperature));
        assertEquals("RealFeel: " + now.getFeelF().intValue() + "°", text(page, R.id.widget_real_feel));
        // The day's range is two integers, each possibly negative.
        assertTrue(text(page, R.id.widget_full_temperature).matches("Today: -?\\d+°/ -?\\d+°"));
        assertEquals(now.getDescription(), text(page, R.id.weather_description));
        assertNotNull(((ImageView) page.findViewById(R.id.widget_icon)).getDrawable());
        assertEquals(now.getFallout() + " cm", text(page, R.id.weather_info_fallout));
        assertEquals(now.getWindMph().intValue() + " m/h", text(page, R.id.weather_info_wind));
        assertEquals(now.getPressureIn().intValue() + " inches", text(page, R.id.weather_info_pressure));
        assertEquals(now.getVisibilityKm().intValue() + " km", text(page, R.id.weather_info_visibility));
        assertEquals(now.getHumidity(), text(page, R.id.weather_info_humidity));
        DetailsDayForecastAdapter hours = (DetailsDayForecastAdapter)
                ((RecyclerView) page.findViewById(R.id.weather_detail_day_list)).getAdapter();
        List<String> icons = new ArrayList<>();
        for (int i = 0; i < hours.getItemCount(); i++) icons.add(hours.getItem(i).getIcon());
        // The hourly list must include sunrise and sunset entries among its icons.
        assertTrue(icons.contains("sunrise") && icons.contains("sunset"));
        assertTrue(((RecyclerView) page.findViewById(R.id.weather_detail_week_list)).getAdapter().getItemCount() >= 6);
        assertBackgroundOf(weather, now);

        // Saved: one row per part, the forecasts with it.
        assertEquals(1, new Select().from(WeatherModel.class).count());
        assertEquals("Lisbon", new Select().from(Location.class).executeSingle().getCity());
        // The hourly forecasts are stored with the single model, 48 rows in all.
        assertEquals(48, new Select().from(HourlyForecast.class).count());

        // A second city, twelve hours away, through the add button: the pager moves to its new
        // page, and the background follows it.
        AppHarness.click(weather.findViewById(R.id.main_add));
        pick(weather, "auck");
        AppHarness.idleUntil(() -> pager(weather).getAdapter().getCount() == 2, 20000);
        // The pager has already moved to the new page at index 1, without a swipe.
        assertEquals(1, pager(weather).getCurrentItem());
        assertEquals("Auckland", text(shownPage(weather, 1), R.id.weather_title));
        assertBackgroundOf(weather, service.getWeatherModels().get(1).getCurrent());
    }

    /** The screen shows the background of the conditions; night icons have none of their own. */
    static void assertBackgroundOf(Activity weather, Current now) {
        View root = weather.findViewById(R.id.activity_weather);
        // Lets the background change posted by the screen run before reading which resource it
        // came from.
        AppHarness.idleFor(200);
        int background = shadowOf(root.getBackground()).getCreatedFromResId();
        String icon = now.getIcon();
        // Maps the icon name to a background name. Any "nt_" icon uses background_main, five icons
        // have differently named backgrounds, and the rest share the icon's own name. For example,
        // "fog" expects background_hazy and "rain" expects background_rain.
        String expected = icon.startsWith("nt_") ? "main" : icon.equals("fog") ? "hazy"
                : icon.equals("tstorms") ? "storms" : icon.equals("chancetstorms") ? "chancestorm"
                : icon.equals("chancesleet") ? "sleet" : icon.equals("chanceflurries") ? "chanceflurrience" : icon;
        // getResourceEntryName turns the resource id back into its name, so the expectation is
        // compared as text.
        assertEquals("background_" + expected, weather.getResources().getResourceEntryName(background));
    }

    /**
     * Helsinki's answer is held back until Buenos Aires has been picked, then let go while the add
     * screen hands Buenos Aires back, or once its page is shown: the older round's list comes too late.
     */
    static void lateAnswerOfTheFirstPick(boolean whileHandingBack) throws Exception {
        AppHarness.bindService(WeatherHelpService.class);
        WeatherActivity weather = openWeather();
        // Setting this system property is how the answer is held back; the finally block clears it
        // so a failing pick cannot leave later tests held.
        System.setProperty("stubservers.weather.hold", "60.1699");
        try {
            pick(weather, "hels");
            // Helsinki has its page before the second pick starts.
            AppHarness.idleUntil(() -> pager(weather).getAdapter().getCount() == 1, 10000);
            AppHarness.click(weather.findViewById(R.id.main_add));
            pick(weather, "buen");
            if (whileHandingBack) {
                // Clearing the property lets the held answer go right after Buenos Aires is handed
                // back.
                System.clearProperty("stubservers.weather.hold");
                // The main looper runs what arrives, but its clock stands before the reload's post.
                for (int i = 0; i < 40; i++) {
                    // idle() runs only what is already due, so 40 rounds 50 ms apart, about 2
                    // seconds of real time, let the late answer arrive without running the
                    // reload's later post.
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(50);
                }
            } else {
                // In this case the held answer is let go only in the finally block, after page 1
                // is current.
                AppHarness.idleUntil(() -> pager(weather).getAdapter().getCount() == 2
                        && pager(weather).getCurrentItem() == 1, 10000);
            }
        } finally {
            System.clearProperty("stubservers.weather.hold");
        }
        assertEquals("Buenos Aires", text(shownPage(weather, 1), R.id.weather_title));
        assertEquals("Helsinki", text(shownPage(weather, 0), R.id.weather_title));
        // Two more seconds of real time for the late list to land; it must change neither the page
        // count nor the current item.
        long end = System.currentTimeMillis() + 2000;
        AppHarness.idleUntil(() -> System.currentTimeMillis() > end, 5000);
        assertEquals(2, pager(weather).getAdapter().getCount());
        assertEquals(1, pager(weather).getCurrentItem());
    }

    @Test
    public void lateAnswerLetGoWhileTheAddScreenHandsBackIsDropped() throws Exception {
        lateAnswerOfTheFirstPick(true);
    }

    @Test
    public void lateAnswerLetGoOnceTheNewPageIsShownIsDropped() throws Exception {
        lateAnswerOfTheFirstPick(false);
    }

    /** The dots that the indicator draws, left to right: true for the opaque (current) one. */
    static List<Boolean> dots(View indicator) {
        // The indicator is drawn into an ARGB bitmap of its own size and scanned along its middle
        // row.
        Bitmap bitmap = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
        indicator.draw(new Canvas(bitmap));
        List<Boolean> dots = new ArrayList<>();
        int previous = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            int alpha = Color.alpha(bitmap.getPixel(x, bitmap.getHeight() / 2));
            // A step from a transparent pixel to any visible one starts a new dot, first marked as
            // not current.
            if (alpha > 0 && previous == 0) dots.add(false);
            // A fully opaque pixel inside a dot marks it current; for example, alphas
            // 0,80,80,0,255,255 give [false, true].
            if (alpha == 255) dots.set(dots.size() - 1, true);
            previous = alpha;
        }
        return dots;
    }

    @Test
    public void severalLocationsArePagesThatCrossFadeOnSwipe() throws Exception {
        savedAndRestarted(city("Cairo", 30.0444, 31.2357), city("Reykjavik", 64.1466, -21.9426));
        WeatherActivity weather = openWeather();
        ViewPager pager = pager(weather);
        assertEquals("Cairo", text(shownPage(weather, 0), R.id.weather_title));
        assertEquals("Reykjavik", text(shownPage(weather, 1), R.id.weather_title));
        View indicator = weather.findViewById(R.id.weather_pager_indicator);
        assertEquals(2, dots(indicator).size());
        assertTrue(dots(indicator).get(0));

        // Halfway through a swipe the two pages' backgrounds are blended.
        View root = weather.findViewById(R.id.activity_weather);
        pager.beginFakeDrag();
        // Dragging left by 30 percent of the pager's width starts bringing in the second page.
        pager.fakeDragBy(-pager.getWidth() * 0.3f);
        LayerDrawable blend = (LayerDrawable) root.getBackground();
        // During the drag the background is a two-layer LayerDrawable: layer 0 wraps the shown
        // page's background, and layer 1 wraps the next page's.
        int current = ((DrawableWrapper) blend.getDrawable(0)).getWrappedDrawable().getAlpha();
        int next = ((DrawableWrapper) blend.getDrawable(1)).getWrappedDrawable().getAlpha();
        // At 30 percent the current layer is more opaque than the next, the next is already
        // visible, and their alphas sum to 255 within 2 for rounding, say 178 and 77.
        assertTrue(current > next && next > 0 && Math.abs(current + next - 255) <= 2);
        // A second 30 percent drag passes the halfway point, so ending the drag settles on page 1.
        pager.fakeDragBy(-pager.getWidth() * 0.3f);
        pager.endFakeDrag();
        // The pager scrolls as it is drawn, which Robolectric does not do by itself.
        for (int i = 0; i < 40; i++) {
            AppHarness.idleFor(50);
            // Each computeScroll moves the settling scroll on by the time the looper has advanced.
            pager.computeScroll();
        }
        assertEquals(1, pager.getCurrentItem());
        // Once settled, the blend is replaced by a single background.
        assertFalse(root.getBackground() instanceof LayerDrawable);
        assertFalse(dots(indicator).get(0));
        assertTrue(dots(indicator).get(1));

        // The swipe button collapses the shown page's bar and goes away.
        View swipe = weather.findViewById(R.id.weather_swipe_button);
        assertEquals(View.VISIBLE, swipe.getVisibility());
        AppHarness.click(swipe);
        AppHarness.idleUntil(() -> swipe.getVisibility() == View.GONE, 5000);
        View bar = shownPage(weather, 1).findViewById(R.id.weather_app_bar);
        // The bar's top equals minus its height, so it is scrolled fully out of the page.
        assertEquals(-bar.getHeight(), bar.getTop());
    }

    @Test
    public void nextStartShowsSavedWeatherAndRefreshesIt() throws Exception {
        WeatherHelpService service = savedAndRestarted(city("Tokyo", 35.6762, 139.6503));
        WeatherActivity weather = openWeather();
        assertEquals("Tokyo", text(shownPage(weather, 0), R.id.weather_title));
        // Loaded weather counts as old and, with a connection, is fetched again in place.
        AppHarness.idleUntil(() -> service.getWeatherModels().get(0).getTimeStamp() > 0, 20000);
        // The refresh replaced the stored rows in place: still one model and one location.
        assertEquals(1, new Select().from(WeatherModel.class).count());
        assertEquals(1, new Select().from(Location.class).count());
    }

    /** The stored readings cannot be read: each load says so and offers to repeat, and the app stays up. */
    @Test
    public void nextStartWhoseSavedWeatherCannotBeReadOffersToRepeat() throws Exception {
        WeatherHelpService service = savedAndRestarted(city("Tokyo", 35.6762, 139.6503));
        // The path of the service's database file, which is opened directly to damage one table.
        String file = service.getDatabasePath("UltraWeather.database.db").getPath();
        // Renaming the Id column of Current makes the stored readings unreadable while the other
        // tables stay intact.
        SQLiteDatabase.openDatabase(file, null, SQLiteDatabase.OPEN_READWRITE).execSQL("ALTER TABLE Current RENAME COLUMN Id TO OldId");
        // An exception on the main thread, which closes the app on a device, fails the test.
        Thread main = Thread.currentThread();
        Thread.UncaughtExceptionHandler before = main.getUncaughtExceptionHandler();
        // Rethrowing as AssertionError turns an uncaught main-thread exception into a test
        // failure; the original handler is restored in the finally block.
        main.setUncaughtExceptionHandler((thread, e) -> {
            throw new AssertionError(e);
        });
        try {
            WeatherActivity weather = openWeather();
            // The first load, its repeat, and the reload after the settings screen's back.
            View shown = null;
            for (int load = 0; load < 3; load++) {
                View last = shown;
                // Each load must show a new snackbar action view, different from the last one
                // seen, so a snackbar that is still showing does not count as the next load.
                AppHarness.idleUntil(() -> weather.findViewById(android.support.design.R.id.snackbar_action) != null
                        && weather.findViewById(android.support.design.R.id.snackbar_action) != last, 10000);
                shown = weather.findViewById(android.support.design.R.id.snackbar_action);
                assertEquals("Repeat", ((TextView) shown).getText().toString());
                // Clicking Repeat on the first snackbar starts the second load.
                if (load == 0) shown.performClick();
                if (load == 1) {
                    // The settings, edit and add screens, which load the list too, say so; back still closes the add screen.
                    AppHarness.click(weather.findViewById(R.id.main_settings));
                    Activity screen = AppHarness.followStarted(weather);
                    // Walks the settings, edit and add screens in turn; the 0 entry ends the walk
                    // on the add screen once its error text has been seen there.
                    for (int next : new int[]{R.id.settings_edit_location, R.id.settings_edit_loc_add, 0}) {
                        // Copied into an effectively final local because the lambda cannot capture
                        // screen, which changes each round.
                        Activity opened = screen;
                        AppHarness.idleUntil(() -> AppHarness.screenText(opened).contains("Error loading locations"), 10000);
                        if (next == 0) break;
                        AppHarness.click(screen.findViewById(next));
                        screen = AppHarness.followStarted(screen);
                    }
                    screen.onBackPressed();
                    AppHarness.idleUntil(screen::isFinishing, 10000);
                    // A cancel handed back as from the settings screen starts the third load.
                    shadowOf(weather).receiveResult(new Intent(weather, SettingsActivity.class), Activity.RESULT_CANCELED, null);
                }
            }
            // No page was built from the unreadable data.
            assertEquals(0, pager(weather).getAdapter().getCount());
        } finally {
            main.setUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void nextStartWithoutConnectionOffersSystemSettings() throws Exception {
        WeatherHelpService service = savedAndRestarted(city("Tokyo", 35.6762, 139.6503));
        ConnectivityManager connectivity = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The device is offline before the weather screen opens.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        WeatherActivity weather = openWeather();
        View page = shownPage(weather, 0);
        assertEquals("Tokyo", text(page, R.id.weather_title));
        // The stored weather is still shown, along with a snackbar saying there is no connection.
        assertTrue(AppHarness.screenText(weather).contains("No internet connection"));
        TextView action = (TextView) weather.findViewById(android.support.design.R.id.snackbar_action);
        assertEquals("Settings", action.getText().toString());
        action.performClick();
        // The snackbar action starts the system settings screen.
        assertEquals(android.provider.Settings.ACTION_SETTINGS, shadowOf(weather).getNextStartedActivity().getAction());
        AppHarness.idleFor(1000);
        // A second later the model's timestamp is still 0: nothing was refreshed while offline.
        assertEquals(0, service.getWeatherModels().get(0).getTimeStamp());
    }
}
