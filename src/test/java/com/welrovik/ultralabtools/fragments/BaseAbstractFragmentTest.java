/*
 * Exercises BaseAbstractFragment's helpers on the example store fragment that the store activity
 * puts in its container. Real JPEG files are written into a temporary folder and decoded through
 * decodeBitmap and getImageHolder, checking the sampled size, mutability and EXIF rotation. Other
 * tests follow the RxJava work the helpers start until its threads end or a load fails. The last
 * test shows and hides the progress dialog.
 */
package com.welrovik.ultralabtools.fragments;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.media.ExifInterface;

import com.jni.bitmap_operations.JniBitmapHolder;
import com.welrovik.ultralabtools.R;
import com.welrovik.ultralabtools.activity.BaseAbstractActivity;
import com.welrovik.ultralabtools.example.ExampleImageService;
import com.welrovik.ultralabtools.example.ExampleStoreActivity;
import com.welrovik.ultraweather.AppHarness;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 19: the fragment helpers, on the example's store fragment (a BaseAbstractFragment). Native
 * graphics for the whole class: real JPEGs are decoded, and one sandbox keeps one set of stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BaseAbstractFragmentTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private BaseAbstractFragment<?> fragment;

    @Before
    public void openExampleStore() {
        AppHarness.bindService(ExampleImageService.class);
        // The activity is only set up, not shown: the helpers are called directly on the fragment.
        ExampleStoreActivity activity = Robolectric.buildActivity(ExampleStoreActivity.class).setup().get();
        fragment = (BaseAbstractFragment<?>) activity.getFragmentManager().findFragmentById(R.id.example_container);
    }

    /** An 800x600 JPEG; with an EXIF orientation tag when orientation is not null. */
    private String photo(String orientation) throws Exception {
        // The tag is written after compressing because ExifInterface needs the JPEG file to exist
        // before it can open and save it.
        File file = temp.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (orientation != null) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
            exif.saveAttributes();
        }
        return file.getPath();
    }

    /**
     * Waits for the first holder, then reads its private bitmap field by reflection so the decoded
     * size can be checked.
     */
    private Bitmap holdImage(String path, int maxSize) throws Exception {
        List<JniBitmapHolder> holders = new ArrayList<>();
        fragment.getImageHolder(path, maxSize).subscribe(holders::add);
        AppHarness.idleUntil(() -> !holders.isEmpty(), 10000);
        Field bitmap = JniBitmapHolder.class.getDeclaredField("bitmap");
        bitmap.setAccessible(true);
        return (Bitmap) bitmap.get(holders.get(0));
    }

    @Test
    public void decodesSampledDownAndRotatedByExif() throws Exception {
        // 800x600 asked for at 100x100 comes back as 200x150, each side divided by 4. A factor of
        // 8 would give 100x75, short of 100 in height.
        Bitmap sampled = BaseAbstractFragment.decodeBitmap(photo(null), 100, 100);
        assertEquals(200, sampled.getWidth());
        assertEquals(150, sampled.getHeight());
        assertTrue(sampled.isMutable());

        // Orientation 6 (rotate 90): the 400x300 sample stands upright.
        Bitmap rotated = holdImage(photo("6"), 200);
        assertEquals(300, rotated.getWidth());
        assertEquals(400, rotated.getHeight());

        // Size 0 means 1536: no sampling; no EXIF tag: no rotation.
        assertEquals(800, holdImage(photo(null), 0).getWidth());
        // A missing file still gives a holder, without an image.
        assertNull(holdImage(new File(temp.getRoot(), "gone.jpg").getPath(), 200));
    }

    /**
     * Counts live threads whose name starts with RxNewThread, the prefix of RxJava's new-thread
     * scheduler, to tell when the helpers' background work has ended.
     */
    private static long rxThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("RxNewThread")).count();
    }

    @Test
    public void gcRequestsDecodesAndFailedLoadsEnd() throws Exception {
        long before = rxThreads();
        // The activity's callGarbageCollector is not public, so reflection opens it to subscribe
        // alongside the fragment's one.
        Method activityGc = BaseAbstractActivity.class.getDeclaredMethod("callGarbageCollector");
        activityGc.setAccessible(true);
        fragment.callGarbageCollector().subscribe();
        ((Observable<?>) activityGc.invoke(fragment.getActivity())).subscribe();
        holdImage(photo(null), 100);
        // All three jobs count as finished once the thread count falls back to where it began;
        // 5000 bounds the wait.
        AppHarness.idleUntil(() -> rxThreads() <= before, 5000);

        List<Object> ends = new ArrayList<>();
        // Both callbacks feed one list, so a Throwable in first place shows the missing file ends
        // the stream in an error before any item.
        fragment.getImage(new File(temp.getRoot(), "gone.jpg").getPath()).subscribe(ends::add, ends::add);
        AppHarness.idleUntil(() -> !ends.isEmpty(), 10000);
        assertTrue(ends.get(0) instanceof Throwable);
    }

    @Test
    public void progressDialogShowsAndHides() {
        // Hiding before anything was shown leaves the dialog field not showing.
        fragment.showProgress(false);
        assertFalse(fragment.dialog.isShowing());

        // Showing puts up a dialog reading "Processing", and hiding closes that same dialog.
        fragment.showProgress(true);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertTrue(AppHarness.screenText(fragment.getActivity()).contains("Processing"));

        fragment.showProgress(false);
        assertFalse(shown.isShowing());
    }
}
