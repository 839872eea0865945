/*
 * Base for fragments that inflate a layout given by the subclass, treat the host activity as the
 * transaction handler of type T, and offer shared helpers: a lazily built progress dialog,
 * permission checks, and image loading. onAttach sets the handler and onCreateView sets the view,
 * context, RxPermissions and the gc scheduler, so these helpers need both to have run first.
 * Images come either from Glide, scaled so the longer side fits a limit, or from a sampled decode
 * rotated by its EXIF orientation and wrapped in a JniBitmapHolder. A garbage collection request
 * runs on a background thread at view creation, at view destruction and after each decode attempt.
 */
package com.welrovik.ultralabtools.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.jni.bitmap_operations.JniBitmapHolder;
import com.tbruyelle.rxpermissions.RxPermissions;
import com.welrovik.ultralabtools.BaseConstants;
import com.welrovik.ultralabtools.R;
import com.welrovik.ultralabtools.utils.Utils;

import java.io.File;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public abstract class BaseAbstractFragment<T extends BaseTransactionHandler> extends Fragment implements BaseConstants {
    /**
     * Set in onAttach and used by clearCache, onBackPressed and hasInternetConnection, so these
     * fail with a NullPointerException before attach.
     */
    protected T transactionHandler;
    protected View view;
    protected String TAG = "logd";
    protected boolean isAttached;
    protected RxPermissions rxPermissions;
    /**
     * Built on the first showProgress call and reused after that.
     */
    protected MaterialDialog dialog;

    protected Context context;

    /**
     * callGarbageCollector reads this when it builds its observable, so gc requests need
     * onCreateView to have run.
     */
    protected Scheduler gcScheduler;

    protected abstract int getLayoutId();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        gcScheduler = Schedulers.newThread();
        callGarbageCollector().subscribe();
        try
        {
            long startTime = System.currentTimeMillis();
            // Inflating with a null parent means the layout's root gets no parent layout params.
            view = inflater.inflate(getLayoutId(), null);
            context = view.getContext();
            // Assumes the inflated view's context is an Activity; a failed cast is caught below
            // like any other error.
            rxPermissions = new RxPermissions((Activity) context);
            Log.d(TAG, "onCreateView:  ------- fragment "
                    + this.getClass().getSimpleName()+" create time is: "
                    +(System.currentTimeMillis() - startTime)
                    + " -----------");
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            callGarbageCollector().subscribe();
            // On any failure the fragment pops itself off the back stack. The returned view is
            // null if inflation failed, or the inflated view if a later step failed.
            getFragmentManager().popBackStack();
        }
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast is checked against T's bound, so a host activity that does not implement
        // BaseTransactionHandler throws a ClassCastException here.
        transactionHandler = (T) activity;
        isAttached = true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // On newer platforms the Context overload also calls the Activity one, so both may run;
        // each makes the same assignment, so running both changes nothing.
        transactionHandler = (T) context;
        isAttached = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isAttached = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Delegates cache clearing to the host activity before requesting a gc.
        clearCache();
        callGarbageCollector().subscribe();
    }

    /**
     * Completes without emitting, which releases its worker. Each subscribe runs one gc request on
     * the fragment's new-thread scheduler.
     */
    protected Observable<Void> callGarbageCollector() {
        return Observable.<Void>create(subscriber -> {
            Runtime.getRuntime().gc();
            subscriber.onCompleted();
        }).subscribeOn(gcScheduler);
    }

    private void clearCache() {
        transactionHandler.clearCache();
    }

    @Override
    public void onLowMemory() {
        try {
            super.onLowMemory();
        }catch(Throwable e){}
    }

    /**
     * Any error, including a null context while building the dialog, is swallowed. The first call
     * with show false only builds the dialog without showing it.
     */
    public void showProgress(boolean show) {
        try
        {
            if (dialog != null)
            {
                if (show)
                {
                    dialog.show();
                }
                else
                {
                    dialog.dismiss();
                }
            }
            else
            {
                dialog = this.getDialog();
                if (show)
                    dialog.show();
            }
        }catch (Throwable e){}
    }

    protected MaterialDialog getDialog() {
        // Non-cancelable and indeterminate. The text color follows getDialogTheme, which is called
        // twice, so an override should return the same value each time.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .theme(getDialogTheme())
                .content("Processing")
                .contentColorRes(getDialogTheme() == Theme.LIGHT ? R.color.mpd_text_light : R.color.mpd_text_dark)
                .progress(true, 0)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .progressIndeterminateStyle(false);
        return builder.build();
    }

    /**
     * Subclasses override this to switch the dialog to the dark theme and its dark text color.
     */
    protected Theme getDialogTheme() {
        return Theme.LIGHT;
    }

    public static Bitmap decodeBitmap(String filename, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, and Utils.calculateInSampleSize turns them
        // into a sampling factor for the second pass. The second pass returns a mutable ARGB_8888
        // bitmap, or null if the file cannot be decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);
        options.inSampleSize = Utils.calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        options.inMutable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(filename, options);
    }

    protected Observable<Bitmap> getImage(String url) {
        return getImage(url, -1);
    }

    /**
     * Only the three pure rotation tags map to degrees. Normal, mirrored or transposed
     * orientations, and any exception while reading EXIF, give 0.
     */
    private int fixRotation(String sourcepath) {
        int rotate = 0;
        try {
            File imageFile = new File(sourcepath);
            int orientation = new ExifInterface(
                    imageFile.getAbsolutePath())
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);


            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;
    }

    /**
     * Decoding runs on a new thread and the holder is delivered on the main thread. The Java
     * bitmap is recycled once the holder has been built from it, so only the holder's copy stays
     * live.
     */
    protected Observable<JniBitmapHolder> getImageHolder(String url, int maxImageSize) {

        return Observable.create(new Observable.OnSubscribe<JniBitmapHolder>() {
            @Override
            public void call(Subscriber<? super JniBitmapHolder> subscriber) {
                Bitmap out = getBitmap(url, maxImageSize);
                JniBitmapHolder holder = new JniBitmapHolder(out);
                if (out != null) {
                    out.recycle();
                }
                subscriber.onNext(holder);
                subscriber.onCompleted();
            }
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread());
    }

    protected Observable<Bitmap> getImage(String url, int maxImageSize) {
        return Observable.<Bitmap>create(subscriber -> {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(url, options);

            // Without a downscale the size stays Target.SIZE_ORIGINAL, so the image loads at full
            // size.
            float width = Target.SIZE_ORIGINAL;
            float height = Target.SIZE_ORIGINAL;

            // A maxImageSize of -1 turns scaling off. For example, a 4000x3000 file with a limit
            // of 1000 gets ratio 1000/4000 = 0.25 and a 1000x750 target. An 800x600 file is within
            // the limit and stays at original size.
            if (-1 != maxImageSize && (options.outWidth > maxImageSize || options.outHeight > maxImageSize)) {

                float ratio = 1;
                if (options.outWidth > options.outHeight) {
                    ratio = maxImageSize / (float) options.outWidth;
                } else {
                    ratio = maxImageSize / (float) options.outHeight;
                }
                width = options.outWidth * ratio;
                height = options.outHeight * ratio;
            }

            // Both caches are skipped, so every call reloads from the file. A failed load is
            // reported through onError wrapped with the path.
            Glide.with(context)
                    .load(url)
                    .asBitmap()
                    .fitCenter()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(new SimpleTarget<Bitmap>((int) width, (int) height) {
                        @Override
                        public void onResourceReady(Bitmap response, GlideAnimation<? super Bitmap> glideAnimation) {
                            subscriber.onNext(response);
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            subscriber.onError(new RuntimeException("Fail load : " + url, e));
                        }
                    });
        });
    }

    // Decodes and rotates the image per its EXIF orientation, retrying up to five times on failure.
    @Nullable
    private Bitmap getBitmap(String url, int maxImageSize) {
        Bitmap out = null;
        int tryCount = 0;
        do {
            tryCount++;
            // A maxImageSize of 0 or less, including -1, falls back to 1536 as both requested
            // dimensions.
            int iconSize = 1536;
            if (maxImageSize > 0) {
                iconSize = maxImageSize;
            }
            Bitmap original = null;
            try {
                original = decodeBitmap(url, iconSize, iconSize);
                Matrix matrix = new Matrix();
                matrix.postRotate(fixRotation(url));
                out = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
                // createBitmap can return the source itself when the matrix changes nothing, so
                // the source is recycled only when a new bitmap was made.
                if (out != original) {
                    original.recycle();
                    original = null;
                }
                callGarbageCollector().subscribe();
            } catch (Throwable e) {
                Log.e(this.getClass().getSimpleName(), "Fail load : " + url);
                // If decoding worked but rotation failed, the unrotated bitmap is returned and the
                // loop ends. A null decode throws at getWidth, so out stays null and the loop
                // retries, up to five attempts in total.
                if (original != null) {
                    out = original;
                }
                callGarbageCollector().subscribe();
                e.printStackTrace();
            }
        }
        while (tryCount < 5 && out == null);
        return out;
    }

    @Nullable
    @Override
    public View getView() {
        // Returns the view kept from onCreateView rather than the framework's own reference.
        return view;
    }

    public void onBackPressed() {
        // Back navigation is left to the host activity.
        transactionHandler.goBack();
    }

    public boolean isCameraPermissionsGranted() {
        return rxPermissions.isGranted(PERMISSIONS_CAMERA[0]);
    }

    public boolean isReadPermissionsGranted() {
        return rxPermissions.isGranted(PERMISSIONS_STORAGE[1]) &&
                rxPermissions.isGranted(PERMISSIONS_STORAGE[1]);
    }

    public boolean hasInternetConnection() {
        // Delegates to the host activity.
        return transactionHandler.hasInternetConnection();
    }
}
