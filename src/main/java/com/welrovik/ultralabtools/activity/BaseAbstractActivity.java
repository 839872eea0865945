/*
 * Base activity that binds a background service, queues callers until that service connects, and
 * runs shared startup checks and fragment navigation for its subclasses. onCreate checks the
 * install source and OpenGL ES 2.0 support, inflates the subclass layout, requests permissions,
 * obtains the service intent and starts a 30-second garbage-collection tick. onResume then binds
 * the service. Callers reach the service through requestService or getServiceObservable and wait
 * in listeners until onServiceConnected drains them. The restore and pack-download paths cast the
 * service to BaseImageService and turn its download callbacks into listener results or Rx signals,
 * and onDestroy unbinds and stops the tick.
 */
package com.welrovik.ultralabtools.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.FragmentTransaction;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.bumptech.glide.Glide;
import com.facebook.appevents.AppEventsLogger;
import com.tbruyelle.rxpermissions.RxPermissions;
import com.welrovik.ultralabtools.BaseConstants;
import com.welrovik.ultralabtools.R;
import com.welrovik.ultralabtools.app.UltralabApp;
import com.welrovik.ultralabtools.fragments.BaseAbstractFragment;
import com.welrovik.ultralabtools.fragments.BaseTransactionHandler;
import com.welrovik.ultralabtools.models.StoreDetailModel;
import com.welrovik.ultralabtools.services.BaseAbstractService;
import com.welrovik.ultralabtools.services.BaseAbstractService.Requester;
import com.welrovik.ultralabtools.services.BaseImageService;
import com.welrovik.ultralabtools.tasks.OnCompleteListener;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;

public abstract class BaseAbstractActivity extends AppCompatActivity implements BaseTransactionHandler, BaseConstants {


    /**
     * Public per-instance tag built from the runtime subclass name, so each subclass logs under
     * its own name.
     */
    public String TAG = "logd in: " + getClass().getSimpleName();

    /**
     * Thread scheduler shared by the interval tick and every callGarbageCollector run, so both are
     * scheduled on the same scheduler.
     */
    private Scheduler gcScheduler;
    /**
     * Held so onDestroy can stop the 30-second interval; otherwise the tick keeps firing after the
     * activity is gone.
     */
    private Subscription gcSubscriber;

    private BaseAbstractService service;
    private Intent serviceIntent;
    /**
     * Requesters waiting for the service connection; every access synchronizes on this list, and
     * onServiceConnected empties it after serving each entry.
     */
    private List<Requester<? extends BaseAbstractService>> listeners = new ArrayList<>();

    /**
     * Set in onPause and cleared in onResume and onActivityResult; changeFragment and goBack do
     * nothing while it is true.
     */
    protected boolean isPaused = false;

    protected boolean isSupportGLES = false;

    protected boolean isFromStore = false;

    protected RxPermissions rxPermissions;

    /**
     * True until onServiceConnected has finished and again after a disconnect;
     * requestServiceConnection binds only while it is true.
     */
    private boolean unbound = true;

    /** True once bindService has registered the connection, until onDestroy releases it. */
    private boolean bound = false;

    /**
     * Created on the first showProgress call and reused by later calls.
     */
    private MaterialDialog progressDialog;

    /**
     * Layout resource passed to setContentView in onCreate.
     */
    protected abstract int getActivityId();

    /**
     * View id that changeFragment uses as the replace target.
     */
    protected abstract int getFragmentContainer();

    protected abstract void trackPurchase(String productId, String name);

    /**
     * A null result leaves serviceIntent null, so the activity never binds and queued requesters
     * are never served.
     */
    protected abstract Intent getBackgroundServiceIntent(Activity activity);

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.d(BaseAbstractActivity.this.getClass().getSimpleName(), "Service connected");
            // The binder must be a BaseAbstractService.ServiceBinder; any other binder type throws
            // ClassCastException here.
            service = ((BaseAbstractService.ServiceBinder) binder).getService();
            BaseAbstractActivity.this.onServiceConnected(service);
            // Cleared only after the queue is drained, so isServiceConnected still reports false
            // while queued requesters run.
            unbound = false;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(BaseAbstractActivity.this.getClass().getSimpleName(), "Service disconnected");
            unbound = true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The returned key is ignored here; the call only logs it.
        printHashKey();

        // Both checks may show a dialog that finishes the activity when cancelled, but onCreate
        // still continues with the remaining setup.
        isFromStore = checkAppInstallation();
        isSupportGLES = checkSupportGLES();

