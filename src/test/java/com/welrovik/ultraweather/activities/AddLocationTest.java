/*
 * Drives the location search screen through Robolectric. Setup binds the weather service, opens
 * the add-location activity and keeps its search box, result list and message view. Each test then
 * types into the SearchView and idles the main looper until the list or the message shows the
 * answer. rows() reads the name text of each laid-out row, which lets a test check the bold
 * highlighting. The tests cover typing that supersedes earlier queries, clearing the query, a
 * query with no match, and a search started offline that runs once a connectivity broadcast
 * arrives.
 */
package com.welrovik.ultraweather.activities;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.welrovik.ultraweather.AppHarness;
import com.welrovik.ultraweather.R;
import com.welrovik.ultraweather.WeatherHelpService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 3: the city search of SettingsAddLocationActivity against the city stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AddLocationTest {

    private SettingsAddLocationActivity activity;
    private SearchView search;
    private RecyclerView list;
    private TextView message;

    @Before
    public void openScreen() {
        // The service is bound and the install done before the activity is built, so the screen
        // starts against them.
        AppHarness.bindService(WeatherHelpService.class);
        AppHarness.installFromStore();
        activity = Robolectric.buildActivity(SettingsAddLocationActivity.class).setup().visible().get();
        search = (SearchView) activity.findViewById(R.id.settings_add_loc_search_view);
        list = (RecyclerView) activity.findViewById(R.id.settings_add_loc_list);
        message = (TextView) activity.findViewById(R.id.settings_add_loc_message_view);
        // Gives the screen's first posted work a short run before any test types.
        AppHarness.idleFor(100);
    }

    /**
     * Counts only the child views attached to the list, not the adapter's items, and keeps each
     * name as a CharSequence so its spans can be read.
     */
    private List<CharSequence> rows() {
        List<CharSequence> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.settings_add_loc_item_name)).getText());
        }
        return names;
    }

    @Test
    public void typedQueryListsMatchingCitiesHighlightedAndEmptyQueryClears() {
        // Nothing saved yet: the start view invites a search.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settings_start_view).getVisibility());

        // Typed letter by letter: only the last query's answer fills the list.
        search.setQuery("l", false);
        // Three queries in quick succession; only the last one, "lon", is expected to fill the
        // list, with London and Longyearbyen.
        search.setQuery("lo", false);
        search.setQuery("lon", false);
        AppHarness.idleUntil(() -> list.getChildCount() == 2, 10000);
        // Once two rows appear, the looper runs 300 ms more of real time, so a late answer to "l"
        // or "lo" would have time to replace them and fail the checks below.
        long later = System.currentTimeMillis() + 300;
        AppHarness.idleUntil(() -> System.currentTimeMillis() > later, 5000);
        List<CharSequence> rows = rows();
        assertEquals(2, rows.size());
        assertEquals("London", rows.get(0).toString());
        assertEquals("Longyearbyen", rows.get(1).toString());
        Spanned london = (Spanned) rows.get(0);
        // The first style span on "London" must cover characters 0 to 3, exactly the typed "lon".
        StyleSpan bold = london.getSpans(0, london.length(), StyleSpan.class)[0];
        assertEquals(0, london.getSpanStart(bold));
        assertEquals(3, london.getSpanEnd(bold));
        assertEquals(View.GONE, activity.findViewById(R.id.settings_start_view).getVisibility());

        // Clearing the query empties the adapter and hides the message rather than reporting that
        // nothing was found.
        search.setQuery("", false);
        AppHarness.idleFor(300);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.GONE, message.getVisibility());
    }

    @Test
    public void queryWithoutMatchShowsNothingFound() {
        // "xyz" matches no city, so the message view becomes visible while the list stays empty.
        search.setQuery("xyz", false);
        AppHarness.idleUntil(() -> message.getVisibility() == View.VISIBLE, 10000);
        assertEquals("Nothing found", message.getText().toString());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void withoutConnectionTheMessageShowsAndTheSearchRunsWhenConnectionReturns() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so the offline part can be undone later.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the screen see the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        search.setQuery("mad", false);
        AppHarness.idleFor(300);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(activity.getString(R.string.message_no_internet), message.getText().toString());
        assertEquals(0, list.getAdapter().getItemCount());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Restoring the network info is followed by the CONNECTIVITY_ACTION broadcast, after which
        // the pending "mad" query is expected to run.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHarness.idleUntil(() -> list.getChildCount() > 0, 10000);
        assertEquals("Madrid", rows().get(0).toString());
        assertEquals(View.GONE, message.getVisibility());
        // Exactly one row: the rerun must not add a second copy of the Madrid result.
        assertEquals(1, rows().size());
    }
}
