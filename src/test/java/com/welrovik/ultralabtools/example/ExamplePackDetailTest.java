/*
 * Checks the example store's pack detail screen for each kind of pack. These are a free pack with
 * its header, items, footer and side list, and a paid one bought singly or through the all-packs
 * offer, against billing that first refuses and then accepts payment. They also include packs
 * earned by following a page or leaving a review, and one whose product id the store does not
 * know. Each test starts from the store activity with its three packs listed. It opens a pack
 * through its row, or by handing a built StoreModel to changeFragment. It then presses buttons and
 * reads texts, dialogs, started intents and the stored pack rows.
 */
package com.welrovik.ultralabtools.example;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.welrovik.ultralabtools.R;
import com.welrovik.ultralabtools.models.FiltersPackModel;
import com.welrovik.ultralabtools.models.StoreModel;
import com.welrovik.ultraweather.AppHarness;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.BillingStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: a pack's detail, its buttons by pack type, and the side list of its items. */
@RunWith(RobolectricTestRunner.class)
public class ExamplePackDetailTest {
    private ExampleStoreActivity activity;
    /**
     * Looked up again by waitForItems each time a pack opens, since a new fragment brings a new
     * list view.
     */
    private RecyclerView items;

    @Before
    public void phoneWithStoreInstall() {
        AppHarness.installFromStore();
        AppHarness.openGlEs2();
        BillingStandIn.reset();
        AppHarness.bindService(ExampleImageService.class);
        activity = Robolectric.buildActivity(ExampleStoreActivity.class).setup().visible().get();
        // Takes the launch permission request off the queue, so later
        // getNextStartedActivityForResult calls see only activities the tests start.
        shadowOf(activity).getNextStartedActivityForResult();
        AppHarness.answerPermissions(activity, true);
        RecyclerView store = (RecyclerView) activity.findViewById(R.id.example_store_list);
        AppHarness.idleUntil(() -> store.getAdapter().getItemCount() == 3, 10000);
    }

    private void open(String title) {
        AppHarness.rowWith((RecyclerView) activity.findViewById(R.id.example_store_list), title).performClick();
        waitForItems();
    }

    private void waitForItems() {
        // The first idle lets the fragment change go through before the list is looked up. The
        // last idle lets the rows finish binding after the first items arrive.
        AppHarness.idleFor(100);
        items = (RecyclerView) activity.findViewById(R.id.example_pack_items);
        AppHarness.idleUntil(() -> items.getAdapter().getItemCount() > 0, 10000);
        AppHarness.idleFor(100);
    }

    private TextView text(int id) {
        return (TextView) activity.findViewById(id);
    }

    /**
     * Counts FiltersPackModel rows, which is how many packs a download has stored.
     */
    private int installedPacks() {
        return new Select().from(FiltersPackModel.class).count();
    }

