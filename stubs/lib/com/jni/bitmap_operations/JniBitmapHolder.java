// Stand-in for com.jni.bitmap_operations.JniBitmapHolder (a JNI bitmap library not served by any
// reachable registry). Written from the callers: only the constructor. Instead of native memory it
// keeps a Java copy of the bitmap, so the caller may recycle the original.
package com.jni.bitmap_operations;

import android.graphics.Bitmap;

public class JniBitmapHolder {
    private final Bitmap bitmap;

    /**
     * @param bitmap copied; may be null, and then nothing is kept
     */
    public JniBitmapHolder(Bitmap bitmap) {
        this.bitmap = bitmap == null ? null : bitmap.copy(bitmap.getConfig(), true);
    }
}