        rxPermissions = new RxPermissions(this);

        setContentView(getActivityId());

        requestPermissions();

        // Read in onResume, which binds only when this is non-null.
        serviceIntent = getBackgroundServiceIntent(this);

        // Periodically asks the VM for a garbage collection
        gcScheduler = Schedulers.newThread();
        // Each tick subscribes to a fresh callGarbageCollector observable; the catch keeps a
        // failing request from ending the interval subscription.
        gcSubscriber = getGCObservable()
                .subscribe(aLong -> {
                    try {
                        callGarbageCollector().subscribe();
                    } catch (Throwable e) {

                    }
                });
        // Runs before the first bind, so a confirmed resume download is queued until the service
        // connects.
        checkNotDownloaded();
    }

    /**
     * Hashes the first package signature with MessageDigest "SHA" and returns it Base64-encoded;
     * the loop returns on its first pass, and a lookup or digest failure is printed and yields
     * null.
     */
    public String printHashKey() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String hashKey = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                Log.d(TAG, "HASH KEY: " + hashKey);
                return hashKey;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    /**
     * Returns true for debug builds or a recognised installer; otherwise shows a dialog whose
     * cancellation finishes the activity, and returns false.
     */
    protected boolean checkAppInstallation() {
        boolean result = false;
        if (UltralabApp.isDebug)
            result = true;
        else if (!isFromStore()) {
            new MaterialDialog.Builder(this)
                    .canceledOnTouchOutside(false)
                    .theme(Theme.LIGHT).contentColorRes(R.color.mpd_text_light)
                    .contentGravity(GravityEnum.CENTER)
                    .content("Sorry! Seems like this copy of the app haven't been downloaded from\n"
                            + "Google Play Store or Amazon App Store")
                    .cancelListener(dialog -> finish())
                    .show();
        } else result = true;
        return result;
    }

    /**
     * Returns true when the device reports OpenGL ES 2.0 or higher; otherwise shows a dialog that
     * finishes the activity when cancelled.
     */
    protected boolean checkSupportGLES() {
        boolean result = false;
        if (!supportsOpenGLES2(this)) {
            new MaterialDialog.Builder(this)
                    .canceledOnTouchOutside(false)
                    .theme(Theme.LIGHT).contentColorRes(R.color.mpd_text_light)
                    .contentGravity(GravityEnum.CENTER)
                    .content("Sorry! OpenGL ES 2.0 is not supported on this phone.")
                    .cancelListener(dialog -> finish())
                    .show();
        } else result = true;
        return result;
    }

    private boolean supportsOpenGLES2(Context context) {
        ActivityManager activityManager = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in the upper 16 bits and the minor in the lower,
        // so 0x30000 (3.0) passes and 0x10001 (1.1) fails.
        return configurationInfo.reqGlEsVersion >= 0x20000;
    }

    /**
     * Matches substrings of the installer package name; a null or empty installer, as with a
     * sideloaded install, yields false.
     */
    private boolean isFromStore() {
        boolean result = false;
        String installerName = getPackageManager().getInstallerPackageName(getPackageName());
        if (installerName == null || installerName.isEmpty())
            result = false;
        else if (installerName.contains("com.android.vending"))//From google play
            result = true;
        else if (installerName.contains("com.amazon"))//From amazon
            result = true;
        else if (installerName.contains("develop"))
            result = true;

        return result;
    }

    @NonNull
    private Observable<Long> getGCObservable() {
        // Emits 0, 1, 2 and so on every 30 seconds on gcScheduler, starting 30 seconds after
        // subscription.
        return Observable.interval(30, TimeUnit.SECONDS, gcScheduler);
    }

    /**
     * Completes without emitting, which releases its worker. Each subscription requests a single
     * collection on gcScheduler.
     */
    protected Observable<Void> callGarbageCollector() {
        return Observable.<Void>create(subscriber -> {
            Runtime.getRuntime().gc();
            subscriber.onCompleted();
        }).subscribeOn(gcScheduler);
    }

    public void requestPermissions() {
        // RxPermissions emits a single boolean that is true only when every permission in
        // ALL_PERMISSIONS is granted.
        rxPermissions.request(ALL_PERMISSIONS).subscribe(granted -> Log.d(TAG, "Permissions are granted: " + granted));
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
        } catch (Throwable ignore) {

        }

        try {
            AppEventsLogger.activateApp(this);
        } catch (Throwable t) {
            Log.d(TAG, "Warning, facebook is crashed: " + t);
        }

        requestServiceConnection();
        isPaused = false;
    }

    @Override
    protected void onPause() {
        try {
            super.onPause();
        } catch (Throwable ignore) {

        }

        try {
            AppEventsLogger.deactivateApp(this);
        } catch (Throwable t) {

        }

        isPaused = true;
    }

    private void requestServiceConnection() {
        if (unbound && serviceIntent != null)
            bound = bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE) || bound;
    }

    public boolean isServiceConnected() {
        return !unbound && service != null;
    }

    /**
     * Called while unbound is still true, so a requester that calls requestService here is
     * appended to the list on the same thread; the loop rereads size, which means that requester
     * is served before clear.
     */
    private void onServiceConnected(BaseAbstractService service) {
        Log.d(getClass().getSimpleName(), "Requesting listeners");
        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                Requester requester = listeners.get(i);
                Log.d(getClass().getSimpleName(), "Requesting " + requester);
                requester.requestService(service);
            }
            listeners.clear();
            Log.d(getClass().getSimpleName(), "Done requesting listeners");
        }
    }

    @Override
    public void requestService(Requester requester) {
        if (isServiceConnected()) {
            Log.d(getClass().getSimpleName(), "Service already connected. Requesting " + requester);
            requester.requestService(service);
        } else {
            synchronized (listeners) {
                Log.d(getClass().getSimpleName(), "Service not connected. Queueing " + requester);
                listeners.add(requester);
            }
        }
    }

    /**
     * Cold observable: each subscription registers its own requester, then emits the service once
     * and completes; it never emits if the service never connects.
     */
    public Observable<BaseAbstractService> getServiceObservable() {
        return Observable.create(new Observable.OnSubscribe<BaseAbstractService>() {
            @Override
            public void call(Subscriber<? super BaseAbstractService> subscriber) {
                requestService(boundService -> {
                    subscriber.onNext(boundService);
                    subscriber.onCompleted();
                });
            }
        });
    }

    @Override
    public boolean hasInternetConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    @Override
    public void changeFragment(Bundle args, BaseAbstractFragment f) {
        if (!isPaused) {
            try {
                if (args != null) {
                    f.setArguments(args);
                }
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(getFragmentContainer(), f).addToBackStack(f.getClass().getName()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.commit();
            } catch (Throwable throwable) {

            }
        }
    }

    @Override
    public void clearCache() {
        try {
            // Trims Glide memory, then clears Glide's memory cache.
            Glide.get(this).trimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE);
            Glide.get(this).clearMemory();
        } catch (Throwable t) {

        }
    }

    @Override
    public void onLowMemory() {
        try {
            super.onLowMemory();
        } catch (Throwable ignored) {

        }
        clearCache();
        // Logs free heap in KiB, for example 2097152 free bytes prints 2048.0.
        Log.d(getClass().getSimpleName(), "onLowMemory: " + Runtime.getRuntime().freeMemory() / 1024.0f);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results arrive before onResume, so clearing the flag here lets result handlers change or
        // pop fragments.
        isPaused = false;
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void goBack() {
        // Ignored while paused, for the same reason as changeFragment.
        if (!isPaused)
            getFragmentManager().popBackStack();
    }

    protected void checkNotDownloaded() {
        // Copied into a new set because the set returned by getStringSet must not be modified; the
        // copy is also what the delayed download reads.
        Set<String> stringSet = new HashSet<>(PreferenceManager.getDefaultSharedPreferences(this)
                .getStringSet("pref.downloaded.packs", new HashSet<>()));
        if (!stringSet.isEmpty()) {
            new MaterialDialog.Builder(this)
                    .theme(Theme.LIGHT).content("Continue download filters?")
                    .contentColorRes(R.color.mpd_text_light)
                    .positiveText("Continue")
                    .negativeText("Cancel")
                    .onNegative((dialog, which) -> dialog.dismiss())
                    .onPositive((dialog, which) -> {
                        // Queued if the service is not yet bound; the cast to BaseImageService
                        // requires the bound service to be of that type.
                        requestService(new Requester<BaseImageService>() {
                            @Override
                            public void requestService(BaseImageService service) {
                                List<String> ids = new ArrayList<>();
                                for (String s : stringSet)
                                    ids.add(s);
                                service.download(BaseAbstractActivity.this,
                                        ids, false, Theme.LIGHT, -1, null);
                            }
                        });
                    })
                    .show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        try {
            super.onSaveInstanceState(outState, outPersistentState);
        } catch (Throwable ignored) {

        }
    }

    @Override
    protected void onDestroy() {
        // Unbinds only when bindService registered the connection, since unbindService on an
        // unregistered connection throws.
        if (bound) {
            unbindService(serviceConnection);
        }

        if (gcSubscriber != null)
            gcSubscriber.unsubscribe();

        super.onDestroy();
    }


    public void showProgress(boolean show) {
        // The first call creates and shows the dialog regardless of show; later calls show or
        // cancel that same instance.
        if (progressDialog == null) {
            progressDialog = new MaterialDialog.Builder(this)
                    .content(R.string.restore_dialog_text)
                    .theme(Theme.LIGHT)
                    .contentColorRes(R.color.mpd_text_light)
                    .progress(true, 0)
                    .cancelable(false)
                    .canceledOnTouchOutside(false)
                    .progressIndeterminateStyle(false)
                    .show();
            return;
        }
        if (show)
            progressDialog.show();
        else
            progressDialog.cancel();
    }

    /**
     * For each sku, getIds yields a list of pack ids; toList gathers these lists in emission
     * order, they are flattened, and the combined list is downloaded. For example, skus a and b
     * giving [1,2] and [3] download [1,2,3].
     */
    protected Observable<Void> restore(final List<String> sku) {
        return getServiceObservable()
                .flatMap(baseAbstractService ->
                        Observable.fromCallable(() -> sku)
                                .concatMapIterable(strings -> strings)
                                .flatMap(((BaseImageService) baseAbstractService)::getIds)
                                .toList()
                                .flatMap(BaseAbstractActivity::flattenIdLists)
                                .flatMap(this::restorePacks));
    }

    /**
     * Concatenates the inner lists in order; an empty outer list yields an empty id list.
     */
    private static Observable<List<String>> flattenIdLists(List<List<String>> lists) {
        List<String> ids = new ArrayList<>();
        for (List<String> list : lists) {
            ids.addAll(list);
        }
        return Observable.fromCallable(() -> ids);
    }

    /**
     * Callback form of the pack download: errors report success(false), completion reports
     * success(true), and a null listener is allowed.
     */
    private void restorePacks(final List<String> packQueue, final OnCompleteListener<Boolean> onCompleteListener) {
        requestService(new Requester<BaseImageService>() {
            @Override
            public void requestService(BaseImageService service) {
                service.download(BaseAbstractActivity.this, packQueue, true, Theme.LIGHT, -1, new BaseImageService.FiltersDownloadListener() {
                    @Override
                    public void onPackDownloaded(String packId) {

                    }

                    @Override
                    public void onFilterDownloaded(StoreDetailModel storeDetailModel) {

                    }

                    @Override
                    public void onDownloadError(String message) {
                        if (onCompleteListener != null)
                            onCompleteListener.success(false);
                    }

                    @Override
                    public void onDownloadFinish() {
                        if (onCompleteListener != null)
                            onCompleteListener.success(true);
                    }
                });
            }
        });
    }

    /**
     * Rx form of the pack download: the returned observable waits for the service, then emits a
     * single null and completes, or errors with the download message.
     */
    final Observable<Void> restorePacks(final List<String> packQueue) {
        return getServiceObservable()
                .flatMap(baseAbstractService -> Observable.<Void>create(
                        subscriber -> downloadPacks(
                                baseAbstractService, packQueue, subscriber)));
    }

    /**
     * Bridges the download callbacks to the subscriber; per-pack and per-filter progress is not
     * forwarded, and the cast requires a BaseImageService.
     */
    final void downloadPacks(BaseAbstractService baseAbstractService, List<String> packQueue, Subscriber<? super Void> subscriber) {
        ((BaseImageService) baseAbstractService).download(this, packQueue, true, Theme.LIGHT, -1,
                new BaseImageService.FiltersDownloadListener() {
                    @Override
                    public void onPackDownloaded(String s) {

                    }

                    @Override
                    public void onFilterDownloaded(StoreDetailModel storeDetailModel) {

                    }

                    @Override
                    public void onDownloadError(String s) {
                        // Wraps the message so an error reaches subscribers as a RuntimeException
                        // whose message is the download message.
                        subscriber.onError(new RuntimeException(s));
                    }

                    @Override
                    public void onDownloadFinish() {
                        subscriber.onNext(null);
                        subscriber.onCompleted();
                    }
                });
    }

}
