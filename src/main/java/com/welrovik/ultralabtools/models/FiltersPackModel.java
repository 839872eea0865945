/*
 * A persisted filter pack in the "Packs" table, holding its name, assets flag, preview photo,
 * install state, price and product id, plus an in-memory selection flag. The pack's filters are
 * loaded lazily from the Filters table through their FiltersPackModel foreign key and cached.
 * Every access stamps the pack's preview photo onto each filter.
 */
package com.welrovik.ultralabtools.models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.List;

@Table(name = "Packs")
public class FiltersPackModel extends AbstractPackModel {
    @Column(name = "packName")
    private String packName;
    @Column(name = "fromAssets")
    private boolean fromAssets = false;
    @Column(name = "previewPhoto")
    private String previewPhoto;
    /**
     * New packs default to INSTALLED and FREE unless the setters change them.
     */
    @Column(name = "packState")
    private PackState packState = PackState.INSTALLED;
    @Column(name = "packPrice")
    private PackPrice packPrice = PackPrice.FREE;
    @Column(name = "productId")
    private String productId;

    /**
     * Not a column. It stays null until the first getFilters call or a setFilters call.
     */
    private List<FilterModel> filters;

    private boolean isSelected = false;

    @Override
    public String getPackName() {
        return packName;
    }

    public void setPackName(String packName) {
        this.packName = packName;
    }

    @Override
    public boolean isFromAssets() {
        return fromAssets;
    }

    public void setFromAssets(boolean fromAssets) {
        this.fromAssets = fromAssets;
    }

    public List<FilterModel> getFilters() {
        if(filters == null){
            // The result is cached after the first load, so later database changes are not seen.
            // Calling setFilters(null) makes the next call reload.
            filters = getMany(FilterModel.class, "FiltersPackModel");
        }
        // This runs on every call, so lists passed to setFilters also get the current preview
        // photo.
        for (FilterModel f:filters){
            f.setPreviewPhotoPath(getPreviewPhoto());
        }
        return filters;
    }

    public void setFilters(List<FilterModel> filters) {
        this.filters = filters;
    }

    public void setPreviewPhoto(String previewPhoto) {
        this.previewPhoto = previewPhoto;
    }

    public String getPreviewPhoto() {
        return previewPhoto;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    @Override
    public PackState getPackState() {
        return packState;
    }

    public void setPackState(PackState packState) {
        this.packState = packState;
    }

    @Override
    public PackPrice getPackPrice() {
        return packPrice;
    }

    public void setPackPrice(PackPrice packPrice) {
        this.packPrice = packPrice;
    }

    @Override
    public String toString() {
        return "FiltersPackModel{" +
                "packName='" + packName + '\'' +
                ", fromAssets=" + fromAssets +
                '}';
    }

    @Override
    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    @Override
    public int getPreviewPhotoResource() {
        // Always 0. The preview is given by getPreviewPhotoPath instead.
        return 0;
    }

    @Override
    public String getPreviewPhotoPath() {
        return getPreviewPhoto();
    }
}
