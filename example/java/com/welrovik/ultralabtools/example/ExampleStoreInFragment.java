/*
 * Fills in the library's pack detail screen. Most methods only map the base fragment's parts to
 * layout and view ids: header, item list, footer, download and buy buttons, the offer panel and
 * the side list. boughtItem carries out a purchase through BillingStandIn and logs it through the
 * activity. Adapter draws the pack's items from example_pack_item. ListAdapter draws the side
 * list, one title per row.
 */
package com.welrovik.ultralabtools.example;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.welrovik.ultralabtools.R;
import com.welrovik.ultralabtools.adapters.BaseAbstractStoreInAdapter;
import com.welrovik.ultralabtools.adapters.BaseAbstractStoreInListAdapter;
import com.welrovik.ultralabtools.fragments.BaseAbstractStoreInFragment;
import com.welrovik.ultralabtools.models.StoreDetailModel;

import rx.Observable;
import stubserver.BillingStandIn;

/**
 * Example pack screen: header, items, the download/buy/action button, the offer panel and the
 * side list of all items. Purchases ask the billing stand-in.
 */
public class ExampleStoreInFragment extends BaseAbstractStoreInFragment<ExampleStoreActivity> {

    @Override
    protected Observable<String> boughtItem(String productId) {
        // fromCallable defers the purchase until the stream is subscribed and runs it on the
        // subscribing thread. An exception thrown by purchase reaches the subscriber as an error
        // rather than a thrown exception.
        return Observable.fromCallable(() -> BillingStandIn.purchase(productId))
                .doOnNext(sku -> {
                    // A null product id means nothing was bought. It is not tracked, but it still
                    // goes on to the subscriber.
                    if (sku != null)
                        transactionHandler.trackPurchase(sku, storeModel.getPackTitle());
                });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.example_store_in;
    }

    @Override
    protected BaseAbstractStoreInAdapter getAdapter() {
        return new Adapter(getActivity());
    }

    @Override
    protected BaseAbstractStoreInListAdapter getListAdapter() {
        return new ListAdapter(getActivity());
    }

    /**
     * Footer and header return layout resources to be inflated, while the other getters return ids
     * of views inside example_store_in.
     */
    @Override
    protected int getFooterViewId() {
        return R.layout.example_store_in_footer;
    }

    @Override
    protected int getStoreInListTitle() {
        return R.id.example_list_title;
    }

    @Override
    protected int getHeaderViewId() {
        return R.layout.example_store_in_header;
    }

    /**
     * Ids from here down must all exist in the inflated layouts, because the base fragment looks
     * each one up.
     */
    @Override
    protected int getListId() {
        return R.id.example_pack_items;
    }

    @Override
    protected int getOfferViewId() {
        return R.id.example_offer;
    }

    @Override
    protected int getActionViewId() {
        return R.id.example_action_panel;
    }

    @Override
    protected int getStoreInListViewId() {
        return R.id.example_list_panel;
    }

    @Override
    protected int getStoreInListId() {
        return R.id.example_list_items;
    }

    @Override
    protected int getCloseStoreInListButton() {
        return R.id.example_list_close;
    }

    @Override
    protected int getCloseOfferButtonId() {
        return R.id.example_offer_close;
    }

    @Override
    protected int getProgressId() {
        return R.id.example_pack_progress;
    }

    @Override
    protected int getTitleId() {
        return R.id.example_pack_title;
    }

    @Override
    protected int getBackButtonId() {
        return R.id.example_pack_back;
    }

    @Override
    protected int getDownloadButtonId() {
        return R.id.example_download;
    }

    @Override
    protected int getDownloadButtonTitleId() {
        return R.id.example_download_title;
    }

    /**
     * The pack's buy button and the offer's buy button are separate ids, so each can start its own
     * purchase.
     */
    @Override
    protected int getActionButtonId() {
        return R.id.example_buy_pack;
    }

    @Override
    protected int getOfferActionId() {
        return R.id.example_buy_offer;
    }

    @Override
    protected int getOfferDescriptionId() {
        return R.id.example_offer_description;
    }

    @Override
    protected int getHeaderTitleId() {
        return R.id.example_header_title;
    }

    @Override
    protected int getHeaderDescription() {
        return R.id.example_header_description;
    }

    @Override
    protected int getHeaderImageId() {
        return R.id.example_header_image;
    }

    /**
     * Item rows of the pack. Each StoreDetailModel gets a title, an image and a background, and
     * preview load times are logged.
     */
    static class Adapter extends BaseAbstractStoreInAdapter {

        Adapter(Context context) {
            super(R.layout.example_pack_item, context);
        }

        @Override
        protected void trackTime(String downloadTime) {
            Log.d("example", "item preview loaded: " + downloadTime);
        }

        @Override
        protected BaseRecycleViewHolder<StoreDetailModel> createViewHolder(View v) {
            // Only the title and image ids inside example_pack_item are supplied; the base holder
            // binds the item to them.
            return new StoreInViewHolder(v) {
                @Override
                protected int getTitleId() {
                    return R.id.example_item_title;
                }

                @Override
                protected int getImageId() {
                    return R.id.example_item_image;
                }

                @Override
                protected Drawable getItemBackground() {
                    // Built anew for every row, as in the store list adapter.
                    return new ColorDrawable(Color.LTGRAY);
                }
            };
        }
    }

    /** Side list of every item of the pack, one title a row. */
    static class ListAdapter extends BaseAbstractStoreInListAdapter {

        ListAdapter(Context context) {
            // The platform's simple_list_item_1 layout has a TextView as its root view, which is
            // what allows hold to cast itemView directly.
            super(android.R.layout.simple_list_item_1, context);
        }

        @Override
        protected BaseRecycleViewHolder<StoreDetailModel> createViewHolder(View v) {
            // A minimal holder that writes only the item's title; position is not used.
            return new BaseRecycleViewHolder<StoreDetailModel>(v) {
                @Override
                public void hold(StoreDetailModel item, int position) {
                    ((TextView) itemView).setText(item.getTitle());
                }
            };
        }
    }
}
