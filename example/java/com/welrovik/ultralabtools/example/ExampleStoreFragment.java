/*
 * Fills in the store list screen of the library. It gives the base fragment the layout, list,
 * progress, back and gift view ids. The Adapter builds each pack row from example_store_item with
 * its own view ids and label colours. A tap on a pack goes to openStoreInFragment, which swaps in
 * ExampleStoreInFragment through the activity. The restore button calls the activity's
 * restorePurchases.
 */
package com.welrovik.ultralabtools.example;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.welrovik.ultralabtools.R;
import com.welrovik.ultralabtools.adapters.BaseAbstractStoreAdapter;
import com.welrovik.ultralabtools.fragments.BaseAbstractStoreFragment;
import com.welrovik.ultralabtools.models.StoreModel;
import com.welrovik.ultralabtools.services.BaseAbstractService;

/**
 * Example store screen: the pack list, the gift code and restore buttons; a pack opens
 * ExampleStoreInFragment.
 */
public class ExampleStoreFragment extends BaseAbstractStoreFragment<ExampleStoreActivity> {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // transactionHandler is typed as ExampleStoreActivity through the generic parameter, which
        // is what makes restorePurchases callable here. super must run first so the base fragment
        // has set transactionHandler and its own views.
        view.findViewById(R.id.example_store_restore).setOnClickListener(v -> transactionHandler.restorePurchases());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.example_store;
    }

    @Override
    protected int getGiftId() {
        return R.id.example_store_gift;
    }

    /**
     * Nothing more is needed once the service is available; the base fragment's own handling is
     * enough.
     */
    @Override
    protected void onServiceRequested(BaseAbstractService baseImageService) {
    }

    @Override
    protected void openStoreInFragment(Bundle b) {
        // The bundle prepared by the base fragment for the chosen pack goes unchanged to the
        // detail screen, which reads the pack from it.
        transactionHandler.changeFragment(b, new ExampleStoreInFragment());
    }

    @Override
    protected int getListId() {
        return R.id.example_store_list;
    }

    @Override
    protected int getProgressId() {
        return R.id.example_store_progress;
    }

    @Override
    protected int getBackButtonId() {
        return R.id.example_store_back;
    }

    @Override
    protected BaseAbstractStoreAdapter getAdapter() {
        // A new adapter each time it is asked for; the base fragment decides when to ask.
        return new Adapter(getActivity());
    }

    /**
     * Pack rows of the store list. The base adapter binds StoreModel items, and this subclass only
     * adds timing logs and view ids.
     */
    static class Adapter extends BaseAbstractStoreAdapter {

        Adapter(Context context) {
            super(R.layout.example_store_item, context);
        }

        @Override
        protected void trackTime(String downloadTime) {
            // Receives the preview load time as the base adapter formats it and only logs it.
            Log.d("example", "preview loaded: " + downloadTime);
        }

        @Override
        protected BaseRecycleViewHolder<StoreModel> createViewHolder(View v) {
            // Gives each row the view ids for price, author, size, title and image inside
            // example_store_item. It also gives the label colours used for the downloaded, buy,
            // free and action states. Every id must exist in that row layout or the base holder
            // will not find its views.
            return new StoreViewHolder(v) {
                @Override
                protected int getPriceId() {
                    return R.id.example_pack_price;
                }

                @Override
                protected int getAuthorId() {
                    return R.id.example_pack_author;
                }

                @Override
                protected int getSizeId() {
                    return R.id.example_pack_size;
                }

                @Override
                protected int getTitleId() {
                    return R.id.example_pack_name;
                }

                @Override
                protected int getImageId() {
                    return R.id.example_pack_image;
                }

                @Override
                protected int getColorLabelDownloaded() {
                    // These return colour resource ids, not colour values; the base holder
                    // resolves them.
                    return R.color.example_label_downloaded;
                }

                @Override
                protected int getColorLabelBuy() {
                    return R.color.example_label_buy;
                }

                @Override
                protected int getColorLabelFree() {
                    return R.color.example_label_free;
                }

                @Override
                protected int getColorLabelAction() {
                    return R.color.example_label_action;
                }

                @Override
                protected Drawable getItemBackground() {
                    // A new drawable on each call, so rows never share one drawable's state.
                    return new ColorDrawable(Color.LTGRAY);
                }
            };
        }
    }
}
