/*
 * Maps the location part of a weather answer to an ActiveAndroid row owned by a WeatherModel, and
 * makes it Parcelable. A stored location can be refreshed in place from a newly parsed one through
 * update. Update keeps both the owner and the row identity inherited from Model, so saving
 * afterwards rewrites the same row instead of adding one. Only the city and the coordinates have
 * setters; the offset comes only from JSON, the database or a parcel.
 */
package com.welrovik.ultraweather.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Place a weather answer is for: city name, coordinates and the UTC offset of its local time.
 */

@Table(name = "Location")
public class Location extends Model implements Parcelable {

    /**
     * Owner link. It is set only through setWeatherModel and is never copied by update or written
     * to the parcel.
     */
    @Column(name = "WeatherModel")
    private WeatherModel weatherModel;
    @Column(name = "city")
    private String city;
    @Column(name = "lat")
    private double lat;
    @Column(name = "lng")
    private double lng;
    /**
     * UTC offset of the local time as "+HHMM", e.g. "+0300" or "-0500"
     */
    @Column(name = "localOffset")
    private String localOffset;

    /**
     * Empty constructor
     */
    public Location() {
    }

    /**
     * Initialize a location from the "location" object of a weather answer
     *
     * @param jsonObject object with city, lat, lng and local_offset
     * @throws JSONException when a key is missing
     */
    public Location(JSONObject jsonObject) throws JSONException {
        // A missing key or a value of the wrong type throws, so the caller never gets a partly
        // built location.
        city = jsonObject.getString("city");
        lat = jsonObject.getDouble("lat");
        lng = jsonObject.getDouble("lng");
        localOffset = jsonObject.getString("local_offset");
    }

    /**
     * Copies the data of another location into this one. The owner is kept.
     *
     * @param location location takes copy from
     */
    public void update(Location location) {
        // Fields are copied one by one instead of replacing the object, because the Model id of
        // this instance is what ties it to its stored row.
        city = location.getCity();
        lat = location.getLat();
        lng = location.getLng();
        localOffset = location.getLocalOffset();
    }

    public void setWeatherModel(WeatherModel weatherModel) {
        this.weatherModel = weatherModel;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getLocalOffset() {
        return localOffset;
    }

    @Override
    public String toString() {
        return "Location{" +
                "city='" + city + '\'' +
                ", lat=" + lat +
                ", lng=" + lng +
                ", localOffset='" + localOffset + '\'' +
                '}';
    }

    /**
     * Creates parcelable object
     */
    public static final Creator<Location> CREATOR = new Creator<Location>() {
        @Override
        public Location createFromParcel(Parcel in) {
            return new Location(in);
        }

        @Override
        public Location[] newArray(int size) {
            return new Location[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in the order the parcel constructor reads them. The owner is not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the contract with the parcel constructor: string, double, double, string.
        dest.writeString(city);
        dest.writeDouble(lat);
        dest.writeDouble(lng);
        dest.writeString(localOffset);
    }

    protected Location(Parcel in) {
        city = in.readString();
        lat = in.readDouble();
        lng = in.readDouble();
        localOffset = in.readString();
    }
}
