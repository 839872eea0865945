/*
 * A persisted description of one image filter (name, file path, pack, and whether the file lives
 * in the app assets) that builds a GPUImage filter on demand. getFilter picks the filter type from
 * the path's extension. An ".acv" file becomes a tone curve read from a stream, any other path is
 * decoded as a lookup bitmap, and a null path yields a plain GPUImageFilter. getFilterRx does the
 * same work on a new thread and delivers the result on the main thread. OverlayMode lists the
 * blend filters and cycles through them in a fixed order.
 */
package com.welrovik.ultralabtools.models;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import jp.co.cyberagent.android.gpuimage.GPUImageColorBurnBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageColorDodgeBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageDifferenceBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageExclusionBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHardLightBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLightenBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageMultiplyBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageOverlayBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageScreenBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSoftLightBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

@Table(name = "Filters")
public class FilterModel extends AbstractFilterModel {
    @Column(name = "name")
    private String name;
    @Column(name = "path")
    private String path;
    @Column(name = "packName")
    private String packName;
    @Column(name = "fromAssets")
    private boolean fromAssets = false;
    /**
     * This column is the foreign key that FiltersPackModel.getFilters queries with getMany to find
     * a pack's filters.
     */
    @Column(name = "FiltersPackModel")
    private FiltersPackModel packModel;
    private boolean isSelected = false;
    private String previewPhotoPath;
    private OverlayMode overlayMode = OverlayMode.NORMAL;

