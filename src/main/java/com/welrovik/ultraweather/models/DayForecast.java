/*
 * Keeps one day of a weather answer's forecast as an ActiveAndroid row linked to its WeatherModel,
 * and passes it between components as a Parcelable. The JSON constructor fills the period, icon
 * and four temperatures, while setWeatherModel is the only way to set the owner. Parcelling leaves
 * the owner out too. Minimum and maximum temperatures are kept in both Fahrenheit and Celsius.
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
 * Forecast for one day. The period is the number of days after the day of the weather answer
 * (0 is that day).
 */

@Table(name = "DayForecast")
public class DayForecast extends Model implements Parcelable {

    /**
     * Link to the owning WeatherModel. Neither the JSON nor the parcel constructor sets it.
     */
    @Column(name = "WeatherModel")
    private WeatherModel weatherModel;
    /**
     * A primitive int, so the empty constructor leaves it at 0, the answer's own day, and it can
     * never be null.
     */
    @Column(name = "period")
    private int period;
    /**
     * Condition name such as "clear"
     */
    @Column(name = "icon")
    private String icon;
    /**
     * Boxed, so an unset temperature stays null, and writeValue and readValue keep that null
     * across a parcel.
     */
    @Column(name = "tempMinF")
    private Double tempMinF;
    @Column(name = "tempMaxF")
    private Double tempMaxF;
    @Column(name = "tempMinC")
    private Double tempMinC;
    @Column(name = "tempMaxC")
    private Double tempMaxC;

    /**
     * Empty constructor
     */
    public DayForecast() {
    }

    /**
     * Initialize a forecast from one element of the "day_forecast" array of a weather answer
     *
     * @param jsonObject object with period, icon and the minimum and maximum temperatures
     * @throws JSONException when a key is missing
     */
    public DayForecast(JSONObject jsonObject) throws JSONException {
        // Every key is required; one missing or null value throws. getInt also accepts a numeric
        // string or a decimal, which is truncated, so 2.0 becomes 2.
        period = jsonObject.getInt("period");
        icon = jsonObject.getString("icon");
        tempMinF = jsonObject.getDouble("temp_min_f");
        tempMaxF = jsonObject.getDouble("temp_max_f");
        tempMinC = jsonObject.getDouble("temp_min_c");
        tempMaxC = jsonObject.getDouble("temp_max_c");
    }

    public void setWeatherModel(WeatherModel weatherModel) {
        this.weatherModel = weatherModel;
    }

    public int getPeriod() {
        return period;
    }

    public String getIcon() {
        return icon;
    }

    public Double getTempMinF() {
        return tempMinF;
    }

    public Double getTempMaxF() {
        return tempMaxF;
    }

    public Double getTempMinC() {
        return tempMinC;
    }

    public Double getTempMaxC() {
        return tempMaxC;
    }

    @Override
    public String toString() {
        return "DayForecast{" +
                "period=" + period +
                ", icon='" + icon + '\'' +
                ", tempMinF=" + tempMinF +
                ", tempMaxF=" + tempMaxF +
                ", tempMinC=" + tempMinC +
                ", tempMaxC=" + tempMaxC +
                '}';
    }

    /**
     * Creates parcelable object
     */
    public static final Creator<DayForecast> CREATOR = new Creator<DayForecast>() {
        @Override
        public DayForecast createFromParcel(Parcel in) {
            return new DayForecast(in);
        }

        @Override
        public DayForecast[] newArray(int size) {
            return new DayForecast[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Writes the fields in the order the parcel constructor reads them. The owner is not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The period is written as a plain int, with no null tag. The remaining fields carry a
        // type tag, and all must keep the order the parcel constructor reads.
        dest.writeInt(period);
        dest.writeString(icon);
        dest.writeValue(tempMinF);
        dest.writeValue(tempMaxF);
        dest.writeValue(tempMinC);
        dest.writeValue(tempMaxC);
    }

    /**
     * Reads in the write order. The restored object has no owner and no row id.
     */
    protected DayForecast(Parcel in) {
        period = in.readInt();
        icon = in.readString();
        tempMinF = (Double) in.readValue(Double.class.getClassLoader());
        tempMaxF = (Double) in.readValue(Double.class.getClassLoader());
        tempMinC = (Double) in.readValue(Double.class.getClassLoader());
        tempMaxC = (Double) in.readValue(Double.class.getClassLoader());
    }
}
