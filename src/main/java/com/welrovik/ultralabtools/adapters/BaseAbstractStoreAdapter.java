/*
 * Binds store pack entries to list rows whose height is set to 70% of the screen width. Each bind
 * logs an impression event, fills the title, size and author labels, sets the price label's colour
 * and text from the pack's type, and loads the preview picture with Glide over a placeholder
 * drawable. Image loads that do not come from the memory cache report their elapsed time to
 * trackTime. Subclasses supply the view IDs, colour resource IDs and placeholder. The holder
 * constructor calls getItemBackground and the ID getters before any subclass field initializers
 * run, so those methods must not depend on subclass instance fields.
 */
package com.welrovik.ultralabtools.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.welrovik.ultralabtools.R;
import com.welrovik.ultralabtools.models.StoreModel;
import com.welrovik.ultralabtools.tasks.events.EventHandler;

import java.util.List;

public abstract class BaseAbstractStoreAdapter extends BaseAbstractAdapter<StoreModel> {

    public BaseAbstractStoreAdapter(List<StoreModel> originalItems, int layoutID, Context context) {
        super(originalItems, layoutID, context);
    }

    public BaseAbstractStoreAdapter(int layoutID, Context context) {
        super(layoutID, context);
    }


    abstract protected void trackTime(String downloadTime);

    protected abstract class StoreViewHolder extends BaseRecycleViewHolder<StoreModel> {

        protected ImageView image;
        protected TextView title;
        protected TextView size;
        protected TextView author;
        protected TextView price;

        protected Drawable itemBack;

        public StoreViewHolder(View itemView) {
            super(itemView);
            // Relies on itemView already carrying layout params, as a row inflated against its
            // parent does; a 1080 px wide screen gives 756 px tall rows.
            itemView.getLayoutParams().height = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.7);
            itemView.invalidate();
            itemBack = getItemBackground();
            initialize(itemView);
        }

        /**
         * Looks up each view once per holder; any lookup may come back null, and the null checks
         * in hold and setText let a layout omit that view.
         */
        protected void initialize(View itemView) {
            image = ((ImageView) itemView.findViewById(getImageId()));
            title = ((TextView) itemView.findViewById(getTitleId()));
            size = ((TextView) itemView.findViewById(getSizeId()));
            author = ((TextView) itemView.findViewById(getAuthorId()));
            price = ((TextView) itemView.findViewById(getPriceId()));
        }

        protected abstract int getPriceId();

        protected abstract int getAuthorId();

        protected abstract int getSizeId();

        protected abstract int getTitleId();

        protected abstract int getImageId();

        @Override
        public void hold(final StoreModel item, int position) {
            // Fires on every bind, so a row that is recycled and scrolled back into view logs
            // another impression.
            EventHandler.event(EventHandler.Events.EVENT_PACK_IMPRESSION, getContext(), item.getProductId());

            // For a size of 12 this gives "12 " followed by the effects_included string,
            // uppercased later when set.
            String sizeText = item.getSize() + " " + getContext().getString(R.string.effects_included);
            String authorText = "BY " + item.getPackAuthor().toUpperCase();

            if (image != null) {
                // Shows the placeholder first so a recycled row does not keep the previous pack's
                // picture while the new one loads.
                image.setImageDrawable(itemBack);
                Glide.with(getContext()).load(item.getPackPreview())
                        .listener(new RequestListener<String, GlideDrawable>() {
                            // Captured when the listener is built inside hold, so the measured
                            // time runs from binding to the image being ready.
                            long startTime = System.currentTimeMillis();
                            StoreModel storeItem = item;

                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                // Returning false leaves failure handling to Glide's normal path.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {

                                // Memory-cache hits are skipped so they do not report near-zero
                                // load times.
                                if (!isFromMemoryCache) {
                                    StringBuilder result = new StringBuilder();
                                    result.append("{");
                                    result.append("Name").append(":").append(this.storeItem.getPackTitle()).append(",");
                                    // A pack titled "Bass" that took 350 ms yields
                                    // "{Name:Bass,Time:350}".
                                    result.append("Time").append(":").append((System.currentTimeMillis() - this.startTime)).append("}");
                                    trackTime(result.toString());
                                }
                                // Returning false lets Glide still place the resource into the
                                // image view.
                                return false;
                            }
                        }).into(image);
            }

            setText(title, item.getPackTitle().toUpperCase());
            setText(size, sizeText.toUpperCase());
            setText(author, authorText);

            // A type not covered by any case leaves the price label with the colour and text the
            // recycled row last had.
            switch (item.getType()) {
                case ACTION:
                    setPriceColor(getContext().getResources().getColor(getColorLabelAction()));
                    setText(price, item.getDisplayPackPrice().toUpperCase());
                    break;
                case FREE:
                    setPriceColor(getContext().getResources().getColor(getColorLabelFree()));
                    setText(price, item.getDisplayPackPrice().toUpperCase());
                    break;
                case PAID:
                    setPriceColor(getContext().getResources().getColor(getColorLabelBuy()));
                    setText(price, item.getDisplayPackPrice().toUpperCase());
                    break;
                // Purchased packs use the downloaded colour but still show the price text.
                case PURCHASED:
                    setPriceColor(getContext().getResources().getColor(getColorLabelDownloaded()));
                    setText(price, item.getDisplayPackPrice().toUpperCase());
                    break;
                case DOWNLOADED:
                    setPriceColor(getContext().getResources().getColor(getColorLabelDownloaded()));
                    setText(price, getContext().getResources().getString(R.string.downloaded));
                    break;
                case DOWNLOADING:
                    setPriceColor(getContext().getResources().getColor(getColorLabelDownloaded()));
                    setText(price, getContext().getResources().getString(R.string.downloading));
                    break;
                // Locked packs show the same colour and downloaded text as DOWNLOADED.
                case LOCKED:
                    setPriceColor(getContext().getResources().getColor(getColorLabelDownloaded()));
                    setText(price, getContext().getResources().getString(R.string.downloaded));
                    break;

            }
        }

        protected abstract int getColorLabelDownloaded();

        protected abstract int getColorLabelBuy();

        protected abstract int getColorLabelFree();

        protected abstract int getColorLabelAction();

        /**
         * Takes an already resolved colour value, not a resource ID, and does nothing when the
         * layout has no price view.
         */
        protected void setPriceColor(int color) {
            try {
                if (price != null)
                    price.setTextColor(color);
            } catch (Resources.NotFoundException e) {
            }
        }

        protected void setText(TextView textView, String value) {
            if (textView != null)
                textView.setText(value);
        }

        protected abstract Drawable getItemBackground();

    }
}