    public boolean isSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    @Override
    public Observable<GPUImageFilter> getFilterRx(final Context context) {
        return Observable.create(new Observable.OnSubscribe<GPUImageFilter>() {
            @Override
            public void call(Subscriber<? super GPUImageFilter> subscriber) {
                // Because of subscribeOn, getFilter runs on a thread from Schedulers.newThread,
                // and the single filter reaches the subscriber on the Android main thread.
                subscriber.onNext(getFilter(context));
            }
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread());
    }

    @Override
    public GPUImageFilter getFilter(final Context context) {
        // Locking on the model makes concurrent calls for the same model, such as several
        // getFilterRx threads, build their filters one at a time. Each call still returns a new
        // filter instance.
        synchronized (this) {
            GPUImageFilter result;
            if (path == null) {
                result = new GPUImageFilter();
            } else {
                // The extension is the text after the last dot. "curves/warm.acv" splits into
                // ["curves/warm", "acv"] and gives true, and "lut.png" gives false. A path with no
                // dot is compared whole.
                boolean isACV = path.split("\\.")[path.split("\\.").length - 1].equalsIgnoreCase("acv");
                if (isACV) {
                    result = new GPUImageToneCurveFilter();
                } else {
                    result = new GPUImageLookupFilter();
                }
                // With fromAssets the path is resolved inside the APK assets through
                // AssetManager.open; otherwise it is a file-system path.
                if (fromAssets) {
                    InputStream inputStream = null;
                    try {
                        AssetManager assetManager = context.getAssets();
                        inputStream = assetManager.open(path);
                        if (isACV) {
                            ((GPUImageToneCurveFilter) result).setFromCurveFileInputStream(inputStream);
                        } else {
                            ((GPUImageLookupFilter) result).setBitmap(BitmapFactory.decodeStream(inputStream));
                        }
                        // The stream is closed here on success and again in the catch on failure.
                        // After an error the filter is still returned, without its curve or
                        // bitmap.
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        try {
                            if (inputStream != null) inputStream.close();
                        } catch (Throwable ignored) {
                        }
                    }

                } else {
                    if (isACV) {
                        InputStream inputStream = null;
                        try {
                            inputStream = new FileInputStream(new File(path));
                            ((GPUImageToneCurveFilter) result).setFromCurveFileInputStream(inputStream);
                            if (inputStream != null) {
                                inputStream.close();
                            }
                        } catch (Throwable e) {
                            try {
                                if (inputStream != null) inputStream.close();
                            } catch (Throwable ignored) {
                            }
                        }
                    } else {
                        try {
                            ((GPUImageLookupFilter) result).setBitmap(BitmapFactory.decodeFile(path));
                        } catch (Throwable e) {
                        }
                    }
                }
            }
            return result;
        }
    }

    public OverlayMode getOverlayMode() {
        return overlayMode;
    }

    public void setOverlayMode(OverlayMode overlayMode) {
        this.overlayMode = overlayMode;
    }


    /**
     * Each constant holds one filter instance, created once when the enum class loads. Every model
     * set to the same mode therefore shares that filter object and its state.
     */
    public enum OverlayMode {
        NORMAL(new GPUImageLookupFilter()),
        BLEND_SCREEN(new GPUImageScreenBlendFilter()),
        BLEND_LIGHTEN(new GPUImageLightenBlendFilter()),
        BLEND_OVERLAY(new GPUImageOverlayBlendFilter()),
        BLEND_SOFT_LIGHT(new GPUImageSoftLightBlendFilter()),
        BLEND_HARD_LIGHT(new GPUImageHardLightBlendFilter()),
        BLEND_MULTIPLY(new GPUImageMultiplyBlendFilter()),
        BLEND_COLOR_BURN(new GPUImageColorBurnBlendFilter()),
        BLEND_COLOR_DODGE(new GPUImageColorDodgeBlendFilter()),
        BLEND_EXCLUSION(new GPUImageExclusionBlendFilter()),
        BLEND_DIFFERENCE(new GPUImageDifferenceBlendFilter())
        ;

        private GPUImageTwoInputFilter filter;

        OverlayMode(GPUImageTwoInputFilter filter) {
            this.filter = filter;
        }

        public GPUImageTwoInputFilter getFilter() {
            return filter;
        }

        /**
         * The cycle runs NORMAL, SCREEN, LIGHTEN, OVERLAY, SOFT_LIGHT, HARD_LIGHT, MULTIPLY,
         * COLOR_BURN, COLOR_DODGE, EXCLUSION, DIFFERENCE and back to NORMAL. Every constant has a
         * case, so the default is never taken.
         */
        public OverlayMode getNext(){
            switch (this){
                case NORMAL:{
                    return BLEND_SCREEN;
                }
                case BLEND_SCREEN:{
                    return BLEND_LIGHTEN;
                }
                case BLEND_LIGHTEN:{
                    return BLEND_OVERLAY;
                }
                case BLEND_OVERLAY:{
                    return BLEND_SOFT_LIGHT;
                }
                case BLEND_SOFT_LIGHT:{
                    return BLEND_HARD_LIGHT;
                }
                case BLEND_HARD_LIGHT:{
                    return BLEND_MULTIPLY;
                }
                case BLEND_MULTIPLY:{
                    return BLEND_COLOR_BURN;
                }
                case BLEND_COLOR_BURN:{
                    return BLEND_COLOR_DODGE;
                }
                case BLEND_COLOR_DODGE:{
                    return BLEND_EXCLUSION;
                }
                case BLEND_EXCLUSION:{
                    return BLEND_DIFFERENCE;
                }
                case BLEND_DIFFERENCE:{
                    return NORMAL;
                }
                default:{
                    return NORMAL;
                }
            }
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPackName() {
        return packName;
    }

    public void setPackName(String packName) {
        this.packName = packName;
    }

    public boolean isFromAssets() {
        return fromAssets;
    }

    public void setFromAssets(boolean fromAssets) {
        this.fromAssets = fromAssets;
    }

    public void setPackModel(FiltersPackModel packModel) {
        this.packModel = packModel;
    }

    @Override
    public String toString() {
        // GPUFilterTransformation.getId builds its key from this string, so changing the format
        // changes cache keys. The string includes previewPhotoPath, which equals ignores.
        final StringBuffer sb = new StringBuffer("FilterModel{");
        sb.append("fromAssets=").append(fromAssets);
        sb.append(", name='").append(name).append('\'');
        sb.append(", path='").append(path).append('\'');
        sb.append(", packName='").append(packName).append('\'');
        sb.append(", previewPhotoPath='").append(previewPhotoPath).append('\'');
        sb.append('}');
        return sb.toString();
    }

    public void setPreviewPhotoPath(String previewPhotoPath) {
        this.previewPhotoPath = previewPhotoPath;
    }

    public String getPreviewPhotoPath() {
        return previewPhotoPath;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass is compared rather than using instanceof, so a subclass instance never equals a
        // FilterModel.
        if (o == null || getClass() != o.getClass()) return false;

        FilterModel that = (FilterModel) o;

        // Each negated ternary is a null-safe equality check: two nulls match, and otherwise
        // equals decides.
        return fromAssets == that.fromAssets
                && !(name != null ? !name.equals(that.name) : that.name != null)
                && !(path != null ? !path.equals(that.path) : that.path != null)
                && !(packName != null ? !packName.equals(that.packName) : that.packName != null);

    }

    @Override
    public int hashCode() {
        // Model's hashCode is mixed in first, then the four fields that equals compares.
        int result = super.hashCode();
        result = 31 * result + (fromAssets ? 1 : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (path != null ? path.hashCode() : 0);
        result = 31 * result + (packName != null ? packName.hashCode() : 0);
        return result;
    }
}
