/*
 * Drives the edit-locations screen under Robolectric with touch gestures and clicks. It checks
 * both the rows the RecyclerView shows and the list the bound WeatherHelpService holds. Each test
 * calls open first, which adds the saved places to the service and only then builds the activity,
 * so controller, edit and list are null until open has run. swipe and dragDown turn a row position
 * into screen coordinates and hand them to gesture, which replays them as a MotionEvent stream.
 * rows then reads what is drawn, ordered by each row's top edge, while preferences and the
 * database are read directly to see what the screen saved.
 */
package com.welrovik.ultraweather;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.welrovik.ultralabtools.BaseConstants;
import com.welrovik.ultraweather.activities.SettingsAddLocationActivity;
import com.welrovik.ultraweather.activities.SettingsEditLocationActivity;
import com.welrovik.ultraweather.models.CityModel;
import com.welrovik.ultraweather.models.WeatherModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: the edit-locations screen. */
@RunWith(RobolectricTestRunner.class)
public class EditLocationsTest {

    private Application app;
    private WeatherHelpService service;
    /**
     * Kept so a test can move the lifecycle on by hand, as the drag test does with pause and stop
     * to make the screen save its order.
     */
    private ActivityController<SettingsEditLocationActivity> controller;
    private SettingsEditLocationActivity edit;
    /**
     * The screen's list view; rows, swipe, dragDown and gesture all read children, coordinates or
     * touch handling from it.
     */
    private RecyclerView list;

