/*
 * Turns one hourly entry of a weather answer into an ActiveAndroid row, linked to its WeatherModel
 * through the WeatherModel column, and carries it between Android components as a Parcelable. The
 * JSON constructor fills the five stored values. The owner is set separately through
 * setWeatherModel, and callers set the display date later. The parcel form carries the five values
 * plus the date but never the owner, so an object rebuilt from a parcel has no owner.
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
 * Forecast for one hour. Temperatures are in Celsius; the hour is the local hour (0-23) of the
 * location.
 */

@Table(name = "HourlyForecast")
public class HourlyForecast extends Model implements Parcelable {

    /**
     * Back-reference to the owning forecast. It stays null after both the JSON and the parcel
     * constructor until setWeatherModel is called.
     */
    @Column(name = "WeatherModel")
    private WeatherModel weatherModel;
    @Column(name = "hour")
    private int hour;
    /**
     * Condition name such as "clear" or "nt_clear"
     */
    @Column(name = "icon")
    private String icon;
    /**
     * Relative humidity in percent
     */
    @Column(name = "humidity")
    private Double humidity;
    @Column(name = "temp")
    private Double temp;
    @Column(name = "feelslike")
    private Double feelslike;
    /**
     * Display date set by the weather screen, not stored
     */
    private String date;

    /**
     * Empty constructor
     */
    public HourlyForecast() {
    }

    /**
     * Initialize a forecast from one element of the "hourly_forecast" array of a weather answer
     *
     * @param jsonObject object with hour, icon, humidity, temp and feelslike
     * @throws JSONException when a key is missing
     */
    public HourlyForecast(JSONObject jsonObject) throws JSONException {
        // Each get call throws JSONException when its key is absent or its value can't be read as
        // the asked type. One bad field therefore rejects the whole entry, and no half-filled
        // object is returned.
        hour = jsonObject.getInt("hour");
        icon = jsonObject.getString("icon");
        humidity = jsonObject.getDouble("humidity");
        temp = jsonObject.getDouble("temp");
        feelslike = jsonObject.getDouble("feelslike");
    }

    public void setWeatherModel(WeatherModel weatherModel) {
        this.weatherModel = weatherModel;
    }

    public int getHour() {
        return hour;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public Double getHumidity() {
        return humidity;
    }

    public Double getTemp() {
        return temp;
    }

    public Double getFeelslike() {
        return feelslike;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    @Override
    public String toString() {
        return "HourlyForecast{" +
                "hour=" + hour +
                ", icon='" + icon + '\'' +
                ", humidity=" + humidity +
                ", temp=" + temp +
                ", feelslike=" + feelslike +
                '}';
    }

    /**
     * Creates parcelable object
     */
    public static final Creator<HourlyForecast> CREATOR = new Creator<HourlyForecast>() {
        @Override
        public HourlyForecast createFromParcel(Parcel in) {
            return new HourlyForecast(in);
        }

        @Override
        public HourlyForecast[] newArray(int size) {
            return new HourlyForecast[size];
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
        dest.writeInt(hour);
        dest.writeString(icon);
        // writeValue is used for the boxed Doubles because it tags the type and lets a null
        // survive the round trip, which writeDouble could not.
        dest.writeValue(humidity);
        dest.writeValue(temp);
        dest.writeValue(feelslike);
        // The date has no column, so the parcel is the only place it travels with the object.
        dest.writeString(date);
    }

    protected HourlyForecast(Parcel in) {
        // Reads must follow writeToParcel exactly (int, string, three values, string). Swapping
        // two reads shifts every field after them.
        hour = in.readInt();
        icon = in.readString();
        // Passing Double's class loader lets readValue rebuild the boxed number, and a written
        // null comes back as null.
        humidity = (Double) in.readValue(Double.class.getClassLoader());
        temp = (Double) in.readValue(Double.class.getClassLoader());
        feelslike = (Double) in.readValue(Double.class.getClassLoader());
        date = in.readString();
    }
}
