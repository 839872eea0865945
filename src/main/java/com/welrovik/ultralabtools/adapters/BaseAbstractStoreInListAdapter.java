package com.welrovik.ultralabtools.adapters;

import android.content.Context;

import com.welrovik.ultralabtools.models.StoreDetailModel;

import java.util.List;

/**
 * Adapter of the side list that shows every item of a pack. A subclass supplies the row holder.
 */
public abstract class BaseAbstractStoreInListAdapter extends BaseAbstractAdapter<StoreDetailModel> {

    public BaseAbstractStoreInListAdapter(List<StoreDetailModel> originalItems, int layoutID, Context context) {
        super(originalItems, layoutID, context);
    }

    public BaseAbstractStoreInListAdapter(int layoutID, Context context) {
        super(layoutID, context);
    }
}