    @Before
    public void setUp() {
        // The service is bound before any activity is built, so the screen finds it when it
        // starts.
        service = AppHarness.bindService(WeatherHelpService.class);
        AppHarness.installFromStore();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void savedLocationsListedAndSwipeDeletesWithUndo() {
        // With the current location added the service holds four models, but the list shows three
        // rows: Here is kept out of the list and named in the title instead, as the switch test
        // shows.
        open(true);
        assertEquals(Arrays.asList("Paris", "Oslo", "Lima"), rows());

        // Swiping position 1 (Oslo) removes the row from the list at once, while the service keeps
        // all four models until the snackbar is gone.
        swipe(1);
        assertEquals(Arrays.asList("Paris", "Lima"), rows());
        AppHarness.idleUntil(() -> AppHarness.screenText(edit).contains("Oslo location removed."), 5000);
        // The snackbar's action is Undo: it puts Oslo back in its old place, and the service never
        // loses it.
        AppHarness.click(edit.findViewById(android.support.design.R.id.snackbar_action));
        // 3000 ms lets the snackbar time out, so a removal still pending after Undo would have run
        // before the service list is checked.
        AppHarness.idleFor(3000);
        assertEquals(Arrays.asList("Paris", "Oslo", "Lima"), rows());
        assertEquals(Arrays.asList("Here", "Paris", "Oslo", "Lima"), names(service.getWeatherModels()));

        // Without Undo the service removes the location once the message has gone.
        swipe(2);
        // Right after the swipe the service still has Lima; only the row has gone.
        assertEquals(Arrays.asList("Here", "Paris", "Oslo", "Lima"), names(service.getWeatherModels()));
        // Idling past the snackbar's duration lets it dismiss, and only then is Lima removed from
        // the service.
        AppHarness.idleFor(3000);
        assertEquals(Arrays.asList("Paris", "Oslo"), rows());
        assertEquals(Arrays.asList("Here", "Paris", "Oslo"), names(service.getWeatherModels()));
    }

    @Test
    public void dragReordersAndTheOrderIsSavedWhenTheScreenStops() {
        open(true);
        // The handle is dragged 1.6 row heights down from row 0's centre, past the middle of row
        // 1, so Paris and Oslo swap places.
        dragDown(0);
        assertEquals(Arrays.asList("Oslo", "Paris", "Lima"), rows());
        // The new order exists only in memory so far: no WeatherModel row has been written yet.
        assertEquals(0, new Select().from(WeatherModel.class).count());

        // Pausing and stopping the activity is what hands the new order to the service and starts
        // the save.
        controller.pause().stop();
        assertEquals(Arrays.asList("Here", "Oslo", "Paris", "Lima"), names(service.getWeatherModels()));
        // The save finishes off the main thread, so the test waits up to ten seconds for all four
        // rows, the current location included.
        AppHarness.idleUntil(() -> new Select().from(WeatherModel.class).count() == 4, 10000);
        List<WeatherModel> saved = new Select().from(WeatherModel.class).execute();
        // Rows come back from the table in no set order; sorting by locationOrder gives the saved
        // order, with Here first.
        saved.sort(Comparator.comparingInt(WeatherModel::getLocationOrder));
        assertEquals(Arrays.asList("Here", "Oslo", "Paris", "Lima"), names(saved));
    }

    @Test
    public void switchTurnsTheCurrentLocationOnAndOff() {
        // The preference is set before the screen opens, so the switch starts on and the title
        // shows the current location's name in brackets.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("prefs.settings.location.show.current", true).apply();
        open(true);
        TextView title = (TextView) edit.findViewById(R.id.settings_edit_loc_title);
        View locationSwitch = edit.findViewById(R.id.settings_edit_loc_switch);
        assertEquals("Current location(Here)", title.getText().toString());

        // Turning the switch off drops the bracketed name and writes false to the same preference;
        // turning it on again restores both.
        AppHarness.click(locationSwitch);
        assertEquals("Current location", title.getText().toString());
        assertFalse(showCurrent());
        AppHarness.click(locationSwitch);
        assertEquals("Current location(Here)", title.getText().toString());
        assertTrue(showCurrent());
    }

    @Test
    public void switchWithoutCurrentLocationNeedsPermissionConnectionAndGps() {
        // No current location exists here, so turning the switch on must find one, and each
        // missing condition stops it with its own message, checked in this order.
        open(false);
        View locationSwitch = edit.findViewById(R.id.settings_edit_loc_switch);

        AppHarness.click(locationSwitch);
        AppHarness.answerPermissions(edit, false);
        assertMessage("Permissions denied");

        // Granting the permissions on the application shadow lets the next tap pass the permission
        // step and reach the connection check.
        shadowOf(app).grantPermissions(BaseConstants.PERMISSIONS_LOCATION);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be put back after the no-connection case.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AppHarness.click(locationSwitch);
        assertMessage("No internet connection");

        shadowOf(connectivity).setActiveNetworkInfo(network);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        AppHarness.click(locationSwitch);
        assertMessage("Location services are turned off");
        // None of the failed attempts created a primary model.
        assertNull(service.getPrimary());

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With permission, connection and GPS all in place, the tap creates the primary model,
        // turns the preference on and closes the screen with RESULT_OK. The result asks the caller
        // to show item 0 and update the weather.
        AppHarness.click(locationSwitch);
        assertTrue(service.getPrimary() != null);
        assertTrue(showCurrent());
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals(0, shadowOf(edit).getResultIntent().getIntExtra("extra.current.item", -1));
        assertTrue(shadowOf(edit).getResultIntent().getBooleanExtra("extra.update.weather", false));
    }

    @Test
    public void addOpensTheSearchAndItsResultGoesBack() {
        open(false);
        // The add button starts SettingsAddLocationActivity for a result.
        AppHarness.click(edit.findViewById(R.id.settings_edit_loc_add));
        IntentForResult search = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(SettingsAddLocationActivity.class.getName(), search.intent.getComponent().getClassName());

        Intent picked = new Intent().putExtra("extra.current.item", 3).putExtra("extra.update.weather", true);
        // The search's result is passed straight on: the screen finishes with RESULT_OK and the
        // same item index 3 it was given.
        shadowOf(edit).receiveResult(search.intent, Activity.RESULT_OK, picked);
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals(3, shadowOf(edit).getResultIntent().getIntExtra("extra.current.item", -1));
    }

    /** Saved locations Paris, Oslo and Lima (after the current location "Here" when asked), then the screen. */
    private void open(boolean withCurrent) {
        // The current location is added first, with true as the extra argument, so it becomes the
        // primary and stays ahead of Paris, Oslo and Lima.
        if (withCurrent) service.addLocation(city("Here", 52.52, 13.40), true);
        service.addLocation(city("Paris", 48.85, 2.35));
        service.addLocation(city("Oslo", 59.91, 10.75));
        service.addLocation(city("Lima", -12.05, -77.04));
        // setup takes the activity through create to resume; visible attaches its window so the
        // list is laid out and rows have sizes for the gestures.
        controller = Robolectric.buildActivity(SettingsEditLocationActivity.class).setup().visible();
        edit = controller.get();
        list = (RecyclerView) edit.findViewById(R.id.settings_edit_loc_list);
        // The adapter fills on its own, so the test idles until three rows exist; the count is
        // three whether or not the current location was added.
        AppHarness.idleUntil(() -> list.getChildCount() == 3, 10000);
    }

    private static CityModel city(String name, double lat, double lng) {
        CityModel city = new CityModel();
        city.setName(name);
        city.setLat(lat);
        city.setLng(lng);
        return city;
    }

    /** The names the rows show, top to bottom. */
    private List<String> rows() {
        // A short idle lets pending layout and item animations finish before the rows are read.
        AppHarness.idleFor(100);
        List<View> children = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) children.add(list.getChildAt(i));
        // After moves and removals a RecyclerView's child order need not match what is drawn, so
        // rows are sorted by top edge to read them as a user would.
        children.sort(Comparator.comparingInt(View::getTop));
        return children.stream().map(row -> ((TextView) row.findViewById(R.id.edit_location_name)).getText().toString())
                .collect(Collectors.toList());
    }

