/*
 * Holds the Android permission groups as string arrays that implementing activities and fragments
 * read directly as inherited constants. ALL_PERMISSIONS repeats every entry of the three groups in
 * one array, so a change to a group has to be made in it as well.
 */
package com.welrovik.ultralabtools;

import android.Manifest;

/**
 * Permission groups requested by the activities and fragments that implement this interface.
 */
public interface BaseConstants {

    /**
     * Index 0 is the fine location and index 1 the coarse location; callers check both by index.
     */
    String[] PERMISSIONS_LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Both storage permissions in one array, so they are requested and checked as a pair.
     */
    String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * A single-entry array, so the camera permission goes through the same array-based calls as
     * the other groups.
     */
    String[] PERMISSIONS_CAMERA = {
            Manifest.permission.CAMERA
    };

    /**
     * Everything above, asked for at once when a BaseAbstractActivity is created.
     */
    String[] ALL_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };
}
