/*
 * Static helpers that let Robolectric tests drive the app from end to end. Setup helpers register
 * a created service for binding, list it as running, re-enable ButterKnife taps, and set the
 * installer, GL version, permissions and viewer apps on Robolectric's shadows. Time helpers
 * advance the main looper's clock, and idleUntil also sleeps real time so that work on other
 * threads can finish; rowWith and awaitFirst build on these. Read helpers walk the view tree for
 * shown text, follow started activities and draw screenshots.
 */
package com.welrovik.ultraweather;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tbruyelle.rxpermissions.RxPermissions;
import com.welrovik.ultralabtools.BaseConstants;

import butterknife.internal.DebouncingOnClickListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import rx.Observable;
import stubserver.StubServers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the parts of Android that Robolectric leaves out: creating a bound service, the user's
 * answer and the passing of time; and reads what the screen shows.
 */
public final class AppHarness {

    /**
     * Only static members exist; no instance is ever made.
     */
    private AppHarness() {
    }

    /** Starts the stand-in servers and creates the service that the activities bind, as Android does. */
    public static <S extends Service> S bindService(Class<S> serviceClass) {
        StubServers.start();
        Application app = RuntimeEnvironment.getApplication();
        // setupService creates the service and runs its onCreate, so it is ready before any
        // activity binds.
        S service = Robolectric.setupService(serviceClass);
        // The binder from onBind is registered for this component, so a bindService call for it
        // connects to this same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
                service.onBind(new Intent(app, serviceClass)));
        // Both steps run on every bind, so each test that binds the service starts with the
        // service listed and taps enabled.
        listRunning(service);
        enableTaps();
        return service;
    }

    /**
     * ButterKnife ignores taps until a post of its own has run; a test that ended before it ran
     * would leave the next test's taps ignored.
     */
    private static void enableTaps() {
        try {
            Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
            enabled.setAccessible(true);
            // The field is static, so the target passed to setBoolean is null.
            enabled.setBoolean(null, true);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test at once rather than leaving taps ignored.
            throw new AssertionError(e);
        }
    }

    /** The store installed this app: the installer check passes. */
    public static void installFromStore() {
        Application app = RuntimeEnvironment.getApplication();
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
    }

    /** The user's answer to the permission question that the permissions stand-in put up. */
    public static void answerPermissions(Activity activity, boolean grant) {
        if (grant) {
            // Only a grant changes the permission state; a denial just delivers the result with
            // nothing granted.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BaseConstants.ALL_PERMISSIONS);
        }
        // A permission request must be pending; with no fragment under that tag, findFragmentByTag
        // returns null and this line throws. The request code 0 and the empty arrays carry no
        // answer, so the grant, if any, is the state set above.
        activity.getFragmentManager().findFragmentByTag(RxPermissions.FRAGMENT_TAG)
                .onRequestPermissionsResult(0, new String[0], new int[0]);
        // Runs what the result handling posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, letting time pass, until the condition holds or the time-out is up. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        // The deadline is wall-clock time, and the condition is checked first, so a condition that
        // already holds returns without advancing time.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            // Each pass moves the looper clock 100 ms but sleeps only 20 ms of real time, so
            // looper time runs at least five times faster. A 5000 ms time-out can advance the
            // clock by up to about 25 seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the given time pass on the main looper. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Builds, starts and shows the activity that the last one started. */
    @SuppressWarnings("unchecked")
    public static Activity followStarted(Activity from) throws ClassNotFoundException {
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // activity is followed once; null means none was started.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) return null;
        // The intent must name its component; an implicit intent has none, and getComponent
        // returns null here.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        // setup runs create, start and resume; visible then attaches the window so that views
        // report as shown.
        return Robolectric.buildActivity(type, next).setup().visible().get();
    }

    /** The texts that the activity's screen and its latest dialog show. */
    public static String screenText(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog stays the latest dialog, so isShowing keeps its text out.
        if (dialog != null && dialog.isShowing()) {
            text.append("[dialog]\n");
            collect(dialog.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // isShown is false when this view or any ancestor is not visible, so whole hidden subtrees
        // are skipped. Texts are added depth-first, one per line, and empty ones are left out.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), text);
        }
    }

    /** Draws the activity's window into a PNG file (needs Robolectric's native graphics). */
    public static void screenshot(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The decor must already be laid out: before layout its size is 0, and createBitmap throws
        // for a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Lists the bound service among the running ones, as Android does (Ion calls back only for a running service). */
    public static void listRunning(Service service) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(service, service.getClass());
        // setServices replaces the whole list, so only the last service passed here is listed.
        shadowOf((ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
    }

    /** The row of the list that shows the text, scrolled into view; null when no row shows it. */
    public static View rowWith(RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Scrolling and then advancing 100 ms lets the list lay out and bind the row; a row
            // that is still not laid out gives a null holder and is skipped.
            list.scrollToPosition(i);
            idleFor(100);
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            StringBuilder shown = new StringBuilder();
            if (row != null) collect(row.itemView, shown);
            // The match is a substring test, the first row in adapter order wins, and the list is
            // left scrolled to that row.
            if (shown.toString().contains(text)) return row.itemView;
        }
        return null;
    }

    /** The phone supports OpenGL ES 2.0, as phones do (Robolectric reports none). */
    public static void openGlEs2() {
        ConfigurationInfo gles2 = new ConfigurationInfo();
        // The major version sits in the upper 16 bits and the minor in the lower 16, so 0x20000 is
        // 2.0.
        gles2.reqGlEsVersion = 0x20000;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
    }

    /** Taps the view as a user does, and lets the main looper run what the tap posted. */
    public static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Installs an app that opens ACTION_VIEW links with the given schemes (a store, a browser). */
    public static void installViewer(String packageName, String... schemes) {
        ComponentName viewer = new ComponentName(packageName, packageName + ".ViewActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit activity intents resolve only to activities that declare the default category,
        // so without it the viewer would not be found.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes) filter.addDataScheme(scheme);
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Calling again with the same package keeps one activity, but each call still adds its
        // filter.
        packages.addActivityIfNotPresent(viewer);
        packages.addIntentFilterForActivity(viewer, filter);
    }

    /** Subscribes and runs the main looper until the first item arrives; an error fails the test. */
    @SuppressWarnings("unchecked")
    public static <T> T awaitFirst(Observable<T> observable, long timeoutMillis) {
        AtomicReference<Object> result = new AtomicReference<>();
        // first() emits one item and completes, or errors when the source completes empty. The
        // item and the error go into the same reference and are told apart below by type.
        observable.first().subscribe(result::set, result::set);
        // A null item leaves the reference null, so the wait runs until the time-out.
        idleUntil(() -> result.get() != null, timeoutMillis);
        if (result.get() instanceof Throwable) throw new AssertionError((Throwable) result.get());
        return (T) result.get();
    }
}
