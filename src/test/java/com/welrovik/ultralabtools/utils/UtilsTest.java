package com.welrovik.ultralabtools.utils;

import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** calculateInSampleSize: the largest power of two that keeps both sides at least the requested size. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private static int sample(int width, int height, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        return Utils.calculateInSampleSize(options, reqWidth, reqHeight);
    }

    @Test
    public void samplesByPowersOfTwoWithoutGoingBelowTheRequest() {
        assertEquals(4, sample(1000, 1000, 250, 250));
        assertEquals(2, sample(1000, 1000, 251, 251));
        // Large enough already, or one side would drop below its request: no sampling.
        assertEquals(1, sample(200, 100, 200, 100));
        assertEquals(1, sample(1000, 100, 100, 100));
        assertEquals(1, sample(50, 50, 100, 100));
    }
}
