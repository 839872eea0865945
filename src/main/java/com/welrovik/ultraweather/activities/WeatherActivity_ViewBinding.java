/*
 * Connects a WeatherActivity to the views of its layout and later disconnects it. The constructor
 * looks up each view by id under source and stores it in a field of the target. For the map,
 * swipe, pro-banner, add and settings views it also installs a click listener that calls the
 * matching method on the target. Those five clicked views are kept in this object's private
 * fields, because unbind needs them to remove the listeners. unbind clears every field it set on
 * the target, detaches the listeners and drops the target, so a second call throws
 * IllegalStateException.
 */
package com.welrovik.ultraweather.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welrovik.ultraweather.R;
import com.welrovik.ultraweather.views.ViewPagerIndicator;

public class WeatherActivity_ViewBinding<T extends WeatherActivity> implements Unbinder {
  protected T target;

  /**
   * Each of these five fields is set once in the constructor and cleared in unbind, and holds a
   * view whose click listener points back into the target.
   */
  private View view2131624056;

  private View view2131624241;

  private View view2131624232;

  private View view2131624234;

  private View view2131624236;

  /**
   * Must run on the UI thread. A required lookup fails with an error if the id is not found under
   * source, or, for the typed lookups, if the view is of another class; the quoted text names the
   * field or method in that error.
   */
  @UiThread
  public WeatherActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.activityWeather = Utils.findRequiredViewAsType(source, R.id.activity_weather, "field 'activityWeather'", CoordinatorLayout.class);
    target.weatherViewPager = Utils.findRequiredViewAsType(source, R.id.weather_view_pager, "field 'weatherViewPager'", ViewPager.class);
    target.mainNavigation = Utils.findRequiredViewAsType(source, R.id.main_navigation, "field 'mainNavigation'", RelativeLayout.class);
    target.flipper = Utils.findRequiredViewAsType(source, R.id.main_flipper, "field 'flipper'", ViewSwitcher.class);
    target.pagerIndicator = Utils.findRequiredViewAsType(source, R.id.weather_pager_indicator, "field 'pagerIndicator'", ViewPagerIndicator.class);
    view = Utils.findRequiredView(source, R.id.main_map, "field 'map' and method 'openMap'");
    target.map = view;
    view2131624241 = view;
    // The debouncing listener filters out repeated clicks that arrive in quick succession before
    // openMap is called on the target.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openMap();
      }
    });
    view = Utils.findRequiredView(source, R.id.weather_swipe_button, "field 'swipe' and method 'expandFragment'");
    target.swipe = view;
    view2131624056 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.expandFragment();
      }
    });
    target.mainProgress = Utils.findRequiredViewAsType(source, R.id.main_progress, "field 'mainProgress'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.weather_banner_pro, "field 'bannerPro' and method 'getPro'");
    target.bannerPro = view;
    view2131624232 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.getPro();
      }
    });
    // Add and settings get a listener but no field of their own on the target; the target reaches
    // these views only through navigationViews below.
    view = Utils.findRequiredView(source, R.id.main_add, "method 'addLocation'");
    view2131624234 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.addLocation();
      }
    });
    view = Utils.findRequiredView(source, R.id.main_settings, "method 'openSettings'");
    view2131624236 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openSettings();
      }
    });
    // The same three ids are looked up again, so the list holds the map, add and settings views in
    // that order: the same instances that carry the click listeners.
    target.navigationViews = Utils.listOf(
        Utils.findRequiredView(source, R.id.main_map, "field 'navigationViews'"), 
        Utils.findRequiredView(source, R.id.main_add, "field 'navigationViews'"), 
        Utils.findRequiredView(source, R.id.main_settings, "field 'navigationViews'"));
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Guards against a second unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.activityWeather = null;
    target.weatherViewPager = null;
    target.mainNavigation = null;
    target.flipper = null;
    target.pagerIndicator = null;
    target.map = null;
    target.swipe = null;
    target.mainProgress = null;
    target.bannerPro = null;
    target.navigationViews = null;

    // Listeners are removed before the references are dropped, so a view that outlives this
    // binding no longer calls into the activity.
    view2131624241.setOnClickListener(null);
    view2131624241 = null;
    view2131624056.setOnClickListener(null);
    view2131624056 = null;
    view2131624232.setOnClickListener(null);
    view2131624232 = null;
    view2131624234.setOnClickListener(null);
    view2131624234 = null;
    view2131624236.setOnClickListener(null);
    view2131624236 = null;

    // A null target marks the bindings as cleared for the check at the top.
    this.target = null;
  }
}
