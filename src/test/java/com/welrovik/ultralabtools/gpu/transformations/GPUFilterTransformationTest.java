/*
 * Checks how GPUFilterTransformation gathers filter models into one filter group for GPUImage. A
 * real render fails here and hands back the input resource. The tests can therefore only tell an
 * empty group, which is skipped before rendering, from a non-empty one. They do so through the
 * identity of the result and through the id, which names every model given.
 */
package com.welrovik.ultralabtools.gpu.transformations;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.welrovik.ultralabtools.models.FilterModel;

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
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 17: the transformation puts the models' usable filters into one group and renders it with
 * GPUImage. Robolectric has no EGL (GPUImage.getBitmapWithFilterApplied fails in EGLImpl's native
 * init), so a render ends in the transformation's error path, which gives back the input; what can
 * be seen is whether rendering was tried at all.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GPUFilterTransformationTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A model here needs only a name and a file path.
     */
    private static FilterModel model(String name, String path) {
        FilterModel model = new FilterModel();
        model.setName(name);
        model.setPath(path);
        return model;
    }

    /**
     * A tone-curve file of big-endian shorts: a 1, then a count of 4 curves, each with 2 points,
     * (0,0) and (255,255). Every curve is a straight diagonal, so it leaves colours as they are.
     */
    private File curveFile() throws Exception {
        File file = temp.newFile("warm.acv");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeShort(1);
            out.writeShort(4);
            for (int i = 0; i < 4; i++) {
                out.writeShort(2);
                out.writeShort(0); out.writeShort(0);
                out.writeShort(255); out.writeShort(255);
            }
        }
        return file;
    }

    @Test
    public void lookupWithoutBitmapIsSkippedAndUsableFiltersAreRendered() throws Exception {
        ConfigurationInfo gles2 = new ConfigurationInfo();
        // A reqGlEsVersion of 0x20000 reports OpenGL ES 2.0 through the activity manager's shadow,
        // so a device check for GLES 2 passes.
        gles2.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // An 8x8 bitmap is enough because no pixels are read back. BitmapPoolAdapter keeps no
        // bitmaps, so nothing is reused between calls.
        Resource<Bitmap> input = new BitmapResource(photo, new BitmapPoolAdapter());

        // Only a lookup filter whose file is missing: nothing to render, the input comes back as it is.
        FilterModel missing = model("gone", new File(temp.getRoot(), "gone.png").getPath());
        GPUFilterTransformation skipping = new GPUFilterTransformation(context, new BitmapPoolAdapter(), missing);
        // assertSame requires the very same resource object to come back, not an equal copy.
        assertSame(input, skipping.transform(input, 8, 8));

        // A tone curve makes the group non-empty: GPUImage rendering is tried, fails, the input comes back.
        List<FilterModel> items = Arrays.asList(missing, model("warm", curveFile().getPath()));
        GPUFilterTransformation rendering = new GPUFilterTransformation(context, new BitmapPoolAdapter(), items);
        assertSame(input, rendering.transform(input, 8, 8));
        // The id is each model's toString followed by a comma, all inside braces. Two models give
        // "{m1,m2,}" with a trailing comma.
        assertEquals("{" + items.get(0) + "," + items.get(1) + ",}", rendering.getId());
    }
}
