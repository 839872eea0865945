/*
 * Applies a chain of GPUImage filters, built from one or more FilterModel entries, to a bitmap
 * that Glide is loading. The constructors store the application context, a bitmap pool and the
 * model list. transform asks each model for its filter and keeps only the usable ones in a filter
 * group. It then renders the input bitmap through that group and wraps the output with the pool.
 * getId joins the models' toString output into the key that identifies this transformation.
 */
package com.welrovik.ultralabtools.gpu.transformations;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.welrovik.ultralabtools.models.FilterModel;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;

public class GPUFilterTransformation implements Transformation<Bitmap> {

    private Context mContext;
    private BitmapPool mBitmapPool;
    private List<FilterModel> items;

    public GPUFilterTransformation(Context context, FilterModel item) {
        this(context, Glide.get(context).getBitmapPool(), item);
    }

    public GPUFilterTransformation(Context context, BitmapPool pool, FilterModel item) {
        mContext = context.getApplicationContext();
        mBitmapPool = pool;
        items = new ArrayList<>();
        items.add(item);
    }

    public GPUFilterTransformation(Context context, List<FilterModel> items) {
        this(context, Glide.get(context).getBitmapPool(), items);
    }

    public GPUFilterTransformation(Context context, BitmapPool pool, List<FilterModel> items) {
        mContext = context.getApplicationContext();
        mBitmapPool = pool;
        // The caller's list is kept as given, not copied, so later changes to it affect both
        // transform and getId.
        this.items = items;
    }

    @Override
    public Resource<Bitmap> transform(Resource<Bitmap> resource, int outWidth, int outHeight) {
        GPUImageFilterGroup gpuImageFilterGroup = new GPUImageFilterGroup();
        for (FilterModel item : items) {
            GPUImageFilter gpuImageFilter = item.getFilter(mContext);
            // The exact class is compared, so subclasses of GPUImageLookupFilter take the else
            // branch. A lookup filter whose bitmap failed to load is dropped, and a null filter is
            // skipped in both branches.
            if(gpuImageFilter != null && gpuImageFilter.getClass() == GPUImageLookupFilter.class){
                if(((GPUImageLookupFilter)gpuImageFilter).getBitmap() != null){
                    gpuImageFilterGroup.addFilter(gpuImageFilter);
                }
            }else if(gpuImageFilter != null){
                gpuImageFilterGroup.addFilter(gpuImageFilter);
            }
        }
        Resource<Bitmap> normalResult = null;
        // When no filter is usable, the input resource is given back unchanged without rendering.
        if(gpuImageFilterGroup.getFilters().isEmpty()){
            normalResult = resource;
        }else {
            Bitmap resultBitmap;
            try {
                Bitmap bitmap = resource.get();
                GPUImage gpuImage = new GPUImage(mContext);
                gpuImage.setImage(bitmap);
                gpuImage.setFilter(gpuImageFilterGroup);
                // Rebuilds the group's merged filter list from the filters added above before
                // rendering.
                gpuImageFilterGroup.updateMergedFilters();
                resultBitmap = gpuImage.getBitmapWithFilterApplied();
            } catch (Throwable e) {
                return resource;
            }
            normalResult = BitmapResource.obtain(resultBitmap, mBitmapPool);
        }
        return normalResult;
    }

    @Override
    public String getId() {
        // For example, two models give "{FilterModel{...},FilterModel{...},}", with a trailing
        // comma after each entry.
        StringBuilder result = new StringBuilder("{");
        for (FilterModel i : items) {
            result.append(i.toString()).append(",");
        }
        result.append("}");
        return result.toString();
    }
}
