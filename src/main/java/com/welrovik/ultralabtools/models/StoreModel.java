/*
 * Holds one store pack parsed from the answer's pack JSON plus an optional offer object, and
 * carries it between components as a Parcelable. Required fields are read with getString or getInt
 * and throw JSONException when missing. The Action object and the offer fields are optional and
 * stay null when absent. Type is the only field with a setter. Parcel reading and writing follow
 * one fixed field order, which subclasses continue after.
 */
package com.welrovik.ultralabtools.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * One pack of the store list, read from a pack object of the store answer and the store's offer
 * (null when there is none). The pack's "Type" ("Free", "Paid", "Action", ...) gives its Type;
 * the action dialog texts are in its "Action" object.
 */
public class StoreModel implements Parcelable {

    /**
     * Parsed from the upper-cased Type string, so each constant's name must match that string
     * letter for letter.
     */
    public enum Type {
        ACTION, FREE, PAID, PURCHASED, DOWNLOADED, DOWNLOADING, LOCKED
    }

    private String productId;
    private String packTitle;
    private String packDescription;
    private String packPreview;
    private String packAuthor;
    private int size;
    private String displayPackPrice;
    private String downloadButtonTitle;
    private Type type;

    private String actionTitle;
    private String actionMessage;
    private String actionSubmitButtonTitle;
    private String actionCancelButtonTitle;
    private String actionUrl;

    private String offerProductId;
    private String offerTitle;
    private String offerDescription;

    /**
     * offer may be null; then offerProductId, offerTitle and offerDescription stay null.
     */
    public StoreModel(JSONObject pack, JSONObject offer) throws JSONException {
        productId = pack.getString("ProductId");
        packTitle = pack.getString("Title");
        // optString gives an empty string, not null, when Description is missing.
        packDescription = pack.optString("Description");
        packPreview = pack.getString("Preview");
        packAuthor = pack.getString("Author");
        // getInt also accepts a numeric string such as "12", and throws JSONException when the
        // value is not a number.
        size = pack.getInt("Size");
        displayPackPrice = pack.getString("Price");
        downloadButtonTitle = pack.getString("ButtonTitle");
        // Locale.US keeps the upper-casing independent of the device locale, e.g. "Free" becomes
        // FREE. An unknown name makes valueOf throw IllegalArgumentException rather than
        // JSONException.
        type = Type.valueOf(pack.getString("Type").toUpperCase(Locale.US));

        // Action is optional; each of its texts defaults to null rather than an empty string when
        // absent.
        JSONObject action = pack.optJSONObject("Action");
        if (action != null) {
            actionTitle = action.optString("Title", null);
            actionMessage = action.optString("Message", null);
            actionSubmitButtonTitle = action.optString("SubmitButtonTitle", null);
            actionCancelButtonTitle = action.optString("CancelButtonTitle", null);
            actionUrl = action.optString("Url", null);
        }

        if (offer != null) {
            // When an offer is given, its ProductId is required and throws when missing, while its
            // title and description may be null.
            offerProductId = offer.getString("ProductId");
            offerTitle = offer.optString("Title", null);
            offerDescription = offer.optString("Description", null);
        }
    }

    /**
     * Reads in exactly the order writeToParcel writes; a new field must go in the same place in
     * both methods.
     */
    protected StoreModel(Parcel in) {
        productId = in.readString();
        packTitle = in.readString();
        packDescription = in.readString();
        packPreview = in.readString();
        packAuthor = in.readString();
        size = in.readInt();
        displayPackPrice = in.readString();
        downloadButtonTitle = in.readString();
        // The type is stored as the constant's name, so it stays readable if the enum's constants
        // are reordered.
        type = Type.valueOf(in.readString());
        actionTitle = in.readString();
        actionMessage = in.readString();
        actionSubmitButtonTitle = in.readString();
        actionCancelButtonTitle = in.readString();
        actionUrl = in.readString();
        offerProductId = in.readString();
        offerTitle = in.readString();
        offerDescription = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(productId);
        dest.writeString(packTitle);
        dest.writeString(packDescription);
        dest.writeString(packPreview);
        dest.writeString(packAuthor);
        dest.writeInt(size);
        dest.writeString(displayPackPrice);
        dest.writeString(downloadButtonTitle);
        // type must not be null here, since name() would throw; only setType can make it null.
        dest.writeString(type.name());
        dest.writeString(actionTitle);
        dest.writeString(actionMessage);
        dest.writeString(actionSubmitButtonTitle);
        dest.writeString(actionCancelButtonTitle);
        dest.writeString(actionUrl);
        dest.writeString(offerProductId);
        dest.writeString(offerTitle);
        dest.writeString(offerDescription);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    public static final Creator<StoreModel> CREATOR = new Creator<StoreModel>() {
        @Override
        public StoreModel createFromParcel(Parcel in) {
            return new StoreModel(in);
        }

        @Override
        public StoreModel[] newArray(int size) {
            return new StoreModel[size];
        }
    };

    public String getProductId() {
        return productId;
    }

    public String getPackTitle() {
        return packTitle;
    }

    public String getPackDescription() {
        return packDescription;
    }

    public String getPackPreview() {
        return packPreview;
    }

    public String getPackAuthor() {
        return packAuthor;
    }

    public int getSize() {
        return size;
    }

    public String getDisplayPackPrice() {
        return displayPackPrice;
    }

    public String getDownloadButtonTitle() {
        return downloadButtonTitle;
    }

    public Type getType() {
        return type;
    }

    /**
     * Changes the value that writeToParcel writes from then on.
     */
    public void setType(Type type) {
        this.type = type;
    }

    public String getActionTitle() {
        return actionTitle;
    }

    public String getActionMessage() {
        return actionMessage;
    }

    public String getActionSubmitButtonTitle() {
        return actionSubmitButtonTitle;
    }

    public String getActionCancelButtonTitle() {
        return actionCancelButtonTitle;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public String getOfferProductId() {
        return offerProductId;
    }

    public String getOfferTitle() {
        return offerTitle;
    }

    public String getOfferDescription() {
        return offerDescription;
    }

    @Override
    public String toString() {
        return "StoreModel{productId='" + productId + "', packTitle='" + packTitle + "', type=" + type + '}';
    }
}
