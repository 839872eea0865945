/*
 * Stateless static helpers for dp conversion, bitmap subsampling, int comparison and hiding the
 * soft keyboard.
 */
package com.welrovik.ultralabtools.utils;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Small static helpers.
 */
public class Utils {

    /**
     * Converts dp to pixels with the display density, e.g. 16dp at density 2 gives 32.
     */
    public static float dpToPx(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * The largest power of two that keeps both decoded sides at least the requested size. The
     * options must hold the bounds from a decode with inJustDecodeBounds.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image that already fits within the requested size keeps inSampleSize 1.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Example: bounds of 4000x3000 with a 1000x1000 request give halves of 2000 and 1500.
            // Both pass at 1, so the size becomes 2; at 2, 750 fails the height check, so 2 is
            // returned and the decode is 2000x1500.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Same contract as Integer.compare.
     */
    public static int compare(int lhs, int rhs) {
        return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
    }

    public static void hideKeyboard(View view, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view only supplies its window token; flags of 0 ask for hiding with no extra
        // conditions.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
