/*
 * Stores one weather answer's current conditions as an ActiveAndroid row linked to its
 * WeatherModel, and passes them between components as a Parcelable. The JSON constructor and
 * update() fill every reading, but never the owner; only setWeatherModel sets it. The parcel form
 * leaves the owner out as well. A Current read from a parcel or JSON therefore has no WeatherModel
 * until setWeatherModel is called.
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
 * Current conditions of a weather answer. Every reading is given in both unit systems.
 */

@Table(name = "Current")
public class Current extends Model implements Parcelable {

    /**
     * Link to the owning WeatherModel. None of the constructors or update() sets it.
     */
    @Column(name = "WeatherModel")
    private WeatherModel weatherModel;
    /**
     * Precipitation in cm
     */
    @Column(name = "fallout")
    private Double fallout;
    /**
     * Visibility is held twice, once per unit, for the same reading; the mile value is never
     * computed from the kilometre value.
     */
    @Column(name = "visibilityKm")
    private Double visibilityKm;
    @Column(name = "visibilityMi")
    private Double visibilityMi;
    /**
     * Relative humidity as shown, e.g. "64%"
     */
    @Column(name = "humidity")
    private String humidity;
    @Column(name = "description")
    private String description;
    /**
     * Boxed Double, so a reading left unset stays null rather than 0. writeValue and readValue
     * carry that null through a parcel.
     */
    @Column(name = "tempF")
    private Double tempF;
    @Column(name = "feelF")
    private Double feelF;
    @Column(name = "tempC")
    private Double tempC;
    @Column(name = "feelC")
    private Double feelC;
    /**
     * Pressure is kept in both inches and millibars, as the answer gives it.
     */
    @Column(name = "pressureIn")
    private Double pressureIn;
    @Column(name = "pressureMb")
    private Double pressureMb;
    @Column(name = "windMph")
    private Double windMph;
    @Column(name = "windKph")
    private Double windKph;
    /**
     * Condition name such as "clear" or "nt_clear"
     */
    @Column(name = "icon")
    private String icon;

    /**
     * Empty constructor
     */
    public Current() {
    }

    /**
     * Initialize the current conditions from the "current" object of a weather answer
     *
     * @param jsonObject object that contains the current conditions
     * @throws JSONException when a key is missing
     */
    public Current(JSONObject jsonObject) throws JSONException {
        // Every key is required: one missing or null value throws, and none of the readings is
        // taken. getDouble also accepts numeric strings.
        fallout = jsonObject.getDouble("fallout");
        visibilityKm = jsonObject.getDouble("visibility_km");
        visibilityMi = jsonObject.getDouble("visibility_mi");
        // Humidity stays as text, so it is shown exactly as received.
        humidity = jsonObject.getString("humidity");
        description = jsonObject.getString("description");
        tempF = jsonObject.getDouble("temp_f");
        feelF = jsonObject.getDouble("feel_f");
        tempC = jsonObject.getDouble("temp_c");
        feelC = jsonObject.getDouble("feel_c");
        pressureIn = jsonObject.getDouble("pressure_in");
        pressureMb = jsonObject.getDouble("pressure_mb");
        windMph = jsonObject.getDouble("wind_mph");
        windKph = jsonObject.getDouble("wind_kph");
        icon = jsonObject.getString("icon");
    }

    /**
     * Copies the data of other conditions into these. The owner is kept.
     *
     * @param current conditions take copy from
     */
    public void update(Current current) {
        // The argument must not be null. Only the readings are copied; the owner and the row id
        // inherited from Model stay as they were.
        fallout = current.getFallout();
        visibilityKm = current.getVisibilityKm();
        visibilityMi = current.getVisibilityMi();
        humidity = current.getHumidity();
        description = current.getDescription();
        tempF = current.getTempF();
        feelF = current.getFeelF();
        tempC = current.getTempC();
        feelC = current.getFeelC();
        pressureIn = current.getPressureIn();
        pressureMb = current.getPressureMb();
        windMph = current.getWindMph();
        windKph = current.getWindKph();
        // The condition name is copied too, so the icon shown follows the new conditions.
        icon = current.getIcon();
    }

