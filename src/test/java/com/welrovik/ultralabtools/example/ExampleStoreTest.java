/*
 * Checks the example store list: row prices for each pack state, opening a pack only while online,
 * and redeeming gift codes. Setup only prepares the install and GL state. openStore binds the
 * service and opens the activity later, so a test can seed the database first. Gift codes are
 * typed into the dialog the gift button opens. The test then waits for the COOL row's price to
 * change or for the dialog to close, and checks the database and the cache folder.
 */
package com.welrovik.ultralabtools.example;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.welrovik.ultralabtools.R;
import com.welrovik.ultralabtools.app.UltralabApp;
import com.welrovik.ultralabtools.models.FiltersPackModel;
import com.welrovik.ultraweather.AppHarness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: the store list, opening a pack, and the gift code. */
@RunWith(RobolectricTestRunner.class)
public class ExampleStoreTest {
    private ExampleStoreActivity activity;
    private RecyclerView list;

    @Before
    public void phoneWithStoreInstall() {
        AppHarness.installFromStore();
        AppHarness.openGlEs2();
    }

    /**
     * Takes and grants the launch permission request, then waits for the three catalogue rows.
     */
    private void openStore() {
        AppHarness.bindService(ExampleImageService.class);
        activity = Robolectric.buildActivity(ExampleStoreActivity.class).setup().visible().get();
        shadowOf(activity).getNextStartedActivityForResult();
        AppHarness.answerPermissions(activity, true);
        list = (RecyclerView) activity.findViewById(R.id.example_store_list);
        AppHarness.idleUntil(() -> list.getAdapter().getItemCount() == 3, 10000);
    }

    private static String price(View row) {
        // Reads the price label of one store row.
        return ((TextView) row.findViewById(R.id.example_pack_price)).getText().toString();
    }

    @Test
    public void storeListsPacksMarksInstalledOnesAndOpensAPack() {
        // Warm was installed before (as a download leaves it in the database).
        FiltersPackModel warm = new FiltersPackModel();
        warm.setPackName("Warm");
        warm.save();
        openStore();

        assertEquals("Downloaded", price(AppHarness.rowWith(list, "WARM")));
        // Rows not yet owned show their price: "$0.99" for the paid pack and "FOLLOW" for the
        // follow pack.
        assertEquals("$0.99", price(AppHarness.rowWith(list, "COOL")));
        assertEquals("FOLLOW", price(AppHarness.rowWith(list, "MONO")));
        assertFalse(activity.findViewById(R.id.example_store_progress).isShown());
        // A row layout without the image view still binds.
        FrameLayout bare = new FrameLayout(activity);
        bare.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ExampleStoreFragment.Adapter adapter = (ExampleStoreFragment.Adapter) list.getAdapter();
        adapter.createViewHolder(bare).hold(adapter.getItem(0), 0);

        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is kept so it can be put back after the offline check.
        NetworkInfo connected = network.getActiveNetworkInfo();
        // With no active network, a row click shows the no-connection message, and the store
        // fragment stays in the container.
        shadowOf(network).setActiveNetworkInfo(null);
        AppHarness.rowWith(list, "COOL").performClick();
        AppHarness.idleFor(500);
        assertTrue(AppHarness.screenText(activity).contains("No internet connection"));
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.example_container) instanceof ExampleStoreFragment);

        shadowOf(network).setActiveNetworkInfo(connected);
        // Back online, the same click swaps in the pack detail fragment titled COOL.
        AppHarness.rowWith(list, "COOL").performClick();
        AppHarness.idleFor(500);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.example_container) instanceof ExampleStoreInFragment);
        assertEquals("COOL", ((TextView) activity.findViewById(R.id.example_pack_title)).getText().toString());
    }

    private void redeem(String code) {
        // Opens the gift dialog, types the code into its first EditText and presses the positive
        // button.
        activity.findViewById(R.id.example_store_gift).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Searches depth first, checking a view before its children. Returns the first view of the
     * given type, or null when none matches.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void giftCodeDownloadsItsPack() {
        openStore();
        // The known code downloads Cool; the wait ends when its row reads "Downloaded".
        redeem("ULTRAGIFT");
        AppHarness.idleUntil(() -> "Downloaded".equals(price(AppHarness.rowWith(list, "COOL"))), 10000);

        FiltersPackModel cool = new Select().from(FiltersPackModel.class).executeSingle();
        assertEquals("Cool", cool.getPackName());
        // Cool brings two filters, Frost among them, saved under the pack's cache folder, and the
        // gift dialog has closed.
        assertEquals(2, cool.getFilters().size());
        assertTrue(new File(UltralabApp.getCacheDirectory(), "filtersPacks/Cool/Frost.png").isFile());
        assertEquals("Downloaded", price(AppHarness.rowWith(list, "COOL")));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void emptyOrUnknownGiftCodeDownloadsNothing() {
        openStore();
        // An empty code closes the dialog and starts nothing.
        redeem("");
        AppHarness.idleFor(500);
        assertNotNull(ShadowDialog.getLatestDialog());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // An unknown code also closes the dialog. The extra second makes sure no late download
        // writes a pack row or creates the filtersPacks folder.
        redeem("NOSUCHCODE");
        AppHarness.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000);
        AppHarness.idleFor(1000);
        assertEquals(0, new Select().from(FiltersPackModel.class).count());
        assertFalse(new File(UltralabApp.getCacheDirectory(), "filtersPacks").exists());
    }
}
