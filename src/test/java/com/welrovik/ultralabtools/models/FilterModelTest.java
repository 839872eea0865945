/*
 * Writes filter files to disk and checks the filters a FilterModel builds from them. A curve file
 * gives a tone-curve filter, whose parsed points are read back through reflection. A PNG gives a
 * lookup filter, and no path gives a plain filter. A second test uses missing and cut-short files
 * and checks that the filter type still follows the file name while the content stays at its
 * default. The last test walks the overlay modes through getNext.
 */
package com.welrovik.ultralabtools.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import com.welrovik.ultraweather.AppHarness;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Job 17: a filter model builds its tone-curve or lookup filter from its file; overlay modes cycle. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterModelTest {

    /**
     * JUnit makes a new empty folder before each test and deletes it afterwards, so file names
     * such as "cool.png" can repeat across tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /** A Photoshop curve file: version, curve count, then per curve its point count and (y, x) points. */
    static File writeCurve(File file, int... rgbPoints) throws Exception {
        // DataOutputStream writes each short big-endian, two bytes per value.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeShort(1);
            out.writeShort(4);
            // The point count is half the number of values, so callers must pass an even number of
            // values; with an odd number the count would not match the shorts written. Six values,
            // as in the first test, give a count of 3.
            out.writeShort(rgbPoints.length / 2);
            for (int p : rgbPoints) out.writeShort(p);
            // The three remaining curves are each a straight line of two points, (0,0) and
            // (255,255), so only the first curve carries the test's shape.
            for (int i = 0; i < 3; i++) {
                out.writeShort(2);
                out.writeShort(0); out.writeShort(0);
                out.writeShort(255); out.writeShort(255);
            }
        }
        return file;
    }

    static File writeLut(File file) throws Exception {
        // The bitmap is 64 pixels wide, which the lookup test reads back from the filter's bitmap;
        // every pixel gets the same color.
        Bitmap lut = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        lut.eraseColor(0xff336699);
        try (FileOutputStream out = new FileOutputStream(file)) {
            lut.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static FilterModel model(String path) {
        FilterModel model = new FilterModel();
        model.setPath(path);
        return model;
    }

    @Test
    public void buildsToneCurveOrLookupFilterFromItsFile() throws Exception {
        // y,x pairs: (0,0) (200,128) (255,255); ".ACV" in upper case is a curve too.
        File acv = writeCurve(temp.newFile("warm.ACV"), 0, 0, 200, 128, 255, 255);
        List<GPUImageFilter> delivered = new ArrayList<>();
        // The filter arrives through a subscription, so the test runs the main looper for up to
        // five seconds until the first one has been added.
        model(acv.getPath()).getFilterRx(context).subscribe(delivered::add);
        AppHarness.idleUntil(() -> !delivered.isEmpty(), 5000);
        GPUImageToneCurveFilter curve = (GPUImageToneCurveFilter) delivered.get(0);
        PointF[] points = (PointF[]) field(curve, "mRgbCompositeControlPoints");
        assertEquals(3, points.length);
        // The stored points are scaled to 0..1, so the pair (200,128) becomes x = 128/255 ≈ 0.502
        // and y = 200/255 ≈ 0.784.
        assertEquals(128 / 255f, points[1].x, 1e-6);
        assertEquals(200 / 255f, points[1].y, 1e-6);

        FilterModel lutModel = model(writeLut(temp.newFile("cool.png")).getPath());
        GPUImageLookupFilter lookup = (GPUImageLookupFilter) lutModel.getFilter(context);
        assertEquals(64, lookup.getBitmap().getWidth());
        // getFilter builds a new filter object on every call.
        assertNotSame(lookup, lutModel.getFilter(context));

        // No path: a plain pass-through filter.
        assertSame(GPUImageFilter.class, model(null).getFilter(context).getClass());
    }

    @Test
    public void unreadableFilesGiveTheFilterWithoutCurveOrBitmap() throws Exception {
        // The file never exists; the ".png" name alone decides that a lookup filter comes back,
        // and it holds no bitmap.
        GPUImageFilter missingLut = model(new File(temp.getRoot(), "gone.png").getPath()).getFilter(context);
        assertNull(((GPUImageLookupFilter) missingLut).getBitmap());

        File truncated = temp.newFile("cut.acv");
        // Only the two-byte version is written, so the file ends before any curve count.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(truncated))) {
            out.writeShort(1);
        }
        // The cast itself checks that a ".acv" name gives a tone-curve filter even though the file
        // cannot be parsed.
        GPUImageToneCurveFilter curve = (GPUImageToneCurveFilter) model(truncated.getPath()).getFilter(context);
        // The default straight curve stays.
        PointF middle = ((PointF[]) field(curve, "mRgbCompositeControlPoints"))[1];
        assertEquals(0.5f, middle.x, 1e-6);
        assertEquals(0.5f, middle.y, 1e-6);

        // A missing asset: the type still follows the name.
        FilterModel asset = model("filters/none/gone.acv");
        asset.setFromAssets(true);
        assertTrue(asset.getFilter(context) instanceof GPUImageToneCurveFilter);
    }

    @Test
    public void overlayModesCycleInDeclarationOrder() {
        FilterModel.OverlayMode[] modes = FilterModel.OverlayMode.values();
        FilterModel.OverlayMode mode = new FilterModel().getOverlayMode();
        assertSame(FilterModel.OverlayMode.NORMAL, mode);
        // After one step per declared mode the walk must land back on NORMAL, so getNext of the
        // last mode wraps to the first. With three modes, NORMAL passes through the other two and
        // returns after three calls.
        for (int i = 0; i < modes.length; i++) {
            assertSame(modes[i], mode);
            mode = mode.getNext();
        }
        assertSame(FilterModel.OverlayMode.NORMAL, mode);
    }

    static Object field(Object target, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself, not its superclasses, so the
        // field must be declared on the exact filter class. setAccessible lets the test read a
        // private field.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
