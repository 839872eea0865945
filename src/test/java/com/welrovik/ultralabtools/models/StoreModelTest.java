package com.welrovik.ultralabtools.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** StoreModel and StoreDetailModel: type and fields from the store's JSON, and the parcel round trip. */
@RunWith(RobolectricTestRunner.class)
public class StoreModelTest {
    private static final String PACK = "{'ProductId':'pack.mono','Title':'Mono','Description':'Black and white',"
            + "'Author':'Ultralab','Type':'Action','Price':'Follow','ButtonTitle':'Follow to unlock','Size':2,"
            + "'Preview':'http://store.example/p.png','Icon':'http://store.example/i.png',"
            + "'Action':{'Message':'Follow us','SubmitButtonTitle':'Follow','Url':'https://social.example/u/'}}";
    private static final String OFFER = "{'ProductId':'offer.all','Title':'All packs','Packs':['pack.cool']}";

    @SuppressWarnings("unchecked")
    private static <T extends Parcelable> T roundTrip(T model) {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(model, 0);
        parcel.setDataPosition(0);
        T copy = parcel.readParcelable(model.getClass().getClassLoader());
        parcel.recycle();
        return copy;
    }

    @Test
    public void packReadsTypeAndFieldsAndKeepsThemThroughAParcel() throws Exception {
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        StoreModel model;
        try {
            model = new StoreModel(new JSONObject(PACK), new JSONObject(OFFER));
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals(StoreModel.Type.ACTION, model.getType());
        assertEquals(2, model.getSize());
        assertEquals("Follow us", model.getActionMessage());
        assertNull(model.getActionTitle());
        assertEquals("offer.all", model.getOfferProductId());
        assertNull(model.getOfferDescription());

        model.setType(StoreModel.Type.DOWNLOADED);
        StoreModel copy = roundTrip(model);
        assertEquals(StoreModel.Type.DOWNLOADED, copy.getType());
        assertEquals("pack.mono", copy.getProductId());
        assertEquals("Follow to unlock", copy.getDownloadButtonTitle());
        assertEquals("https://social.example/u/", copy.getActionUrl());
        assertNull(copy.getActionTitle());
        assertEquals("All packs", copy.getOfferTitle());
    }

    @Test
    public void detailItemAddsItsOwnFieldsAndKeepsThemThroughAParcel() throws Exception {
        JSONObject pack = new JSONObject(PACK).put("Type", "paid");
        StoreDetailModel item = new StoreDetailModel(pack, new JSONObject(
                "{'Title':'Noir','Preview':'http://store.example/n.png','File':'http://store.example/lut.png','Vsco':true}"));
        assertEquals(StoreModel.Type.PAID, item.getType());
        assertNull(item.getOfferProductId());
        assertTrue(item.isVsco());

        StoreDetailModel copy = roundTrip(item);
        assertEquals("Noir", copy.getTitle());
        assertEquals("http://store.example/lut.png", copy.getFile());
        assertEquals("http://store.example/i.png", copy.getPackIcon());
        assertTrue(copy.isVsco());
        assertEquals("Mono", copy.getPackTitle());
        assertEquals(StoreModel.Type.PAID, copy.getType());
    }
}
