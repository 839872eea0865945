/*
 * Keeps the sunrise and sunset hour and minute of a weather answer as an ActiveAndroid row linked
 * to a WeatherModel, with a Parcelable form for moving it between components. All four values
 * start at -1, so an object built empty or only partly filled reports no sun phase through
 * hasSunPhase until real values arrive. The JSON constructor and update always replace all four
 * values together, and neither touches the owner.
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
 * Sunrise and sunset in the local time of the location. A value of -1 means the sun does not
 * rise or set that day (polar day or night).
 */

@Table(name = "SunPhase")
public class SunPhase extends Model implements Parcelable {

    @Column(name = "WeatherModel")
    private WeatherModel weatherModel;
    /**
     * These -1 initializers run before every constructor body, including the parcel one, which
     * then overwrites them.
     */
    @Column(name = "riseH")
    private int riseH = -1;
    @Column(name = "riseM")
    private int riseM = -1;
    @Column(name = "setH")
    private int setH = -1;
    @Column(name = "setM")
    private int setM = -1;

    /**
     * Empty constructor
     */
    public SunPhase() {
    }

    /**
     * Initialize the sun phase from the "sun_phase" object of a weather answer
     *
     * @param jsonObject object with rise_hour, rise_minute, set_hour and set_minute
     * @throws JSONException when a key is missing
     */
    public SunPhase(JSONObject jsonObject) throws JSONException {
        // A -1 sent in the answer is stored as it is and keeps hasSunPhase false.
        riseH = jsonObject.getInt("rise_hour");
        riseM = jsonObject.getInt("rise_minute");
        setH = jsonObject.getInt("set_hour");
        setM = jsonObject.getInt("set_minute");
    }

    /**
     * Copies the data of another sun phase into this one. The owner is kept.
     *
     * @param sunPhase sun phase takes copy from
     */
    public void update(SunPhase sunPhase) {
        riseH = sunPhase.getRiseH();
        riseM = sunPhase.getRiseM();
        setH = sunPhase.getSetH();
        setM = sunPhase.getSetM();
    }

    public void setWeatherModel(WeatherModel weatherModel) {
        this.weatherModel = weatherModel;
    }

    /**
     * @return true when both sunrise and sunset are given
     */
    public boolean hasSunPhase() {
        // All four must be zero or more, so a rise at 0:00 counts. Rise 6:15 with set -1:-1 gives
        // false. No upper bound is checked, so an hour of 25 would pass.
        return riseH >= 0 && riseM >= 0 && setH >= 0 && setM >= 0;
    }

    public int getRiseH() {
        return riseH;
    }

    public int getRiseM() {
        return riseM;
    }

    public int getSetH() {
        return setH;
    }

    public int getSetM() {
        return setM;
    }

    @Override
    public String toString() {
        return "SunPhase{" +
                "riseH=" + riseH +
                ", riseM=" + riseM +
                ", setH=" + setH +
                ", setM=" + setM +
                '}';
    }

    /**
     * Creates parcelable object
     */
    public static final Creator<SunPhase> CREATOR = new Creator<SunPhase>() {
        @Override
        public SunPhase createFromParcel(Parcel in) {
            return new SunPhase(in);
        }

        @Override
        public SunPhase[] newArray(int size) {
            return new SunPhase[size];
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
        // Four ints in the order riseH, riseM, setH, setM, matched one to one by the parcel
        // constructor.
        dest.writeInt(riseH);
        dest.writeInt(riseM);
        dest.writeInt(setH);
        dest.writeInt(setM);
    }

    protected SunPhase(Parcel in) {
        riseH = in.readInt();
        riseM = in.readInt();
        setH = in.readInt();
        setM = in.readInt();
    }
}