    private static List<String> names(List<WeatherModel> models) {
        return models.stream().map(WeatherModel::getRequestName).collect(Collectors.toList());
    }

    /** A finger slides the row to the right, off the list. */
    private void swipe(int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out; every
        // position used here is on screen.
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // The finger stays at the row's vertical middle and slides from 10% to 90% of the list's
        // width.
        float y = row.getTop() + row.getHeight() / 2f, w = list.getWidth();
        gesture(w * 0.1f, y, w * 0.3f, y, w * 0.6f, y, w * 0.9f, y);
    }

    /** A finger holds the row's drag handle and moves it one and a half rows down. */
    private void dragDown(int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        View handle = row.findViewById(R.id.edit_location_drag);
        // The touch starts at the handle's horizontal centre and the row's vertical centre, then
        // moves down by half, one and 1.6 row heights.
        float x = handle.getLeft() + handle.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f, h = row.getHeight();
        gesture(x, y, x, y + h * 0.5f, x, y + h, x, y + h * 1.6f);
    }

    /** Down at the first point, through the others, up at the last; then the animations run. */
    private void gesture(float... points) {
        long down = SystemClock.uptimeMillis();
        // The loop runs one step past the last pair: with 8 floats, i takes 0, 2, 4, 6 and 8,
        // giving DOWN, three MOVEs and UP.
        for (int i = 0; i <= points.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // For the final UP, i equals points.length, so at is clamped to length minus 2 and the
            // UP lands on the last point.
            int at = Math.min(i, points.length - 2);
            // Event times step 25 ms per float index, so 50 ms per point, all sharing the same
            // down time.
            MotionEvent event = MotionEvent.obtain(down, down + i * 25, action, points[at], points[at + 1], 0);
            list.dispatchTouchEvent(event);
            event.recycle();
            // Idling 50 ms after each event lets time pass between moves, as it would under a real
            // finger.
            AppHarness.idleFor(50);
        }
        // A longer idle lets the settle or swipe-away animation finish before callers read the
        // rows.
        AppHarness.idleFor(1000);
    }

    private boolean showCurrent() {
        // Reads the key the switch writes, defaulting to false when it is absent.
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean("prefs.settings.location.show.current", false);
    }

    private void assertMessage(String message) {
        AppHarness.idleFor(500);
        // The whole screen text is the failure message, so a miss shows what was on screen
        // instead.
        assertTrue(AppHarness.screenText(edit), AppHarness.screenText(edit).contains(message));
    }
}
