/*
 * Fixes BaseAbstractAdapter's item type to StoreDetailModel and starts with an empty item list; a
 * subclass only builds the row holder.
 */
package com.welrovik.ultralabtools.adapters;

import android.content.Context;

import com.welrovik.ultralabtools.models.StoreDetailModel;

/**
 * Adapter of the side list that shows every item of a pack. A subclass supplies the row holder.
 */
public abstract class BaseAbstractStoreInListAdapter extends BaseAbstractAdapter<StoreDetailModel> {

    public BaseAbstractStoreInListAdapter(int layoutID, Context context) {
        super(layoutID, context);
    }
}
