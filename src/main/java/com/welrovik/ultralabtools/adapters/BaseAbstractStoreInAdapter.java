/*
 * Binds store detail items to rows whose height is 70% of the screen width, showing the uppercased
 * item title and loading the item preview with Glide over a placeholder. It also supplies a header
 * holder whose height is 75% of the screen height. Loads that do not come from the memory cache
 * report the pack title, the item title and the elapsed milliseconds to trackTime. Subclasses
 * provide the view IDs and the placeholder; these are called from the holder constructor, before
 * subclass field initializers run.
 */
package com.welrovik.ultralabtools.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.welrovik.ultralabtools.models.StoreDetailModel;
import com.welrovik.ultralabtools.models.StoreModel;

import java.util.List;

public abstract class BaseAbstractStoreInAdapter extends BaseAbstractAdapter<StoreDetailModel> {


    public BaseAbstractStoreInAdapter(List<StoreDetailModel> originalItems, int layoutID, Context context) {
        super(originalItems, layoutID, context);
    }

    public BaseAbstractStoreInAdapter(int layoutID, Context context) {

        super(layoutID, context);
    }


    /**
     * Overrides the base header factory so the header row gets the height-sized holder defined
     * below.
     */
    @NonNull
    @Override
    public HeaderViewHolder getHeaderViewHolder(View headerContainer) {
        return new HeaderViewHolder(headerContainer);
    }

    abstract protected void trackTime(String downloadTime);

    protected abstract class StoreInViewHolder extends BaseRecycleViewHolder<StoreDetailModel> {

        protected ImageView image;
        protected TextView name;

        protected Drawable itemBack;

        public StoreInViewHolder(View itemView) {
            super(itemView);
            itemView.getLayoutParams().height = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.7);
            itemView.invalidate();
            itemBack = getItemBackground();
            initialize(itemView);
        }

        /**
         * Unlike the pack adapter, hold uses name and image without null checks, so the layout
         * must contain both IDs.
         */
        protected void initialize(View itemView) {
            image = ((ImageView) itemView.findViewById(getImageId()));
            name = ((TextView) itemView.findViewById(getTitleId()));
        }

        protected abstract int getTitleId();

        protected abstract int getImageId();

        @Override
        public void hold(final StoreDetailModel item, int position) {
            name.setText(item.getTitle().toUpperCase());
            // The placeholder is set first so a recycled row does not show the previous item's
            // picture during the load.
            image.setImageDrawable(itemBack);
            Glide.with(getContext()).load(item.getItemPreview())
                    .listener(new RequestListener<String, GlideDrawable>() {
                        // Starts timing when hold builds the listener; storeItem works as a
                        // StoreModel because StoreDetailModel is assignable to it.
                        long startTime = System.currentTimeMillis();
                        StoreModel storeItem = item;

                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {

                            // Memory-cache hits are skipped so only disk or network loads are
                            // timed.
                            if (!isFromMemoryCache) {
                                StringBuilder result = new StringBuilder();
                                result.append("{");
                                // For pack "Bass" and item "Kick", loaded in 420 ms, the result is
                                // "{Name:Bass - Kick,Time:420}".
                                result.append("Name").append(":").append(this.storeItem.getPackTitle()).append(" - ").append(item.getTitle()).append(",");
                                result.append("Time").append(":").append((System.currentTimeMillis() - this.startTime)).append("}");
                                trackTime(result.toString());
                            }
                            // Returning false lets Glide still set the drawable into the image
                            // view.
                            return false;
                        }
                    }).into(image);

        }

        protected abstract Drawable getItemBackground();

    }

    public class HeaderViewHolder extends BaseAbstractAdapter.HeaderViewHolder {

        public HeaderViewHolder(View itemView) {
            super(itemView);
            // On a 1920 px tall screen the header becomes 1440 px tall; params must already exist
            // on the view.
            itemView.getLayoutParams().height = (int) (getContext().getResources().getDisplayMetrics().heightPixels * 0.75);
            itemView.invalidate();
        }
    }
}
