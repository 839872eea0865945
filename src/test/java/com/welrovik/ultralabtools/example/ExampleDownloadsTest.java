package com.welrovik.ultralabtools.example;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.koushikdutta.ion.Ion;
import com.welrovik.ultralabtools.R;
import com.welrovik.ultralabtools.app.UltralabApp;
import com.welrovik.ultralabtools.models.FilterModel;
import com.welrovik.ultralabtools.models.FiltersPackModel;
import com.welrovik.ultraweather.AppHarness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import stubserver.BillingStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 16: BaseImageService's downloads, getAllFilters, the interrupted download and restore. */
@RunWith(RobolectricTestRunner.class)
public class ExampleDownloadsTest {
    /**
     * Bound in setup. It is used both to read filters back and as the context whose Ion requests
     * the interrupted test cancels.
     */
    private ExampleImageService service;
    /**
     * Kept so a test can pause, stop and destroy the activity to act as the next app start.
     */
    private ActivityController<ExampleStoreActivity> started;
    private ExampleStoreActivity activity;

    @Before
    public void phoneWithStoreInstall() {
        AppHarness.installFromStore();
        AppHarness.openGlEs2();
        BillingStandIn.reset();
        service = AppHarness.bindService(ExampleImageService.class);
    }

    private void startStore() {
        started = Robolectric.buildActivity(ExampleStoreActivity.class).setup().visible();
        activity = started.get();
        // If the activity started something for a result at launch, permissions are answered yes
        // so the store can go on loading.
        if (shadowOf(activity).getNextStartedActivityForResult() != null) AppHarness.answerPermissions(activity, true);
        RecyclerView store = (RecyclerView) activity.findViewById(R.id.example_store_list);
        // The store counts as ready only once all three catalogue packs are listed; the wait gives
        // up after 10000.
        AppHarness.idleUntil(() -> store.getAdapter().getItemCount() == 3, 10000);
    }

    /**
     * Opens the pack detail by its list title, waits for its item list to fill, then presses the
     * download title.
     */
    private void openPackAndDownload(String title) {
        AppHarness.rowWith((RecyclerView) activity.findViewById(R.id.example_store_list), title).performClick();
        AppHarness.idleFor(100);
        RecyclerView items = (RecyclerView) activity.findViewById(R.id.example_pack_items);
        AppHarness.idleUntil(() -> items.getAdapter().getItemCount() > 0, 10000);
        activity.findViewById(R.id.example_download_title).performClick();
    }

