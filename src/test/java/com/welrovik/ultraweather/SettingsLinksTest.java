/*
 * Opens the settings screen with Robolectric's activity checks on, so an intent that no installed
 * app resolves fails as it would on a device, then checks where each link row leads. Tests add
 * apps for given URI schemes through AppHarness.installViewer to decide which link wins. tap
 * clicks a row, checks it was started for a result with request code 8 and a VIEW action, and
 * keeps the intent in lastStarted so the store's result can be sent back later.
 */
package com.welrovik.ultraweather;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.welrovik.ultraweather.activities.PrivacyPoliceActivity;
import com.welrovik.ultraweather.activities.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: the settings screen's links to the store, to e-mail and to the privacy policy. */
@RunWith(RobolectricTestRunner.class)
public class SettingsLinksTest {

    private Application app;
    private SettingsActivity settings;
    /**
     * Set by tap, so the test can send a result back for the last link started.
     */
    private Intent lastStarted;

    @Before
    public void openSettings() {
        AppHarness.bindService(WeatherHelpService.class);
        AppHarness.installFromStore();
        app = RuntimeEnvironment.getApplication();
        // Android's own check: a link that no installed app opens throws ActivityNotFoundException.
        shadowOf(app).checkActivities(true);
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().visible().get();
    }

    @Test
    public void rateAndMoreAppsOpenTheStoreOrElseTheWebStore() {
        // Only a browser: the market: links fail and the web store pages open.
        AppHarness.installViewer("com.example.browser", "http", "https");
        // The rate page uses https while the more-apps search uses plain http, so the browser
        // registers both schemes.
        assertEquals("https://play.google.com/store/apps/details?id=com.welrovik.ultraweather", tap(R.id.settings_rate_app));
        assertEquals("http://play.google.com/store/search?q=pub:Sample+Studio", tap(R.id.settings_more_apps));

        // With the store app, the store opens.
        AppHarness.installViewer("com.android.vending", "market");
        assertEquals("market://details?id=com.welrovik.ultraweather", tap(R.id.settings_rate_app));
        assertEquals("market://search?q=pub:Sample+Studio", tap(R.id.settings_more_apps));

        // Coming back from the store closes the settings too.
        shadowOf(settings).receiveResult(lastStarted, Activity.RESULT_CANCELED, null);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void feedbackOpensEmailChooserAndWithoutOneShowsAMessage() {
        // No app takes the chooser: the failure is caught, a message shows and the screen stays.
        AppHarness.click(settings.findViewById(R.id.settings_chat));
        // With checks on and no mail app, starting the chooser throws, so nothing is recorded as
        // started.
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertFalse(settings.isFinishing());
        assertTrue(AppHarness.screenText(settings).contains(settings.getString(R.string.no_email_clients)));

        // With checks off the chooser starts, and its wrapped intent can be read back.
        shadowOf(app).checkActivities(false);
        AppHarness.click(settings.findViewById(R.id.settings_chat));
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send feedback", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The wrapped SEND intent is typed message/rfc822, the type mail apps take.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"support@weather-app.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Ultra Weather feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void privacyPolicyShowsItsPageWithProgressUntilLoaded() throws Exception {
        AppHarness.click(settings.findViewById(R.id.settings_pp));
        Activity policy = AppHarness.followStarted(settings);
        assertEquals(PrivacyPoliceActivity.class, policy.getClass());

        WebView page = (WebView) policy.findViewById(R.id.pp_web_view);
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf(page).getLastLoadedUrl());
        View progress = policy.findViewById(R.id.pp_progress);
        // The progress view stays visible until the WebViewClient reports the page finished.
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The page engine's part: the page has loaded.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertEquals(View.GONE, progress.getVisibility());

        AppHarness.click(policy.findViewById(R.id.pp_done));
        assertTrue(policy.isFinishing());
    }

    /** Taps a link row and returns the address of the screen it asked for (request code 8). */
    private String tap(int id) {
        AppHarness.click(settings.findViewById(id));
        IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        // The request code ties the result back to the link, as the store test's receiveResult
        // shows.
        assertEquals(8, started.requestCode);
        assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
        lastStarted = started.intent;
        return started.intent.getDataString();
    }
}
