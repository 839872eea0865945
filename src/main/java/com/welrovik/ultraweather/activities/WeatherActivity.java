/*
 * Main screen that shows one swipeable page per saved weather location, with a navigation bar, a
 * page indicator and an ad banner. onCreate binds the views and connects the pager to its adapter,
 * indicator, scroller and background listener. When isFromStore is true, it then loads stored
 * weather through the bound WeatherHelpService. Every load path applies the same rule to the list
 * it gets: an empty list, or one holding only the hidden primary location, opens the add-location
 * screen, and any other list goes to fillAdapter. fillAdapter filters the list by the show-current
 * preference, refreshes the pager and selects any page chosen on a returning settings screen,
 * whose result arrives through onActivityResult.
 */
package com.welrovik.ultraweather.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.BannerCallbacks;
import com.appodeal.ads.utils.Log;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pritavex.sdk.framework.TutelaSDKFactory;
import com.welrovik.dmp.DMPBuilder;
import com.welrovik.ultralabtools.tasks.events.EventHandler;
import com.welrovik.ultraweather.R;
import com.welrovik.ultraweather.WeatherHelpService;
import com.welrovik.ultraweather.adapters.BackgroundChangeEvaluatorListener;
import com.welrovik.ultraweather.adapters.FixedSpeedScroller;
import com.welrovik.ultraweather.adapters.WeatherPagerAdapter;
import com.welrovik.ultraweather.fragments.WeatherFragment;
import com.welrovik.ultraweather.models.WeatherModel;
import com.welrovik.ultraweather.views.ViewPagerIndicator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.subscriptions.SerialSubscription;
import rx.subscriptions.Subscriptions;

