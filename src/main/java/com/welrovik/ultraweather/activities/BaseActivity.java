/*
 * Common base for the weather activities: it builds a white, non-cancelable progress dialog at
 * creation, tracks connectivity changes while the activity is in the foreground, and answers
 * several BaseAbstractActivity hooks with fixed values. A connectivity receiver uses a filter
 * built in onCreate, is registered in onResume and is removed in onPause, so each change reaches
 * the subclass's onInternetConnectionChanged only between those two calls. It also supplies a
 * signing-key hash and a location availability check.
 */
package com.welrovik.ultraweather.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Base64;

import com.afollestad.materialdialogs.MaterialDialog;
import com.welrovik.ultralabtools.activity.BaseAbstractActivity;
import com.welrovik.ultralabtools.utils.Utils;
import com.welrovik.ultraweather.R;
import com.welrovik.ultraweather.WeatherConstants;
import com.welrovik.ultraweather.WeatherHelpService;

import java.security.MessageDigest;

public abstract class BaseActivity extends BaseAbstractActivity implements WeatherConstants {

    protected MaterialDialog progressDialog;

    /**
     * Reacts to each connectivity broadcast by reporting the current connection state, not the
     * intent's contents, to the subclass.
     */
    private BroadcastReceiver networkChangeBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onInternetConnectionChanged(hasInternetConnection());
        }
    };
    private IntentFilter filter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = getProgressDialog();

        // Built here so it exists before onResume first registers the receiver.
        filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    @Override protected boolean checkSupportGLES() {
        return true;
    }

    @Override protected void checkNotDownloaded() {

    }

    /**
     * Hashes the first signing signature with SHA and Base64-encodes it; the break stops after one
     * entry. Returns null if there is no signature or any step throws, and Base64.DEFAULT ends the
     * text with a newline.
     */
    @Override public String printHashKey() {
        String hashKey = null;
        try {
            PackageInfo info =
                    getPackageManager().getPackageInfo(getPackageName(),
                            PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {

                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                hashKey = android.util.Base64.encodeToString(md.digest(), Base64.DEFAULT);
                break;

            }
        } catch (Throwable exc) {
            exc.printStackTrace();
        }
        return hashKey;
    }

    @Override protected void onResume() {
        super.onResume();

        registerReceiver(networkChangeBroadcastReceiver, filter);
    }

    @Override protected void onPause() {
        super.onPause();

        // Must pair with the registration in onResume, since unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(networkChangeBroadcastReceiver);
    }

    protected abstract void onInternetConnectionChanged(boolean hasConnection);

    @Override protected Intent getBackgroundServiceIntent(Activity context) {
        return new Intent(this, WeatherHelpService.class);
    }

    @Override protected void trackPurchase(String price, String sku) {

    }

    /**
     * Builds the dialog and sizes its window to 64 dp square, converted to pixels for the current
     * screen.
     */
    protected MaterialDialog getProgressDialog() {
        MaterialDialog progressDialog = new MaterialDialog.Builder(this).cancelable(false)
                .canceledOnTouchOutside(false)
                .customView(R.layout.progress_view, false)
                .backgroundColor(Color.WHITE)
                .build();
        int progressDimension = (int) Utils.dpToPx(64, this);
        progressDialog.getWindow().setLayout(progressDimension, progressDimension);

        return progressDialog;
    }

    @Override public void requestPermissions() {
        //no implementations
    }

    /**
     * Returns false unless both location permissions are granted; then true if either the GPS or
     * the network provider is enabled, so network-only location also counts.
     */
    public boolean hasGpsConnection() {
        if (!rxPermissions.isGranted(PERMISSIONS_LOCATION[0])
                || !rxPermissions.isGranted(PERMISSIONS_LOCATION[1])) {
            return false;
        }

        LocationManager locationManager = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);

        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

    }
}
