/*
 * Connects SettingsActivity's annotated fields to the views under a given root and wires click
 * handlers to its methods. The constructor looks up each id and assigns the view to the activity
 * field. For clickable ids it also keeps the view in a private field so that unbind can detach the
 * listener. unbind nulls every activity field and listener, and it may run only once.
 */
package com.welrovik.ultraweather.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welrovik.ultraweather.R;

public class SettingsActivity_ViewBinding<T extends SettingsActivity> implements Unbinder {
  /**
   * The activity whose fields are filled. unbind sets it to null, which is how a second unbind is
   * detected.
   */
  protected T target;

  /**
   * Each of these private fields holds a view that received a click listener here and is kept only
   * so that unbind can remove that listener.
   */
  private View view2131755275;

  private View view2131755278;

  private View view2131755279;

  private View view2131755280;

  private View view2131755281;

  private View view2131755274;

  private View view2131755252;

  @UiThread
  public SettingsActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType fails with an error naming the quoted field when the id is absent or
    // the view has another type, so a layout mismatch surfaces at binding time.
    target.groupTemperature = Utils.findRequiredViewAsType(source, R.id.settings_group_temperature, "field 'groupTemperature'", RadioGroup.class);
    target.groupPressure = Utils.findRequiredViewAsType(source, R.id.settings_group_pressure, "field 'groupPressure'", RadioGroup.class);
    target.groupWind = Utils.findRequiredViewAsType(source, R.id.settings_group_wind, "field 'groupWind'", RadioGroup.class);
    target.groupVisibility = Utils.findRequiredViewAsType(source, R.id.settings_group_visibility, "field 'groupVisibility'", RadioGroup.class);
    target.locationsGroup = Utils.findRequiredViewAsType(source, R.id.settings_location_group, "field 'locationsGroup'", LinearLayout.class);
    // This view is both a field target and a click source, so it is stored twice: on the activity
    // and in a private field for unbind.
    view = Utils.findRequiredView(source, R.id.settings_current_location, "field 'currentLocations' and method 'currentLocation'");
    target.currentLocations = view;
    view2131755275 = view;
    // DebouncingOnClickListener drops a click that arrives while the previous one is still
    // pending, so a fast double tap calls currentLocation and finish() only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.currentLocation();
      }
    });
    // These three are plain fields with no handlers, so no private copy is kept for them.
    target.settingsUnitsGroupVisibility = Utils.findRequiredView(source, R.id.settings_units_group_visibility, "field 'settingsUnitsGroupVisibility'");
    target.settingsUnitsGroupWind = Utils.findRequiredView(source, R.id.settings_units_group_wind, "field 'settingsUnitsGroupWind'");
    target.settingsUnitsGroupPress = Utils.findRequiredView(source, R.id.settings_units_group_press, "field 'settingsUnitsGroupPress'");
    // The remaining ids only carry handlers, and the activity never receives the views themselves.
    view = Utils.findRequiredView(source, R.id.settings_rate_app, "method 'rateApp'");
    view2131755278 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.rateApp();
      }
    });
    view = Utils.findRequiredView(source, R.id.settings_more_apps, "method 'moreApps'");
    view2131755279 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.moreApps();
      }
    });
    view = Utils.findRequiredView(source, R.id.settings_chat, "method 'sendFeedback'");
    view2131755280 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.sendFeedback();
      }
    });
    view = Utils.findRequiredView(source, R.id.settings_pp, "method 'privacyPolice'");
    view2131755281 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.privacyPolice();
      }
    });
    view = Utils.findRequiredView(source, R.id.settings_edit_location, "method 'editLocations'");
    view2131755274 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.editLocations();
      }
    });
    view = Utils.findRequiredView(source, R.id.settings_back, "method 'back'");
    view2131755252 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.back();
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    // A second call throws IllegalStateException, because the first call cleared target at its
    // end.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Clearing these fields leaves the activity holding no references to the bound views.
    target.groupTemperature = null;
    target.groupPressure = null;
    target.groupWind = null;
    target.groupVisibility = null;
    target.locationsGroup = null;
    target.currentLocations = null;
    target.settingsUnitsGroupVisibility = null;
    target.settingsUnitsGroupWind = null;
    target.settingsUnitsGroupPress = null;

    // Removing each listener before dropping the view stops a later click from calling a method on
    // an unbound activity.
    view2131755275.setOnClickListener(null);
    view2131755275 = null;
    view2131755278.setOnClickListener(null);
    view2131755278 = null;
    view2131755279.setOnClickListener(null);
    view2131755279 = null;
    view2131755280.setOnClickListener(null);
    view2131755280 = null;
    view2131755281.setOnClickListener(null);
    view2131755281 = null;
    view2131755274.setOnClickListener(null);
    view2131755274 = null;
    view2131755252.setOnClickListener(null);
    view2131755252 = null;

    // Clearing target last marks these bindings as released.
    this.target = null;
  }
}
