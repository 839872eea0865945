/*
 * Wires the add-location screen's views into SettingsAddLocationActivity and sends their clicks
 * back to it. The constructor looks up each view in the source hierarchy by id and stores it in
 * the activity's fields. It also attaches click listeners that call autoLocation and exit. The two
 * clicked views are also kept here so unbind can detach their listeners. unbind is meant to run
 * once after binding: it nulls the activity's fields, clears the listeners and drops target, so a
 * second call throws.
 */
package com.welrovik.ultraweather.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welrovik.ultraweather.R;

public class SettingsAddLocationActivity_ViewBinding<T extends SettingsAddLocationActivity> implements Unbinder {
  protected T target;

  private View settingsAddLocAutoView;

  private View settingsAddLocBackView;

  @UiThread
  public SettingsAddLocationActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws an exception naming the field if the id is absent or the view
    // has the wrong type, so a layout change breaks binding at once rather than later.
    target.rootView = Utils.findRequiredViewAsType(source, R.id.activity_add_location, "field 'rootView'", CoordinatorLayout.class);
    target.settingsAddLocSearchView = Utils.findRequiredViewAsType(source, R.id.settings_add_loc_search_view, "field 'settingsAddLocSearchView'", SearchView.class);
    target.settingsAddLocList = Utils.findRequiredViewAsType(source, R.id.settings_add_loc_list, "field 'settingsAddLocList'", RecyclerView.class);
    target.progress = Utils.findRequiredViewAsType(source, R.id.settings_add_loc_progress, "field 'progress'", ProgressBar.class);
    target.messageView = Utils.findRequiredViewAsType(source, R.id.settings_add_loc_message_view, "field 'messageView'", TextView.class);
    target.settingsStartView = Utils.findRequiredView(source, R.id.settings_start_view, "field 'settingsStartView'");
    view = Utils.findRequiredView(source, R.id.settings_add_loc_auto, "field 'settingsAutoLoc' and method 'autoLocation'");
    target.settingsAutoLoc = view;
    settingsAddLocAutoView = view;
    // Debouncing drops repeat taps that come in quick succession, so a double tap does not call
    // autoLocation on the target twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.autoLocation();
      }
    });
    view = Utils.findRequiredView(source, R.id.settings_add_loc_back, "field 'back' and method 'exit'");
    target.back = view;
    settingsAddLocBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.exit();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // Reading target into a local first lets the null check catch a second unbind before any field
    // is touched.
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.rootView = null;
    target.settingsAddLocSearchView = null;
    target.settingsAddLocList = null;
    target.progress = null;
    target.messageView = null;
    target.settingsStartView = null;
    target.settingsAutoLoc = null;
    target.back = null;

    settingsAddLocAutoView.setOnClickListener(null);
    settingsAddLocAutoView = null;
    settingsAddLocBackView.setOnClickListener(null);
    settingsAddLocBackView = null;

    this.target = null;
  }
}