    public void setWeatherModel(WeatherModel weatherModel) {
        // The only place the owner link is set on this object.
        this.weatherModel = weatherModel;
    }

    public Double getFallout() {
        return fallout;
    }

    public Double getVisibilityKm() {
        return visibilityKm;
    }

    public Double getVisibilityMi() {
        return visibilityMi;
    }

    public String getHumidity() {
        return humidity;
    }

    public String getDescription() {
        return description;
    }

    public Double getTempF() {
        return tempF;
    }

    public Double getFeelF() {
        return feelF;
    }

    public Double getTempC() {
        return tempC;
    }

    public Double getFeelC() {
        return feelC;
    }

    public Double getPressureIn() {
        return pressureIn;
    }

    public Double getPressureMb() {
        return pressureMb;
    }

    public Double getWindMph() {
        return windMph;
    }

    public Double getWindKph() {
        return windKph;
    }

    public String getIcon() {
        return icon;
    }

    @Override
    public String toString() {
        return "Current{" +
                "fallout=" + fallout +
                ", visibilityKm=" + visibilityKm +
                ", visibilityMi=" + visibilityMi +
                ", humidity='" + humidity + '\'' +
                ", description='" + description + '\'' +
                ", tempF=" + tempF +
                ", feelF=" + feelF +
                ", tempC=" + tempC +
                ", feelC=" + feelC +
                ", pressureIn=" + pressureIn +
                ", pressureMb=" + pressureMb +
                ", windMph=" + windMph +
                ", windKph=" + windKph +
                ", icon='" + icon + '\'' +
                '}';
    }

    /**
     * Creates parcelable object
     */
    public static final Creator<Current> CREATOR = new Creator<Current>() {
        @Override
        public Current createFromParcel(Parcel in) {
            return new Current(in);
        }

        @Override
        public Current[] newArray(int size) {
            return new Current[size];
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
        // writeValue writes a type tag before each value, so a null field comes back as null. A
        // field added here must be added at the same place in the parcel constructor, or every
        // later field is read wrongly.
        dest.writeValue(fallout);
        dest.writeValue(visibilityKm);
        dest.writeValue(visibilityMi);
        // writeString also accepts null, and readString returns it as null.
        dest.writeString(humidity);
        dest.writeString(description);
        dest.writeValue(tempF);
        dest.writeValue(feelF);
        dest.writeValue(tempC);
        dest.writeValue(feelC);
        dest.writeValue(pressureIn);
        dest.writeValue(pressureMb);
        dest.writeValue(windMph);
        dest.writeValue(windKph);
        dest.writeString(icon);
    }

    /**
     * Reads in exactly the write order. The object comes back with no owner and no row id, because
     * neither is written.
     */
    protected Current(Parcel in) {
        // The cast is needed because readValue returns Object; a null written by writeValue comes
        // back as null.
        fallout = (Double) in.readValue(Double.class.getClassLoader());
        visibilityKm = (Double) in.readValue(Double.class.getClassLoader());
        visibilityMi = (Double) in.readValue(Double.class.getClassLoader());
        humidity = in.readString();
        description = in.readString();
        tempF = (Double) in.readValue(Double.class.getClassLoader());
        feelF = (Double) in.readValue(Double.class.getClassLoader());
        tempC = (Double) in.readValue(Double.class.getClassLoader());
        feelC = (Double) in.readValue(Double.class.getClassLoader());
        pressureIn = (Double) in.readValue(Double.class.getClassLoader());
        pressureMb = (Double) in.readValue(Double.class.getClassLoader());
        windMph = (Double) in.readValue(Double.class.getClassLoader());
        windKph = (Double) in.readValue(Double.class.getClassLoader());
        icon = in.readString();
    }
}