public class WeatherActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @BindView(R.id.activity_weather)
    CoordinatorLayout activityWeather;

    @BindView(R.id.main_flipper)
    ViewSwitcher flipper;
    @BindView(R.id.main_navigation)
    RelativeLayout mainNavigation;
    @BindView(R.id.main_map)
    View map;

    @BindView(R.id.weather_banner_pro)
    View bannerPro;
    @BindView(R.id.main_progress)
    ProgressBar mainProgress;

    @BindView(R.id.weather_view_pager)
    ViewPager weatherViewPager;
    @BindView(R.id.weather_pager_indicator)
    ViewPagerIndicator pagerIndicator;

    @BindView(R.id.weather_swipe_button)
    View swipe;

    @BindViews({R.id.main_map, R.id.main_add, R.id.main_settings})
    List<View> navigationViews;


    /**
     * Page listener built on the pager; its backgroundChanged callback sets the root layout's
     * background, and fillAdapter calls updateBackground on it after each reload.
     */
    private BackgroundChangeEvaluatorListener evaluatorListener;
    /**
     * Holds the subscription of the latest updateWeather round; set() unsubscribes whatever it
     * held before, so at most one round stays live.
     */
    private final SerialSubscription weatherRound = new SerialSubscription();

    private WeatherPagerAdapter weatherPagerAdapter;

    private SharedPreferences preferences;

    // The page chosen by a result, selected once the pager holds the reloaded pages; -1 for none.
    private int chosenItem = -1;

    //region Butter knife actions
    private ButterKnife.Action<View> DISABLE = (view, index) -> view.setEnabled(false);
    /**
     * The pager listener applies these to navigationViews: DISABLE when a drag starts and ENABLED
     * once the bar has faded back in, so the map, add and settings buttons ignore taps while a
     * swipe is in progress.
     */
    private ButterKnife.Action<View> ENABLED = (view, index) -> view.setEnabled(true);
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Binds every @BindView field and @OnClick handler, so it must run before any of those
        // fields is used below.
        ButterKnife.bind(this);

        FirebaseAnalytics.getInstance(this);

        EventHandler.event(EventHandler.Events.EVENT_TRACK_STATS, this, "");

        // Tints both the indeterminate and the determinate drawables white, so the bar is white in
        // either mode.
        mainProgress.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        mainProgress.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);


        weatherPagerAdapter = new WeatherPagerAdapter(getFragmentManager());
        weatherViewPager.setAdapter(weatherPagerAdapter);
        pagerIndicator.setPager(weatherViewPager);
        // Keeps two pages on each side of the current one alive, so neighbouring fragments are not
        // rebuilt on every swipe.
        weatherViewPager.setOffscreenPageLimit(2);
        tryToAddNewScroller();

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.registerOnSharedPreferenceChangeListener(this);


        // Writes an explicit false only when the key is absent, so a saved choice is never
        // overwritten at start.
        if (!preferences.contains(PREFS_SETTINGS_LOCATION_SHOW_CURRENT)) {
            preferences.edit().putBoolean(PREFS_SETTINGS_LOCATION_SHOW_CURRENT, false).apply();
        }

        weatherViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                // IDLE and SETTLING fade the bar back to full opacity and re-enable its buttons
                // when the fade ends; DRAGGING dims it to half opacity and disables the buttons as
                // the dimming starts.
                if (state == ViewPager.SCROLL_STATE_IDLE || state == ViewPager.SCROLL_STATE_SETTLING) {
                    mainNavigation.animate().alpha(1).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            ButterKnife.apply(navigationViews, ENABLED);
                        }
                    }).start();
                } else {
                    mainNavigation.animate().alpha(0.5f).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            ButterKnife.apply(navigationViews, DISABLE);
                        }
                    }).start();
                }
            }
        });

        this.evaluatorListener = new BackgroundChangeEvaluatorListener(weatherViewPager) {
            @Override
            public void backgroundChanged(Drawable background) {
                activityWeather.setBackground(background);
            }


            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

            }
        };

        weatherViewPager.addOnPageChangeListener(evaluatorListener);
        try {
            TutelaSDKFactory.getTheSDK().initializeWithApiKey("YOUR_TUTELA_API_KEY", getApplication());
        } catch (Throwable th) {

        }

        // This branch sets up ads and the upgrade banner, hides the map button and configures the
        // data SDKs with the free identifiers; the else branch shows the map button instead and
        // hides the upgrade banner.
        if ("free".equals("free")) {
            map.setVisibility(View.GONE);
            new DMPBuilder.Builder(this)
                    .initializeOneAudience("YOUR_ONEAUDIENCE_FREE_APP_ID")
                    .initializeAreaMetrics("YOUR_AREAMETRICS_PUBLISHER_ID", "YOUR_AREAMETRICS_FREE_API_KEY")
                    .build();
            Appodeal.disableNetwork(this, "revmob");
            Appodeal.disableNetwork(this, "cheetah");

            String appKey = "YOUR_APPODEAL_APP_KEY";
            Appodeal.disableLocationPermissionCheck();

            Appodeal.setLogLevel(Log.LogLevel.verbose);
            Appodeal.initialize(this, appKey, Appodeal.BANNER_VIEW);
            Appodeal.setBannerViewId(R.id.weather_banner_frame);
            // The banner is shown 7000 ms after creation rather than at once; the posted lambda
            // holds this activity until it runs.
            new Handler(Looper.getMainLooper()).postDelayed(() -> Appodeal.show(this, Appodeal.BANNER_VIEW), 7000);
            Appodeal.setBannerCallbacks(new BannerCallbacks() {
                @Override
                public void onBannerLoaded(int height, boolean precache) {
                    // Once an ad banner loads, the upgrade banner shrinks to zero over 250 ms, and
                    // hideBanner then removes it from the layout.
                    bannerPro.animate().scaleX(0).scaleY(0).setDuration(250).withEndAction(WeatherActivity.this::hideBanner).setInterpolator(new FastOutLinearInInterpolator()).start();
                }

                @Override
                public void onBannerFailedToLoad() {

                }

                @Override
                public void onBannerShown() {

                }

                @Override
                public void onBannerClicked() {

                }
            });
        } else {

            bannerPro.setVisibility(View.GONE);
            map.setVisibility(View.VISIBLE);

            new DMPBuilder.Builder(this)
                    .initializeOneAudience("YOUR_ONEAUDIENCE_PRO_APP_ID")
                    .initializeAreaMetrics("YOUR_AREAMETRICS_PUBLISHER_ID", "YOUR_AREAMETRICS_PRO_API_KEY")
                    .build();
        }


        // On this path the show-current setting is reset to the result of hasGpsConnection, and
        // then the stored weather list is loaded once.
        if (isFromStore) {
            preferences.edit()
                    .putBoolean(PREFS_SETTINGS_LOCATION_SHOW_CURRENT, hasGpsConnection())
                    .apply();
            requestService(((client) -> {
                final WeatherHelpService service = ((WeatherHelpService) client);

                // The flipper shows its first child on subscribe and its second once a list,
                // completion or error arrives.
                service.getWeathersObservable().doOnSubscribe(() -> flipper.setDisplayedChild(0)).doOnNext(weatherModels -> flipper.setDisplayedChild(1)).doOnCompleted(() -> flipper.setDisplayedChild(1)).doOnError(throwable -> flipper.setDisplayedChild(1)).subscribe((weatherModels) -> {
                    // Example: a list holding only the primary location while show-current is
                    // false leaves nothing to page, so the add-location screen opens instead;
                    // updateWeather and getWeather use the same test.
                    if (weatherModels.isEmpty() || (weatherModels.size() == 1 && weatherModels.get(0).isPrimaryLocation() && !showPrimaryLocation())) {
                        addLocation();
                    } else {


                        fillAdapter(weatherModels);

                        // Stored pages are shown first; a refresh runs only when there is a
                        // connection, and otherwise a snackbar offers the system settings screen.
                        if (!hasInternetConnection()) {
                            Snackbar.make(activityWeather, getResources().getString(R.string.no_internet_connection), Snackbar.LENGTH_LONG)
                                    .setAction("Settings", (v) -> startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), 0)).show();
                        } else {
                            updateWeather();
                        }
                    }
                }, throwable -> showMessageWithAction("Error updating weather, repeat?", "Repeat", v -> updateWeather()));
            }));
        }
    }

    private void hideBanner() {
        bannerPro.setVisibility(View.GONE);
    }

    @Override
    protected int getFragmentContainer() {
        return 0;
    }

    @Override
    protected int getActivityId() {
        return R.layout.activity_weather;
    }

    @Override
    protected void onInternetConnectionChanged(boolean connection) {

    }

    /**
     * Loads the stored weather list and then the refreshed one, starting 100 ms after the call.
     * Both lists pass through fillAdapter in turn, so the pager shows stored data first and then
     * the updated values.
     */
    private void updateWeather() {
        // Once a newer round is asked for, an older round's late list no longer reaches fillAdapter.
        weatherRound.set(Subscriptions.empty());
        Runnable runnable = () -> {

            requestService(((client) -> {
                final WeatherHelpService service = ((WeatherHelpService) client);

                // concat subscribes to the update only after the stored list completes. doOnNext
                // is attached to the update alone, so the first flipper child stays up through the
                // stored emission and switches when fresh data arrives or the chain ends.
                weatherRound.set(Observable.concat(service.getWeathersObservable(), service.updateWeatherObservable()
                        .doOnNext(weatherModels -> flipper.setDisplayedChild(1)))
                        .doOnSubscribe(() -> flipper.setDisplayedChild(0))
                        .doOnCompleted(() -> flipper.setDisplayedChild(1))
                        .doOnError(throwable -> {
                            flipper.setDisplayedChild(1);
                            // An error from either source shows a retry message that restarts a
                            // full updateWeather round.
                            showMessageWithAction("Error updating weather, repeat?", "Repeat", v -> updateWeather());
                            throwable.printStackTrace();
                        }).subscribe((weatherModels) -> {
                    if (weatherModels.isEmpty() || (weatherModels.size() == 1 && weatherModels.get(0).isPrimaryLocation() && !showPrimaryLocation())) {
                        addLocation();
                    } else {
                        fillAdapter(weatherModels);
                    }
                }, throwable -> {
                    // The retry message is already shown by doOnError above.
                }));
            }));
        };
        new Handler(Looper.getMainLooper()).postDelayed(runnable, 100);
    }

    /**
     * Reloads only the stored weather list, with no network update, 100 ms after the call; its
     * subscription is not held in weatherRound.
     */
    private void getWeather() {
        Runnable runnable = () -> {
            requestService(((client) -> {
                final WeatherHelpService service = ((WeatherHelpService) client);

                service.getWeathersObservable().doOnSubscribe(() -> flipper.setDisplayedChild(0)).doOnCompleted(() -> flipper.setDisplayedChild(1)).doOnError(throwable -> flipper.setDisplayedChild(1)).subscribe((weatherModels -> {
                    if (weatherModels.isEmpty() || (weatherModels.size() == 1 && weatherModels.get(0).isPrimaryLocation() && !showPrimaryLocation())) {
                        addLocation();
                    } else {
                        fillAdapter(weatherModels);
                    }
                }), throwable -> showMessageWithAction("Error updating weather, repeat?", "Repeat", v -> getWeather()));
            }));
        };
        new Handler(Looper.getMainLooper()).postDelayed(runnable, 100);
    }

    /**
     * Returns false when the setting is absent, matching the default written in onCreate.
     */
    private boolean showPrimaryLocation() {
        return preferences.getBoolean(PREFS_SETTINGS_LOCATION_SHOW_CURRENT, false);
    }


    // Swaps the pager's private scroller for one with a fixed scroll speed.
    private void tryToAddNewScroller() {
        try {
            Field scrollerField;
            scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            FixedSpeedScroller scroller = new FixedSpeedScroller(this);
            // If anything here throws, for example when the field does not exist, the pager keeps
            // its default scroller.
            scrollerField.set(weatherViewPager, scroller);
        } catch (Throwable th) {

        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the indicator's drawable changes here; the pages are filtered again on the next
        // fillAdapter call.
        if (key.equals(PREFS_SETTINGS_LOCATION_SHOW_CURRENT)) {
            pagerIndicator.setUsePrimaryDrawable(showPrimaryLocation());
        }
    }

    /**
     * Drops primary-location models unless show-current is on, then updates the indicator, swipe
     * hint, adapter, chosen page and background, in that order.
     */
    private void fillAdapter(List<WeatherModel> weatherModels) {
        List<WeatherModel> newList = new ArrayList<>();
        for (int i = 0; i < weatherModels.size(); i++) {
            WeatherModel weatherModel = weatherModels.get(i);
            // Example: [primary, A, B] with show-current off gives [A, B]; with it on, all three
            // stay and the primary page comes first.
            if (!weatherModel.isPrimaryLocation() || showPrimaryLocation()) {
                newList.add(weatherModel);
            }
        }

        // The indicator uses its primary drawable only when show-current is on and the first kept
        // page is the primary location; an empty list clears it.
        if (!newList.isEmpty() && showPrimaryLocation()) {
            pagerIndicator.setUsePrimaryDrawable(newList.get(0).isPrimaryLocation());
        } else {
            pagerIndicator.setUsePrimaryDrawable(false);
        }

        // The swipe hint appears only on the first fill, when the adapter was empty and now gets
        // pages; later reloads leave its visibility unchanged.
        if (weatherPagerAdapter.getCount() == 0 && !newList.isEmpty() && ("free".equals("free"))) {
            swipe.setVisibility(View.VISIBLE);
        }

        // The adapter must hold the new pages before setCurrentItem, or a chosen index beyond the
        // old page count would have no page; chosenItem is then reset so later reloads keep the
        // page the user is on.
        weatherPagerAdapter.update(newList);
        if (-1 != chosenItem) {
            weatherViewPager.setCurrentItem(chosenItem, false);
            chosenItem = -1;
        }
        // Recomputed last, so the background matches the final page set and position.
        evaluatorListener.updateBackground();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result other than OK from either screen reloads the stored list; an OK result acts
        // only for REQUEST_CODE_SETTINGS with data attached.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_SETTINGS: {
                    if (data != null) {
                        // The settings screen can ask this screen to close instead of reloading.
                        if (data.hasExtra(EXTRA_FORCE_FINISH)) {
                            finish();
                        } else {
                            // -1 means no page was chosen, so the current page is kept. The
                            // page is selected by fillAdapter, once the reload has built it.
                            chosenItem = data.getIntExtra(EXTRA_CURRENT_ITEM, -1);
                            // EXTRA_UPDATE_WEATHER requests a network refresh; without it only the
                            // stored data is reloaded.
                            if (data.getBooleanExtra(EXTRA_UPDATE_WEATHER, false)) {
                                updateWeather();
                            } else {
                                getWeather();
                            }
                        }
                    }
                }
                break;
            }
        } else {
            getWeather();
        }
    }

    @Override
    public void showMessage(String message) {
        Snackbar.make(activityWeather, message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void showMessageWithAction(String message, String actionButtonText, View.OnClickListener buttonListener) {
        // Long snackbar whose action runs buttonListener, which the load paths use to retry.
        final Snackbar snackbar = Snackbar.make(activityWeather, message, Snackbar.LENGTH_LONG);
        snackbar.setAction(actionButtonText, buttonListener);
        snackbar.show();
    }

    /**
     * Add-location and settings both use REQUEST_CODE_SETTINGS, so their results share the reload
     * handling in onActivityResult.
     */
    @OnClick(R.id.main_add)
    public void addLocation() {
        startActivityForResult(new Intent(this, SettingsAddLocationActivity.class), REQUEST_CODE_SETTINGS);
    }

    @OnClick(R.id.main_settings)
    public void openSettings() {
        startActivityForResult(new Intent(this, SettingsActivity.class), REQUEST_CODE_SETTINGS);
    }

    @OnClick(R.id.main_map)
    public void openMap() {
        // Passes the model of the visible page, not its index, to the map screen under
        // EXTRA_CURRENT_ITEM.
        int position = weatherViewPager.getCurrentItem();
        WeatherModel model = weatherPagerAdapter.getModel(position);

        Intent intent = new Intent(this, MapActivity.class);
        intent.putExtra(EXTRA_CURRENT_ITEM, model);

        startActivity(intent);
    }

    @OnClick(R.id.main_expand)
    public void expandFragment() {
        final int position = weatherViewPager.getCurrentItem();
        WeatherFragment fragment = weatherPagerAdapter.get(position);
        // The adapter may have no fragment at this position, in which case nothing expands.
        if (fragment != null) {
            fragment.expand();
        }
    }


    @OnClick(R.id.main_banner_pro)
    public void getPro() {
        String targetPackage = "com.welrovik.ultraweatherpro";
        String referrer = "utm_source%3Dpass%2520from%2520free%2520app";

        // The referrer is appended to the store id as a query parameter and is already
        // percent-encoded.
        String ref_url = targetPackage + "&referrer=" + referrer;
        // Each fallback runs only if starting the previous intent throws, for example when no app
        // handles that URI scheme; the last one opens the web store page, and a failure there is
        // ignored.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ref_url)));
        } catch (Throwable ex) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + targetPackage)));
            } catch (Throwable ex2) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + ref_url)));
                } catch (Throwable ex3) {
                }
            }
        }
    }

    public void hideSwipeButton() {
        // Runs only while the hint is visible and no view Animation has started on it; the shrink
        // then sets it to GONE, so later calls do nothing.
        if (swipe.getVisibility() == View.VISIBLE && (swipe.getAnimation() == null || !swipe.getAnimation().hasStarted())) {
            swipe.animate().scaleX(0).scaleY(0).setDuration(100).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    swipe.setVisibility(View.GONE);
                }
            }).start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
