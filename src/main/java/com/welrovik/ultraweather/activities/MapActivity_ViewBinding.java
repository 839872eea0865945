/*
 * Looks up each view of the map screen inside the given source view and stores it in the matching
 * field of the target activity, failing at once if a required view is missing or has the wrong
 * type. Three of those views also get click listeners that forward taps to the activity's
 * openDisplaySettings, closeDisplaySettings and done methods. Those three views are also kept in
 * private fields so that unbind can detach their listeners. The constructor is meant for the UI
 * thread, and unbind clears every field and listener and may succeed only once.
 */
package com.welrovik.ultraweather.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.CardView;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welrovik.ultraweather.R;

/**
 * The type parameter lets one binding serve MapActivity or any subclass, and target stays strongly
 * referenced until unbind runs.
 */
public class MapActivity_ViewBinding<T extends MapActivity> implements Unbinder {
  protected T target;

  /**
   * Held only so unbind can remove the settings icon's click listener; the next two fields do the
   * same for the overlay and the done button.
   */
  private View view2131755235;

  private View view2131755236;

  private View view2131755230;

  @UiThread
  public MapActivity_ViewBinding(final T target, View source) {
    this.target = target;

    // Reused for the three clickable views, which are fetched untyped first because the same view
    // serves both as a typed field and as a listener host.
    View view;
    target.activityMap = Utils.findRequiredViewAsType(source, R.id.activity_map, "field 'activityMap'", CoordinatorLayout.class);
    target.mapWebView = Utils.findRequiredViewAsType(source, R.id.map_web_view, "field 'mapWebView'", WebView.class);
    target.mapDateHost = Utils.findRequiredViewAsType(source, R.id.map_date_host, "field 'mapDateHost'", CardView.class);
    // The message names both the field and the method, so a missing view reports every binding
    // that depends on it.
    view = Utils.findRequiredView(source, R.id.map_display_settings, "field 'mapDisplaySettings' and method 'openDisplaySettings'");
    target.mapDisplaySettings = Utils.castView(view, R.id.map_display_settings, "field 'mapDisplaySettings'", AppCompatImageView.class);
    view2131755235 = view;
    // Butter Knife's debouncing listener drops rapid repeat taps, so a double tap does not open
    // the settings twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openDisplaySettings();
      }
    });
    target.mapTitle = Utils.findRequiredViewAsType(source, R.id.map_title, "field 'mapTitle'", TextView.class);
    target.mapSeekBar = Utils.findRequiredViewAsType(source, R.id.map_seek_bar, "field 'mapSeekBar'", AppCompatSeekBar.class);
    target.mapDayName = Utils.findRequiredViewAsType(source, R.id.map_day_name, "field 'mapDayName'", TextView.class);
    // A tap anywhere on the overlay closes the settings panel.
    view = Utils.findRequiredView(source, R.id.map_overlay, "field 'mapOverlay' and method 'closeDisplaySettings'");
    target.mapOverlay = Utils.castView(view, R.id.map_overlay, "field 'mapOverlay'", FrameLayout.class);
    view2131755236 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.closeDisplaySettings();
      }
    });
    target.mapDisplaySettingsHost = Utils.findRequiredViewAsType(source, R.id.map_display_settings_host, "field 'mapDisplaySettingsHost'", CardView.class);
    target.mapGroupDisplay = Utils.findRequiredViewAsType(source, R.id.map_group_display, "field 'mapGroupDisplay'", RadioGroup.class);
    target.mapClouds = Utils.findRequiredViewAsType(source, R.id.map_clouds, "field 'mapClouds'", AppCompatRadioButton.class);
    target.mapPrecipitation = Utils.findRequiredViewAsType(source, R.id.map_precipitation, "field 'mapPrecipitation'", AppCompatRadioButton.class);
    target.mapPressure = Utils.findRequiredViewAsType(source, R.id.map_pressure, "field 'mapPressure'", AppCompatRadioButton.class);
    target.mapNavigation = Utils.findRequiredViewAsType(source, R.id.map_navigation, "field 'mapNavigation'", LinearLayout.class);
    target.settingsEditLocAdd = Utils.findRequiredViewAsType(source, R.id.settings_edit_loc_add, "field 'settingsEditLocAdd'", AppCompatImageView.class);
    // Same pattern as the settings icon: a typed field plus a listener that calls done on the
    // activity.
    view = Utils.findRequiredView(source, R.id.map_done, "field 'mapDone' and method 'done'");
    target.mapDone = Utils.castView(view, R.id.map_done, "field 'mapDone'", AppCompatImageView.class);
    view2131755230 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.done();
      }
    });
    target.mapProgress = Utils.findRequiredViewAsType(source, R.id.map_progress, "field 'mapProgress'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Because target is nulled at the end of unbind, a second call reaches this check and throws
    // instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.activityMap = null;
    target.mapWebView = null;
    target.mapDateHost = null;
    target.mapDisplaySettings = null;
    target.mapTitle = null;
    target.mapSeekBar = null;
    target.mapDayName = null;
    target.mapOverlay = null;
    target.mapDisplaySettingsHost = null;
    target.mapGroupDisplay = null;
    target.mapClouds = null;
    target.mapPrecipitation = null;
    target.mapPressure = null;
    target.mapNavigation = null;
    target.settingsEditLocAdd = null;
    target.mapDone = null;
    target.mapProgress = null;

    // Each anonymous listener captures target, so removing it stops the views from keeping the
    // activity reachable.
    view2131755235.setOnClickListener(null);
    view2131755235 = null;
    view2131755236.setOnClickListener(null);
    view2131755236 = null;
    view2131755230.setOnClickListener(null);
    view2131755230 = null;

    // Nulling target last is what marks this binding as cleared for the check above.
    this.target = null;
  }
}