    @Test
    public void packListsItemsWithHeaderAndItsListOpensAndCloses() {
        open("WARM");
        // Header, the two items marked for the list, and the footer that opens the list of all items.
        assertEquals(4, items.getAdapter().getItemCount());
        assertNotNull(AppHarness.rowWith(items, "SUNNY"));
        // PLAIN is not among the items marked for the list, so only the side list holds it.
        assertNull(AppHarness.rowWith(items, "PLAIN"));
        assertNotNull(AppHarness.rowWith(items, "WARM"));
        assertEquals("SUNNY TONES FOR ANY PHOTO", text(R.id.example_header_description).getText().toString());
        assertEquals("DOWNLOAD", text(R.id.example_download_title).getText().toString());

        View panel = activity.findViewById(R.id.example_list_panel);
        // The side list is already bound with all three of the pack's filters, under the pack's
        // name, before it is shown.
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.example_list_items)).getAdapter().getItemCount());
        assertEquals("Warm", text(R.id.example_list_title).getText().toString());
        ((ViewGroup) AppHarness.rowWith(items, "All items")).getChildAt(0).performClick();
        // The 500 idles let the panel finish showing or hiding before its visibility is read.
        AppHarness.idleFor(500);
        assertEquals(View.VISIBLE, panel.getVisibility());
        activity.findViewById(R.id.example_list_close).performClick();
        AppHarness.idleFor(500);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void paidPackIsBoughtThroughBillingThatAnswersUnpaid() {
        open("COOL");
        // A paid pack's button shows its price. Pressing it opens the action panel, which offers
        // the pack alone or the all-packs offer.
        assertEquals("BUY $0.99", text(R.id.example_download_title).getText().toString());
        text(R.id.example_download_title).performClick();
        AppHarness.idleFor(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.example_action_panel).getVisibility());
        assertEquals("EVERY PAID PACK FOR $1.99", text(R.id.example_offer_description).getText().toString());
        assertEquals("ALL PACKS OFFER", text(R.id.example_buy_offer).getText().toString());

        // With billing answering unpaid, both purchases end with no stored pack and no owned
        // product.
        activity.findViewById(R.id.example_buy_pack).performClick();
        activity.findViewById(R.id.example_buy_offer).performClick();
        AppHarness.idleFor(2000);
        assertEquals(0, installedPacks());
        assertTrue(BillingStandIn.getOwnedProducts().isEmpty());

        // Once payments go through, buying the pack alone downloads Cool, and the button becomes a
        // disabled "Downloaded".
        BillingStandIn.setPaid(true);
        activity.findViewById(R.id.example_buy_pack).performClick();
        AppHarness.idleUntil(() -> installedPacks() == 1, 10000);
        AppHarness.idleFor(500);
        assertEquals("Cool", new Select().from(FiltersPackModel.class).executeSingle().getPackName());
        assertEquals("Downloaded", text(R.id.example_download_title).getText().toString());
        assertFalse(text(R.id.example_download_title).isEnabled());
    }

    @Test
    public void paidOfferDownloadsEveryPaidPack() {
        open("COOL");
        BillingStandIn.setPaid(true);
        activity.findViewById(R.id.example_buy_offer).performClick();
        // Buying the offer first asks whether to download every purchased pack.
        MaterialDialog question = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Download all purchased packs?", question.getContentView().getText().toString());
        question.getActionButton(DialogAction.POSITIVE).performClick();
        AppHarness.idleUntil(() -> installedPacks() == 1, 10000);
        // The extra second shows the count stays at one after the download has ended.
        AppHarness.idleFor(1000);
        assertEquals(1, installedPacks());
        assertEquals("Cool", new Select().from(FiltersPackModel.class).executeSingle().getPackName());
    }

    @Test
    public void actionPackOpensItsPagesAndDownloadsOnReturn() throws Exception {
        open("MONO");
        // A follow pack asks first, and its positive button opens the pack's page with
        // ACTION_VIEW.
        text(R.id.example_download_title).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppHarness.screenText(activity).contains("Follow us and the Mono pack is yours."));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idleFor(100);
        ShadowActivity.IntentForResult follow = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, follow.intent.getAction());
        assertEquals("https://social.example/ultralab/", follow.intent.getDataString());
        // Returning with RESULT_CANCELED still leads to the download, so the grant does not depend
        // on the result code.
        shadowOf(activity).receiveResult(follow.intent, Activity.RESULT_CANCELED, null);
        AppHarness.idleUntil(() -> installedPacks() == 1, 10000);
        assertEquals("Mono", new Select().from(FiltersPackModel.class).executeSingle().getPackName());

        // A pack that asks for a review opens the app's store page.
        JSONObject pack = new JSONObject(new String(Files.readAllBytes(new File("stubs/data/store/catalogue.json").toPath()),
                StandardCharsets.UTF_8)).getJSONArray("Packs").getJSONObject(2).put("Price", "Review");
        Bundle args = new Bundle();
        args.putParcelable("bundle.filter", new StoreModel(pack, null));
        activity.changeFragment(args, new ExampleStoreInFragment());
        waitForItems();
        text(R.id.example_download_title).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idleFor(100);
        // The review pack's positive button opens the app's own store page, built from its package
        // name.
        assertEquals("market://details?id=" + activity.getPackageName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getDataString());
    }

    @Test
    public void packThatTheStoreDoesNotKnowShowsAMessage() throws Exception {
        // The first catalogue pack, given a ProductId the store does not list. Loading its detail
        // ends in the error message instead of items.
        JSONObject pack = new JSONObject(new String(Files.readAllBytes(new File("stubs/data/store/catalogue.json").toPath()),
                StandardCharsets.UTF_8)).getJSONArray("Packs").getJSONObject(0).put("ProductId", "com.welrovik.ultralab.pack.gone");
        Bundle args = new Bundle();
        args.putParcelable("bundle.filter", new StoreModel(pack, null));
        activity.changeFragment(args, new ExampleStoreInFragment());
        AppHarness.idleUntil(() -> AppHarness.screenText(activity).contains("Error when loading a pack"), 10000);
    }
}
