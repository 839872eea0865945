/*
 * Shows a weather map drawn by a local HTML page in a WebView and drives it from Java by running
 * the page's JavaScript functions navigateToCoords, setOverlay, setDate and invalidate. The
 * location comes from a WeatherModel extra and is applied once the page finishes loading, along
 * with the clouds overlay and the current time. A radio group switches the overlay, and a seek bar
 * picks an hour as an offset from the current device hour, for which a timestamp is sent to the
 * page. Settings and done buttons swap the date card and display-settings card with chained slide
 * animations behind a fading overlay.
 */
package com.welrovik.ultraweather.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup.MarginLayoutParams;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.welrovik.ultraweather.R;
import com.welrovik.ultraweather.models.WeatherModel;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MapActivity extends BaseActivity {

    /**
     * Views are bound by ButterKnife.bind in onCreate, so none of these fields may be used before
     * that call.
     */
    @BindView(R.id.activity_map) CoordinatorLayout activityMap;
    @BindView(R.id.map_done) AppCompatImageView mapDone;
    @BindView(R.id.map_overlay) FrameLayout mapOverlay;
    @BindView(R.id.map_progress) ProgressBar mapProgress;
    @BindView(R.id.map_day_name) TextView mapDayName;
    @BindView(R.id.map_seek_bar) AppCompatSeekBar mapSeekBar;
    @BindView(R.id.map_date_host) CardView mapDateHost;
    @BindView(R.id.map_precipitation) AppCompatRadioButton mapPrecipitation;
    @BindView(R.id.map_clouds) AppCompatRadioButton mapClouds;
    @BindView(R.id.map_pressure) AppCompatRadioButton mapPressure;
    @BindView(R.id.map_group_display) RadioGroup mapGroupDisplay;
    @BindView(R.id.map_navigation) LinearLayout mapNavigation;
    @BindView(R.id.map_display_settings) AppCompatImageView mapDisplaySettings;
    @BindView(R.id.settings_edit_loc_add) AppCompatImageView settingsEditLocAdd;
    @BindView(R.id.map_display_settings_host) CardView mapDisplaySettingsHost;
    @BindView(R.id.map_title) TextView mapTitle;
    @BindView(R.id.map_web_view) WebView mapWebView;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);

        // Tints both the indeterminate and the determinate drawables with the accent color, so the
        // bar looks the same in either mode.
        mapProgress.getIndeterminateDrawable()
                .setColorFilter(ContextCompat.getColor(this, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
        mapProgress.getProgressDrawable()
                .setColorFilter(ContextCompat.getColor(this, R.color.colorAccent), PorterDuff.Mode.SRC_IN);

        // May be null when the extra is absent; the page then loads but is never moved to a
        // location.
        WeatherModel currentModel = getIntent().getParcelableExtra(EXTRA_CURRENT_ITEM);

        loadWebView(currentModel);

        // Checking clouds before the listener is attached keeps this initial choice from sending
        // setOverlay before the page exists; the page gets the clouds overlay in onPageFinished
        // instead.
        mapGroupDisplay.check(R.id.map_clouds);
        mapGroupDisplay.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            switch (checkedId) {
                case R.id.map_clouds:
                    // evaluateJavascript exists only from KitKat (API 19); older versions run the
                    // same script as a javascript: URL. The same split recurs for every call into
                    // the page.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        mapWebView.evaluateJavascript("setOverlay(\"clouds\")", null);
                    } else {
                        mapWebView.loadUrl("javascript:setOverlay(\"clouds\")");
                    }
                    mapTitle.setText(R.string.map_clouds);
                    break;
                case R.id.map_precipitation:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        mapWebView.evaluateJavascript("setOverlay(\"rain\")", null);
                    } else {
                        mapWebView.loadUrl("javascript:setOverlay(\"rain\")");
                    }
                    mapTitle.setText(R.string.map_precipitation);
                    break;
                case R.id.map_pressure:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        mapWebView.evaluateJavascript("setOverlay(\"pressure\")", null);
                    } else {
                        mapWebView.loadUrl("javascript:setOverlay(\"pressure\")");
                    }
                    mapTitle.setText(R.string.map_pressure);
                    break;
            }
        });

        // The seek bar starts at the current hour, which is an offset of zero; the animated
        // setProgress overload needs API 24. No listener is set yet, so this does not reach the
        // page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mapSeekBar.setProgress(getCurrentDeviceHour(), true);
        } else {
            mapSeekBar.setProgress(getCurrentDeviceHour());
        }
        mapDayName.setText(getDayName(mapSeekBar.getProgress()));

        mapSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Each move updates the label and sends the page a timestamp shifted by whole hours
            // from now, then asks it to redraw.
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mapDayName.setText(getDayName(progress));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Example: at 14:37 with progress 17 the offset is 3 hours, so now plus
                    // 10,800,000 ms is sent, which is 17:37 today.
                    mapWebView.evaluateJavascript("setDate("+ (System.currentTimeMillis() + (progress - getCurrentDeviceHour()) * 3600000) + ")", null);
                } else {
                    mapWebView.loadUrl("javascript:setDate("+ (System.currentTimeMillis() + (progress - getCurrentDeviceHour()) * 3600000) + ")");
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    mapWebView.evaluateJavascript("invalidate()", null);
                } else {
                    mapWebView.loadUrl("javascript:invalidate()");
                }
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Formats the moment a seek bar position stands for by shifting now by (progress minus current
     * hour) hours, so the minutes always match the present minute. Example: at 14:37, progress 30
     * is 16 hours ahead and prints with weekday and date at 06:37 tomorrow, while progress 20
     * prints just 20:37. Both formats use the default locale and time zone.
     */
    final String getDayName(int progress) {
        int hoursLeftToday = 23 - getCurrentDeviceHour();
        SimpleDateFormat sdf =
                new SimpleDateFormat("EEEE, MMM dd HH:mm");
        // positions within the current day show only the time
        if (progress <= 23) {
            sdf = new SimpleDateFormat("HH:mm");
        }
        Date resultdate = new Date(System.currentTimeMillis() + 3600000 * (progress - getCurrentDeviceHour()));
        return sdf.format(resultdate);
    }

    private void loadWebView(WeatherModel currentModel) {
        // Page callbacks: load errors show a Snackbar, page start and finish show and hide the
        // progress bar, and navigation away from the asset page is blocked.
        mapWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                showMessage("Error loading map");
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                showMessage("Error loading map");
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            // Returning true tells the WebView not to load any link the page tries to open, so it
            // stays on the map asset.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }

            // The page's functions exist only once it has loaded, so the initial location, clouds
            // overlay and current time are sent here, in that order.
            @Override public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                if (currentModel != null){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        view.evaluateJavascript("navigateToCoords("+ currentModel.getRequestLat() + ", " + currentModel.getRequestLng() + ")", null);
                        view.evaluateJavascript("setOverlay(\"clouds\")", null);
                        view.evaluateJavascript("setDate("+ System.currentTimeMillis() + ")", null);
                    } else {
                        view.loadUrl("javascript:navigateToCoords("+ currentModel.getRequestLat() + ", " + currentModel.getRequestLng() + ")");
                        view.loadUrl("javascript:setOverlay(\"clouds\")");
                        view.loadUrl("javascript:setDate("+ System.currentTimeMillis() + ")");
                    }
                }
                // Hidden whether or not a model was given, so the spinner does not stay up after
                // the load.
                mapProgress.setVisibility(View.GONE);

            }

            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                mapProgress.setVisibility(View.VISIBLE);
            }
        });
        // JavaScript must be on for any of the script calls into the page to run.
        mapWebView.getSettings().setJavaScriptEnabled(true);
        mapWebView.loadUrl("file:///android_asset/maps/map.html");
        // Every touch event, including moves, asks the page to redraw; returning false leaves the
        // event to the WebView so its normal touch handling still runs.
        mapWebView.setOnTouchListener((view, motionEvent) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mapWebView.evaluateJavascript("invalidate();", null);
            } else {
                mapWebView.loadUrl("javascript:invalidate()");
            }

            return false;
        });
    }

    /**
     * Connectivity changes are ignored on this screen.
     */
    @Override protected void onInternetConnectionChanged(boolean hasConnection) {
    }

    /**
     * Returns 0, so no fragment container id is given.
     */
    @Override protected int getFragmentContainer() {
        return 0;
    }

    @Override protected int getActivityId() {
        return R.layout.activity_map;
    }

    /**
     * Snackbars are anchored to the CoordinatorLayout root.
     */
    @Override public void showMessage(final String message) {
        Snackbar.make(activityMap, message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Shows only the message, in the same long Snackbar as showMessage.
     */
    @Override public void showMessageWithAction(String message, String action,
            View.OnClickListener clickListener) {
        Snackbar.make(activityMap, message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Fades the overlay in over 300 ms while the date card slides down out of view; only when that
     * slide ends does the settings card slide up into place. The overlay is made visible as the
     * fade starts so the fade can be seen.
     */
    @OnClick(R.id.map_display_settings)
    public void openDisplaySettings() {
        mapOverlay.animate()
                .alpha(1.0f)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        mapOverlay.setVisibility(View.VISIBLE);
                    }
                })
                .start();
        // Slide distance is the card's measured height plus its top and bottom margins, e.g. 120
        // px with 16 px margins moves it 152 px.
        PropertyValuesHolder valuesHolder =
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0.0f,
                        (mapDateHost.getMeasuredHeight() + ((MarginLayoutParams) mapDateHost
                                .getLayoutParams()).bottomMargin) + ((MarginLayoutParams) mapDateHost
                                .getLayoutParams()).topMargin);
        ObjectAnimator animator =
                ObjectAnimator.ofPropertyValuesHolder(mapDateHost, valuesHolder);
        animator.setDuration(200);
        animator.setInterpolator(new FastOutSlowInInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }

            @Override public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Once hidden, the card's translation is reset to 0 so it sits at its rest
                // position when closeDisplaySettings slides it back.
                mapDateHost.setVisibility(View.GONE);
                mapDateHost.setTranslationY(0);
                // The settings card starts displaced by its own height and margins and eases up to
                // 0; it becomes visible only as this animation starts.
                PropertyValuesHolder valuesHolder =
                        PropertyValuesHolder.ofFloat(View.TRANSLATION_Y,
                                ((mapDisplaySettingsHost.getMeasuredHeight()
                                        + ((MarginLayoutParams) mapDisplaySettingsHost
                                        .getLayoutParams()).bottomMargin)
                                        + ((MarginLayoutParams) mapDisplaySettingsHost
                                        .getLayoutParams()).topMargin), 0f);
                ObjectAnimator animator =
                        ObjectAnimator.ofPropertyValuesHolder(mapDisplaySettingsHost, valuesHolder);
                animator.setDuration(200);
                animator.setInterpolator(new LinearOutSlowInInterpolator());
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        mapDisplaySettingsHost.setVisibility(View.VISIBLE);
                    }
                });
                animator.start();
            }
        });
        animator.start();
    }

    /**
     * Reverses openDisplaySettings: fades the overlay out and slides the settings card down, then
     * slides the date card back up. Calling it while the settings card is not visible does
     * nothing.
     */
    @OnClick(R.id.settings_edit_loc_add)
    public void closeDisplaySettings() {
        if (mapDisplaySettingsHost.getVisibility() == View.VISIBLE) {
            mapOverlay.animate()
                    .alpha(0.0f)
                    .setDuration(300)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // Set GONE only after the fade ends, otherwise the fade-out would not
                            // be seen.
                            mapOverlay.setVisibility(View.GONE);
                        }
                    })
                    .start();
            PropertyValuesHolder valuesHolder =
                    PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0.0f,
                            (mapDisplaySettingsHost.getMeasuredHeight() + ((MarginLayoutParams) mapDisplaySettingsHost
                                    .getLayoutParams()).bottomMargin) + ((MarginLayoutParams) mapDisplaySettingsHost
                                    .getLayoutParams()).topMargin);
            ObjectAnimator animator =
                    ObjectAnimator.ofPropertyValuesHolder(mapDisplaySettingsHost, valuesHolder);
            animator.setDuration(200);
            animator.setInterpolator(new FastOutSlowInInterpolator());
            animator.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                }

                @Override public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Hidden and reset to zero translation so the next openDisplaySettings slides
                    // it from its rest position.
                    mapDisplaySettingsHost.setVisibility(View.GONE);
                    mapDisplaySettingsHost.setTranslationY(0);
                    PropertyValuesHolder valuesHolder =
                            PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, ((mapDateHost.getMeasuredHeight()
                                    + ((MarginLayoutParams) mapDateHost.getLayoutParams()).bottomMargin)
                                    + ((MarginLayoutParams) mapDateHost.getLayoutParams()).topMargin), 0f);
                    ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(mapDateHost, valuesHolder);
                    animator.setDuration(200);
                    animator.setInterpolator(new LinearOutSlowInInterpolator());
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            mapDateHost.setVisibility(View.VISIBLE);
                        }
                    });
                    animator.start();
                }
            });
            animator.start();
        }
    }

    /**
     * Acts as a back step: the first tap closes the display settings if they are open, otherwise
     * the activity finishes.
     */
    @OnClick(R.id.map_done)
    public void done() {
        if (mapDisplaySettingsHost.getVisibility() == View.VISIBLE) {
            closeDisplaySettings();
        } else {
            finish();
        }
    }


    /**
     * Reads the hour 0 to 23 from the device clock in the default time zone by formatting with HH
     * and parsing the result. It is read anew on each call, so two calls can differ across an hour
     * boundary.
     */
    public int getCurrentDeviceHour() {
        SimpleDateFormat sdf =
                new SimpleDateFormat("HH");
        Date resultdate = new Date(System.currentTimeMillis());
        return Integer.parseInt(sdf.format(resultdate));
    }

    @Override protected void onDestroy() {
        super.onDestroy();

        // Stops and releases the WebView; destroy comes last because the WebView must not be used
        // after it, clearCache(true) also removes disk-cached files, and any Throwable is
        // swallowed so teardown never fails.
        if (mapWebView != null) {
            try {
                mapWebView.stopLoading();
                mapWebView.freeMemory();
                mapWebView.clearCache(true);
                mapWebView.clearFormData();
                mapWebView.destroy();
            } catch (Throwable ignore) {

            }

        }
    }
}
