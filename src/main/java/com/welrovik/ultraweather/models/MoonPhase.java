/*
 * Holds the moon data of a weather answer as an ActiveAndroid row linked to a WeatherModel, and
 * passes it between components as a Parcelable. The JSON constructor reads the three values.
 * Update overwrites them in an existing object while keeping its owner and its Model identity. The
 * parcel form carries the three values without the owner, so an unparcelled phase has none until
 * setWeatherModel is called.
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
 * Moon phase of a weather answer: age of the moon in days, illuminated part in percent and the
 * name of the phase.
 */

@Table(name = "MoonPhase")
public class MoonPhase extends Model implements Parcelable {

    /**
     * Owner link. It is filled only by setWeatherModel and is left out of update and the parcel.
     */
    @Column(name = "WeatherModel")
    private WeatherModel weatherModel;
    @Column(name = "ageOfMoon")
    private int ageOfMoon;
    @Column(name = "percentIlluminated")
    private int percentIlluminated;
    @Column(name = "phaseOfMoon")
    private String phaseOfMoon;

    /**
     * Empty constructor
     */
    public MoonPhase() {
    }

    /**
     * Initialize the moon phase from the "moon_phase" object of a weather answer
     *
     * @param jsonObject object with age, illumination and phase
     * @throws JSONException when a key is missing
     */
    public MoonPhase(JSONObject jsonObject) throws JSONException {
        // All three keys are required. A missing one throws JSONException before any field of this
        // object is used.
        ageOfMoon = jsonObject.getInt("age");
        percentIlluminated = jsonObject.getInt("illumination");
        phaseOfMoon = jsonObject.getString("phase");
    }

    /**
     * Copies the data of another moon phase into this one. The owner is kept.
     *
     * @param moonPhase moon phase takes copy from
     */
    public void update(MoonPhase moonPhase) {
        // Reads the other object's private fields directly, which Java allows within the same
        // class. The owner of this object is left as it was.
        ageOfMoon = moonPhase.ageOfMoon;
        percentIlluminated = moonPhase.percentIlluminated;
        phaseOfMoon = moonPhase.phaseOfMoon;
    }

    public void setWeatherModel(WeatherModel weatherModel) {
        this.weatherModel = weatherModel;
    }

    @Override
    public String toString() {
        return "MoonPhase{" +
                "ageOfMoon=" + ageOfMoon +
                ", percentIlluminated=" + percentIlluminated +
                ", phaseOfMoon='" + phaseOfMoon + '\'' +
                '}';
    }

    /**
     * Creates parcelable object
     */
    public static final Creator<MoonPhase> CREATOR = new Creator<MoonPhase>() {
        @Override
        public MoonPhase createFromParcel(Parcel in) {
            return new MoonPhase(in);
        }

        @Override
        public MoonPhase[] newArray(int size) {
            return new MoonPhase[size];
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
        // Two ints, then a string, in the same order the parcel constructor reads them.
        dest.writeInt(ageOfMoon);
        dest.writeInt(percentIlluminated);
        dest.writeString(phaseOfMoon);
    }

    protected MoonPhase(Parcel in) {
        ageOfMoon = in.readInt();
        percentIlluminated = in.readInt();
        phaseOfMoon = in.readString();
    }
}
