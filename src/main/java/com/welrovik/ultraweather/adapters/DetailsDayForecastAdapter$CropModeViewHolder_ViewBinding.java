/*
 * Fills the five view fields of one hourly-forecast item holder from its item view and clears them
 * again. The constructor looks each view up by id under source and checks its class. unbind nulls
 * those fields and the target, so a second unbind throws IllegalStateException. No listeners are
 * attached, so there is nothing else to detach.
 */
package com.welrovik.ultraweather.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welrovik.ultraweather.R;

import me.grantland.widget.AutofitTextView;

public class DetailsDayForecastAdapter$CropModeViewHolder_ViewBinding<T extends DetailsDayForecastAdapter.CropModeViewHolder> implements Unbinder {
  protected T target;

  @UiThread
  public DetailsDayForecastAdapter$CropModeViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    // A missing id or a view of another class makes the lookup fail, with the quoted text naming
    // the field in the error.
    target.detailDayTime = Utils.findRequiredViewAsType(source, R.id.detail_day_time, "field 'detailDayTime'", AutofitTextView.class);
    target.detailDayIcon = Utils.findRequiredViewAsType(source, R.id.detail_day_icon, "field 'detailDayIcon'", AppCompatImageView.class);
    target.detailDayDegree = Utils.findRequiredViewAsType(source, R.id.detail_day_degree, "field 'detailDayDegree'", AutofitTextView.class);
    target.detailDayInfoIcon = Utils.findRequiredViewAsType(source, R.id.detail_day_info_icon, "field 'detailDayInfoIcon'", AppCompatImageView.class);
    target.detailDayInfo = Utils.findRequiredViewAsType(source, R.id.detail_day_info, "field 'detailDayInfo'", AutofitTextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Guards against a second unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.detailDayTime = null;
    target.detailDayIcon = null;
    target.detailDayDegree = null;
    target.detailDayInfoIcon = null;
    target.detailDayInfo = null;

    this.target = null;
  }
}
