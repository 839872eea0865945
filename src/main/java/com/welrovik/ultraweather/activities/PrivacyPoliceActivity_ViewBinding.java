/*
 * Binds the privacy-policy screen's root layout, web view and progress bar to fields of the target
 * activity, and routes taps on the done view to the activity's done method. Only the done view is
 * kept here, so that unbind can detach its listener; unbind clears the fields and may run once.
 */
package com.welrovik.ultraweather.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welrovik.ultraweather.R;

public class PrivacyPoliceActivity_ViewBinding<T extends PrivacyPoliceActivity> implements Unbinder {
  protected T target;

  private View view2131755247;

  @UiThread
  public PrivacyPoliceActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.activityPp = Utils.findRequiredViewAsType(source, R.id.activity_pp, "field 'activityPp'", CoordinatorLayout.class);
    target.ppWebView = Utils.findRequiredViewAsType(source, R.id.pp_web_view, "field 'ppWebView'", WebView.class);
    target.ppProgress = Utils.findRequiredViewAsType(source, R.id.pp_progress, "field 'ppProgress'", ProgressBar.class);
    // The done view has no field in the activity, only a click binding, so the message names just
    // the method and the view is never cast.
    view = Utils.findRequiredView(source, R.id.pp_done, "method 'done'");
    view2131755247 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.done();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.activityPp = null;
    target.ppWebView = null;
    target.ppProgress = null;

    // The listener captures target, so it is removed before the reference is dropped.
    view2131755247.setOnClickListener(null);
    view2131755247 = null;

    this.target = null;
  }
}
