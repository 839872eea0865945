/*
 * Connects SettingsEditLocationActivity to its layout. The constructor finds the list, root, title
 * and switch by id and stores them in the activity's fields, then makes the add and close views
 * call addLocation and close through debouncing click listeners. Only those two clicked views are
 * kept here, because unbind has to remove their listeners. unbind nulls the activity's fields,
 * detaches both listeners and clears target; a second call throws IllegalStateException.
 */
package com.welrovik.ultraweather.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welrovik.ultraweather.R;

public class SettingsEditLocationActivity_ViewBinding<T extends SettingsEditLocationActivity> implements Unbinder {
  protected T target;

  private View settingsEditLocAddView;

  private View settingsEditLocCloseView;

  @UiThread
  public SettingsEditLocationActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.list = Utils.findRequiredViewAsType(source, R.id.settings_edit_loc_list, "field 'list'", RecyclerView.class);
    // rootView is looked up without a type check because the activity holds it only as a plain
    // View.
    target.rootView = Utils.findRequiredView(source, R.id.activity_settings_edit_loc, "field 'rootView'");
    target.primaryLocationTitle = Utils.findRequiredViewAsType(source, R.id.settings_edit_loc_title, "field 'primaryLocationTitle'", AppCompatTextView.class);
    target.locationSwitch = Utils.findRequiredViewAsType(source, R.id.settings_edit_loc_switch, "field 'locationSwitch'", SwitchCompat.class);
    // The add and close views are not stored in the activity, so the description names only the
    // method, and that name appears in the error if the id is missing.
    view = Utils.findRequiredView(source, R.id.settings_edit_loc_add, "method 'addLocation'");
    settingsEditLocAddView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.addLocation();
      }
    });
    view = Utils.findRequiredView(source, R.id.settings_edit_loc_close, "method 'close'");
    settingsEditLocCloseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.close();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.list = null;
    target.rootView = null;
    target.primaryLocationTitle = null;
    target.locationSwitch = null;

    settingsEditLocAddView.setOnClickListener(null);
    settingsEditLocAddView = null;
    settingsEditLocCloseView.setOnClickListener(null);
    settingsEditLocCloseView = null;

    this.target = null;
  }
}
