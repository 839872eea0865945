/*
 * Builds one filter entry from a pack JSON object and one of its item objects. The pack part goes
 * through StoreModel with no offer, and the item part fills the title, preview, file and Vsco
 * flag. Parcel reading and writing continue the superclass order: its fields come first, then
 * these five in the same sequence.
 */
package com.welrovik.ultralabtools.models;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item (filter) of a pack's detail answer: the pack's fields plus the item's own. "File" is the
 * filter image to download and "Icon" of the pack becomes the installed pack's preview; both are
 * URLs ending in a file extension.
 */
public class StoreDetailModel extends StoreModel {

    private String title;
    private String itemPreview;
    private String file;
    private boolean vsco;
    private String packIcon;

    public StoreDetailModel(JSONObject pack, JSONObject item) throws JSONException {
        // No offer is passed, so the offer fields are always null for detail items.
        super(pack, null);
        // getString throws JSONException when Icon, Title, Preview or File is missing, so the
        // whole item fails.
        packIcon = pack.getString("Icon");
        title = item.getString("Title");
        itemPreview = item.getString("Preview");
        file = item.getString("File");
        // optBoolean gives false when Vsco is absent or cannot be read as a boolean.
        vsco = item.optBoolean("Vsco");
    }

    protected StoreDetailModel(Parcel in) {
        super(in);
        title = in.readString();
        itemPreview = in.readString();
        file = in.readString();
        // One byte per boolean: 1 for true and 0 for false, matching writeToParcel.
        vsco = in.readByte() != 0;
        packIcon = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(title);
        dest.writeString(itemPreview);
        dest.writeString(file);
        dest.writeByte(vsco ? (byte) 1 : (byte) 0);
        dest.writeString(packIcon);
    }

    /**
     * Has its own CREATOR, so unparceling builds a StoreDetailModel and not a plain StoreModel.
     */
    public static final Creator<StoreDetailModel> CREATOR = new Creator<StoreDetailModel>() {
        @Override
        public StoreDetailModel createFromParcel(Parcel in) {
            return new StoreDetailModel(in);
        }

        @Override
        public StoreDetailModel[] newArray(int size) {
            return new StoreDetailModel[size];
        }
    };

    public boolean isVsco() {
        return vsco;
    }

    public String getTitle() {
        return title;
    }

    public String getItemPreview() {
        return itemPreview;
    }

    public String getPackIcon() {
        return packIcon;
    }

    public String getFile() {
        return file;
    }

    @Override
    public String toString() {
        return "StoreDetailModel{productId='" + getProductId() + "', title='" + title + "', file='" + file + "'}";
    }
}
