// Stand-in for com.appodeal.ads.BannerCallbacks of the Appodeal SDK (not served by any reachable
// registry). Written from the callers: the four methods WeatherActivity overrides.
package com.appodeal.ads;

public interface BannerCallbacks {
    void onBannerLoaded(int height, boolean isPrecache);

    void onBannerFailedToLoad();

    void onBannerShown();

    void onBannerClicked();
}
