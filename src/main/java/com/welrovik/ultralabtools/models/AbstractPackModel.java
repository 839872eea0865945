/*
 * ActiveAndroid model base for a filter pack. Subclasses supply its name, whether it comes from
 * assets, its state and price, its product id, and a preview given both as a resource id and as a
 * file path.
 */
package com.welrovik.ultralabtools.models;

import com.activeandroid.Model;

/**
 * Stored filter pack. Packs are sorted by state, then by price, in the order the constants are
 * declared: installed before not installed, free before paid.
 */
public abstract class AbstractPackModel extends Model {

    public enum PackState {
        INSTALLED,
        NOT_INSTALLED
    }

    public enum PackPrice {
        FREE,
        PAID
    }

    public abstract String getPackName();

    public abstract boolean isFromAssets();

    public abstract PackState getPackState();

    public abstract PackPrice getPackPrice();

    public abstract String getProductId();

    public abstract int getPreviewPhotoResource();

    public abstract String getPreviewPhotoPath();
}
