/*
 * Loads a bundled HTML page into a WebView and tints the indeterminate progress bar with the
 * accent color, hiding the bar once loading finishes. ButterKnife.bind runs after super.onCreate,
 * because the bound views exist only once the layout from getActivityId is in place. Messages are
 * shown as long Snackbars in the root CoordinatorLayout, and the done button finishes the
 * activity.
 */
package com.welrovik.ultraweather.activities;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.welrovik.ultraweather.R;

/**
 * Shows the privacy policy page from the app's assets, with a progress bar until it has loaded.
 */
public class PrivacyPoliceActivity extends BaseActivity {

    @BindView(R.id.activity_pp)
    CoordinatorLayout activityPp;
    @BindView(R.id.pp_web_view)
    WebView ppWebView;
    @BindView(R.id.pp_progress)
    ProgressBar ppProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ButterKnife.bind(this);

        // SRC_IN keeps the spinner's shape and replaces only its color with the accent color.
        ppProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.colorAccent),
                PorterDuff.Mode.SRC_IN);

        // The client is set before loadUrl, so onPageFinished is caught for this load.
        ppWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs for every finished load; hiding a bar that is already gone has no effect.
                ppProgress.setVisibility(View.GONE);
            }
        });
        ppWebView.loadUrl("file:///android_asset/privacy_policy.html");
    }

    @Override
    protected int getFragmentContainer() {
        // 0 is not a valid resource id, so no view serves as a fragment container on this screen.
        return 0;
    }

    @Override
    protected int getActivityId() {
        return R.layout.activity_privacy_police;
    }

    /**
     * The page is local, so connectivity changes are ignored.
     */
    @Override
    protected void onInternetConnectionChanged(boolean hasConnection) {

    }

    @Override
    public void showMessage(String message) {
        // The CoordinatorLayout root is the Snackbar's parent, so the message appears inside this
        // screen.
        Snackbar.make(activityPp, message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void showMessageWithAction(String message, String action, View.OnClickListener clickListener) {
        Snackbar.make(activityPp, message, Snackbar.LENGTH_LONG).setAction(action, clickListener).show();
    }

    @OnClick(R.id.pp_done)
    public void done() {
        // Closes this screen and returns to the previous activity on the back stack.
        finish();
    }
}