    /** The dialogs shown so far that offer to continue the downloads. */
    private static List<MaterialDialog> offersToContinue() {
        List<MaterialDialog> offers = new ArrayList<>();
        // getShownDialogs keeps every dialog shown so far, dismissed ones too. The result
        // therefore counts offers over the whole test, across activity restarts.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof MaterialDialog && ((MaterialDialog) dialog).getContentView().getText().toString()
                    .equals("Continue download filters?")) offers.add((MaterialDialog) dialog);
        }
        return offers;
    }

    private static List<FiltersPackModel> packs() {
        return new Select().from(FiltersPackModel.class).execute();
    }

    @Test
    public void freePackDownloadsWithProgressIntoCacheFolderAndDatabase() {
        startStore();
        openPackAndDownload("WARM");
        // Right after the press, the latest dialog is the download progress, which counts up from
        // 0 of the pack's 3 filters.
        MaterialDialog progress = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("DOWNLOADED 0 OUT OF 3 FILTERS", progress.getContentView().getText().toString());
        // The dialog closes once all three filters are in, still reading 3 of 3, and the pack's
        // button turns to "Downloaded".
        AppHarness.idleUntil(() -> !progress.isShowing(), 10000);
        assertEquals("DOWNLOADED 3 OUT OF 3 FILTERS", progress.getContentView().getText().toString());
        assertEquals("Downloaded", ((TextView) activity.findViewById(R.id.example_download_title)).getText().toString());

        // Pack files go under filtersPacks/<pack name> in the cache directory. There is the
        // preview plus one file per filter, and each file keeps its own extension (Plain is a
        // jpg).
        File folder = new File(UltralabApp.getCacheDirectory(), "filtersPacks/Warm");
        for (String file : new String[]{"preview_image.png", "Sunny.png", "Amber.png", "Plain.jpg"}) {
            assertTrue(file, new File(folder, file).isFile());
        }
        // Exactly one pack row exists. It is marked as not from assets, and its preview path
        // points at the saved preview file.
        FiltersPackModel warm = packs().get(0);
        assertEquals("Warm", warm.getPackName());
        assertFalse(warm.isFromAssets());
        assertEquals(new File(folder, "preview_image.png").getAbsolutePath(), warm.getPreviewPhoto());
        assertEquals(3, new Select().from(FilterModel.class).count());

        List<FiltersPackModel> all = new ArrayList<>();
        // getAllFilters delivers asynchronously, so the subscriber fills the list and the test
        // waits on it.
        service.getAllFilters().subscribe(all::addAll);
        AppHarness.idleUntil(() -> !all.isEmpty(), 10000);
        assertEquals(1, all.size());
        assertEquals(3, all.get(0).getFilters().size());
        FilterModel sunny = null;
        for (FilterModel filter : all.get(0).getFilters()) {
            // Each stored path names the file as it was saved, whatever its type
            assertTrue(filter.getPath(), new File(filter.getPath()).isFile());
            if (filter.getName().equals("Sunny")) sunny = filter;
        }
        assertEquals(new File(folder, "Sunny.png").getAbsolutePath(), sunny.getPath());
        // The lookup filter loads its bitmap from the saved Sunny file; 512 is the width of the
        // served image.
        GPUImageLookupFilter lookup = (GPUImageLookupFilter) sunny.getFilter(activity);
        assertEquals(512, lookup.getBitmap().getWidth());
    }

    @Test
    public void interruptedDownloadIsOfferedAgainAtNextStart() {
        startStore();
        openPackAndDownload("WARM");
        // The connection breaks before anything arrives.
        Ion.getDefault(service).cancelAll();
        // Two idle seconds show that the broken download stores nothing and offers nothing while
        // the same activity lives.
        AppHarness.idleFor(2000);
        assertTrue(packs().isEmpty());
        assertTrue(offersToContinue().isEmpty());

        // Next start: the store screen offers to continue.
        started.pause().stop().destroy();
        // A new activity on the same database finds the unfinished download and shows one offer to
        // continue.
        startStore();
        assertEquals(1, offersToContinue().size());
        // Accepting starts the download again, which ends with Warm stored.
        offersToContinue().get(0).getActionButton(DialogAction.POSITIVE).performClick();
        AppHarness.idleUntil(() -> packs().size() == 1, 10000);
        assertEquals("Warm", packs().get(0).getPackName());

        // Once the pack is in, the start after asks no more.
        started.pause().stop().destroy();
        // The count stays at 1 because the shown-dialog list is cumulative: no new offer appeared
        // once the pack was complete.
        startStore();
        assertEquals(1, offersToContinue().size());
    }

    @Test
    public void restoreFetchesTheIdsOfOwnedProductsAndDownloadsThem() {
        // The offer was bought before; the store reports it as owned.
        BillingStandIn.setPaid(true);
        // The all-packs offer id is owned before the store opens. Restore reads the owned ids and
        // downloads their packs, which here leaves exactly one pack, Cool.
        BillingStandIn.purchase("com.welrovik.ultralab.offer.all");
        startStore();
        activity.findViewById(R.id.example_store_restore).performClick();
        AppHarness.idleUntil(() -> AppHarness.screenText(activity).contains("Purchases restored"), 10000);
        assertEquals(1, packs().size());
        assertEquals("Cool", packs().get(0).getPackName());
    }
}
