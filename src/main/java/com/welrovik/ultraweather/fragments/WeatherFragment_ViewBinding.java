/*
 * Connects a WeatherFragment's view fields to the views of its inflated layout through Butter
 * Knife. The constructor looks up each id under the source view and assigns it to the matching
 * field of the target, and unbind clears the same fields. Binding must happen after the layout is
 * inflated. unbind works once per binding and throws on a second call.
 */
package com.welrovik.ultraweather.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welrovik.ultraweather.R;
import com.welrovik.ultraweather.views.CustomCollapsingToolbarLayout;
import com.welrovik.ultraweather.views.WidgetView;

import me.grantland.widget.AutofitTextView;

/**
 * Binds the views of a WeatherFragment's page layout. Each lookup throws if the id is missing or
 * the view is not of the stated type.
 */
public class WeatherFragment_ViewBinding<T extends WeatherFragment> implements Unbinder {
  /**
   * Non-null from construction until unbind. unbind uses null as the sign that the bindings are
   * already cleared.
   */
  protected T target;

  /**
   * Annotated to run on the UI thread. A lookup that finds no view, or a view of another type,
   * throws before later fields are assigned, so the target can be left partly bound.
   */
  @UiThread
  public WeatherFragment_ViewBinding(T target, View source) {
    this.target = target;

    // The third argument only names the field in the error message of a failed lookup.
    target.weatherTitle = Utils.findRequiredViewAsType(source, R.id.weather_title, "field 'weatherTitle'", TextView.class);
    target.weatherUpdateTime = Utils.findRequiredViewAsType(source, R.id.weather_update_time, "field 'weatherUpdateTime'", TextView.class);
    target.widgetView = Utils.findRequiredViewAsType(source, R.id.weather_widget, "field 'widgetView'", WidgetView.class);
    target.weatherDetailDayList = Utils.findRequiredViewAsType(source, R.id.weather_detail_day_list, "field 'weatherDetailDayList'", RecyclerView.class);
    target.weatherDetailWeekList = Utils.findRequiredViewAsType(source, R.id.weather_detail_week_list, "field 'weatherDetailWeekList'", RecyclerView.class);
    // The five info texts must be AutofitTextView in the layout, because each lookup checks the
    // view's type.
    target.weatherInfoFallout = Utils.findRequiredViewAsType(source, R.id.weather_info_fallout, "field 'weatherInfoFallout'", AutofitTextView.class);
    target.weatherInfoWind = Utils.findRequiredViewAsType(source, R.id.weather_info_wind, "field 'weatherInfoWind'", AutofitTextView.class);
    target.weatherInfoPressure = Utils.findRequiredViewAsType(source, R.id.weather_info_pressure, "field 'weatherInfoPressure'", AutofitTextView.class);
    target.weatherInfoVisibility = Utils.findRequiredViewAsType(source, R.id.weather_info_visibility, "field 'weatherInfoVisibility'", AutofitTextView.class);
    target.weatherInfoHumidity = Utils.findRequiredViewAsType(source, R.id.weather_info_humidity, "field 'weatherInfoHumidity'", AutofitTextView.class);
    target.weatherDescription = Utils.findRequiredViewAsType(source, R.id.weather_description, "field 'weatherDescription'", TextView.class);
    target.weatherAppBar = Utils.findRequiredViewAsType(source, R.id.weather_app_bar, "field 'weatherAppBar'", AppBarLayout.class);
    target.weatherTabs = Utils.findRequiredViewAsType(source, R.id.weather_tabs, "field 'weatherTabs'", TabLayout.class);
    target.weatherDetailDay = Utils.findRequiredViewAsType(source, R.id.weather_detail_day, "field 'weatherDetailDay'", TextSwitcher.class);
    target.weatherDetailDayHost = Utils.findRequiredViewAsType(source, R.id.weather_detail_day_host, "field 'weatherDetailDayHost'", LinearLayout.class);
    target.weatherDetailWeekHost = Utils.findRequiredViewAsType(source, R.id.weather_detail_week_host, "field 'weatherDetailWeekHost'", FrameLayout.class);
    // The field name and the id differ here: weatherCollapsing is bound to weather_toolbar_layout.
    target.weatherCollapsing = Utils.findRequiredViewAsType(source, R.id.weather_toolbar_layout, "field 'weatherCollapsing'", CustomCollapsingToolbarLayout.class);
    target.weatherInfoHost = Utils.findRequiredViewAsType(source, R.id.weather_info_host, "field 'weatherInfoHost'", LinearLayout.class);
  }

  /**
   * CallSuper: a subclass that overrides unbind must call this method, or the fields are never
   * cleared and the target is never reset.
   */
  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // After this the fragment's view fields are null, so no code may touch them until a new
    // binding is made.
    target.weatherTitle = null;
    target.weatherUpdateTime = null;
    target.widgetView = null;
    target.weatherDetailDayList = null;
    target.weatherDetailWeekList = null;
    target.weatherInfoFallout = null;
    target.weatherInfoWind = null;
    target.weatherInfoPressure = null;
    target.weatherInfoVisibility = null;
    target.weatherInfoHumidity = null;
    target.weatherDescription = null;
    target.weatherAppBar = null;
    target.weatherTabs = null;
    target.weatherDetailDay = null;
    target.weatherDetailDayHost = null;
    target.weatherDetailWeekHost = null;
    target.weatherCollapsing = null;
    target.weatherInfoHost = null;

    // Marks the binding as spent, which makes any further unbind throw.
    this.target = null;
  }
}
