/*
 * Base for persisted ActiveAndroid filter records that build a GPUImage filter for a context,
 * either directly or through an RxJava Observable.
 */
package com.welrovik.ultralabtools.models;

import android.content.Context;

import com.activeandroid.Model;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

import rx.Observable;

public abstract class AbstractFilterModel extends Model {
    public abstract Observable<GPUImageFilter> getFilterRx(final Context context);
    public abstract GPUImageFilter getFilter(final Context context);
}
