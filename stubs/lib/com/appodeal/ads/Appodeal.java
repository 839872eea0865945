// Stand-in for com.appodeal.ads.Appodeal of the Appodeal SDK (not served by any reachable registry).
// Written from the callers. No ad network is contacted: show() puts a plain placeholder banner
// into the view whose id setBannerViewId gave and reports it loaded and shown.
package com.appodeal.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appodeal.ads.utils.Log;

public class Appodeal {
    public static final int BANNER_VIEW = 64;

    private static final int BANNER_HEIGHT_DP = 50;

    private static int bannerViewId;
    private static BannerCallbacks bannerCallbacks;

    private Appodeal() {
    }

    public static void disableNetwork(Context context, String network) {
    }

    public static void disableLocationPermissionCheck() {
    }

    public static void setLogLevel(Log.LogLevel logLevel) {
    }

    /**
     * Does nothing, while the SDK starts here and begins loading the given ad types; show works
     * without it.
     */
    public static void initialize(Activity activity, String appKey, int adTypes) {
    }

    public static void setBannerViewId(int id) {
        bannerViewId = id;
    }

    public static void setBannerCallbacks(BannerCallbacks callbacks) {
        bannerCallbacks = callbacks;
    }

    /**
     * Adds the placeholder banner to the banner view (a ViewGroup) and calls onBannerLoaded and
     * onBannerShown. Without such a view, calls onBannerFailedToLoad and returns false.
     */
    public static boolean show(Activity activity, int adTypes) {
        View view = activity.findViewById(bannerViewId);
        if (!(view instanceof ViewGroup)) {
            if (bannerCallbacks != null) {
                bannerCallbacks.onBannerFailedToLoad();
            }
            return false;
        }
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BANNER_HEIGHT_DP,
                activity.getResources().getDisplayMetrics());
        TextView banner = new TextView(activity);
        banner.setText("Ad");
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.WHITE);
        banner.setBackgroundColor(Color.DKGRAY);
        ViewGroup container = (ViewGroup) view;
        container.removeAllViews();
        container.addView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        container.setVisibility(View.VISIBLE);
        if (bannerCallbacks != null) {
            // Both callbacks run at once inside show with isPrecache false, while the SDK calls
            // them later, once an ad has loaded.
            bannerCallbacks.onBannerLoaded(BANNER_HEIGHT_DP, false);
            bannerCallbacks.onBannerShown();
        }
        return true;
    }
}
