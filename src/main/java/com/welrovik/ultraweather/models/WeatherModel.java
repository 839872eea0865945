/*
 * Stores one location's weather as an ActiveAndroid row. Only the request details, order, primary
 * flag, weather time and timestamp are columns. The location, current conditions, sun and moon
 * phases and both forecast lists are separate records that point back to this model through
 * setWeatherModel. Their getters load them from the database on first use, keyed on "WeatherModel
 * = id", once this row has an id. A model is built from JSON or merged in with update, written
 * with saveAll on a new thread, and carried between components as a Parcel.
 */
package com.welrovik.ultraweather.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.welrovik.ultraweather.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 * Weather data parsed from a json object.
 * Holds the location, current conditions, sun and moon phases and the forecast lists.
 */

@Table(name = "WeatherModel")
public class WeatherModel extends Model implements Parcelable {

    public static double DEFAULT_VALUE = -9999;
    private static final String TAG = "logd";
    @Column(name = "weatherTime")
    private String weatherTime;
    @Column(name = "primaryLocation")
    private boolean primaryLocation;
    @Column(name = "locationOrder")
    private int locationOrder = -1;
    @Column(name = "requestName")
    private String requestName;
    @Column(name = "requestLng")
    private double requestLng = -1;
    @Column(name = "requestLat")
    private double requestLat = -1;
    /**
     * Set to the current time by the JSON constructor and by update, and set to 0 by prePopulate
     * and resetTimeStamp.
     */
    @Column(name = "timeStamp")
    private long timeStamp = 0;

    /**
     * These children are not columns. They live in their own tables and are cached here after
     * their getter first loads them.
     */
    private Location location;
    private Current current;
    /**
     * Wrapped so that single add, clear and addAll calls lock the list. Iterating in saveAll
     * relies instead on the model's monitor, which update also holds.
     */
    private List<HourlyForecast> hourlyForecast = Collections.synchronizedList((new ArrayList<HourlyForecast>()));
    private List<DayForecast> dayForecast = Collections.synchronizedList((new ArrayList<DayForecast>()));
    private SunPhase sunPhase;
    private MoonPhase moonPhase;
    /**
     * Not a column, so it lives only in memory and in the parcel.
     */
    private boolean isSelected;


    /**
     * Empty constructor
     */
    public WeatherModel() {
    }

    /**
     * Initialize a new weather model from json object
     *
     * @param jsonObject object that contains weather forecast
     * @throws Throwable
     */
    public WeatherModel(JSONObject jsonObject) throws Throwable {
        // Every getJSONObject, getJSONArray and getString call throws if its key is missing, so
        // any absent section aborts construction.
        timeStamp = System.currentTimeMillis();
        location = new Location(jsonObject.getJSONObject("location"));
        // Each child gets its back reference as it is created, so it points to this model when
        // saved. The row itself has no id until saveAll calls save.
        location.setWeatherModel(this);
        current = new Current(jsonObject.getJSONObject("current"));
        current.setWeatherModel(this);
        sunPhase = new SunPhase(jsonObject.getJSONObject("sun_phase"));
        sunPhase.setWeatherModel(this);
        moonPhase = new MoonPhase(jsonObject.getJSONObject("moon_phase"));
        moonPhase.setWeatherModel(this);
        JSONArray jArray = jsonObject.getJSONArray("hourly_forecast");

        for (int i = 0; i < jArray.length(); i++) {
            HourlyForecast forecast = new HourlyForecast(jArray.getJSONObject(i));
            forecast.setWeatherModel(this);
            hourlyForecast.add(forecast);
        }

        jArray = jsonObject.getJSONArray("day_forecast");

        for (int i = 0; i < jArray.length(); i++) {
            DayForecast forecast = new DayForecast(jArray.getJSONObject(i));
            forecast.setWeatherModel(this);
            dayForecast.add(forecast);
        }

        // This key is read last, so a JSON object without "weather_time" still fails only after
        // all the children are parsed.
        weatherTime = jsonObject.getString("weather_time");
    }

    /**
     * Copies the data of another model into this one and replaces the stored forecasts
     *
     * @param updateModel Model takes copy from
     */
    public void update(WeatherModel updateModel) {
        // Uses the same monitor as the block in saveAll, so a save never sees the lists half
        // replaced.
        synchronized (this) {
            this.timeStamp = System.currentTimeMillis();


            // A missing child is created empty, linked to this model, and then filled through its
            // own update. The existing object is kept, so its row identity survives.
            if (location == null) {
                location = new Location();
                location.setWeatherModel(this);
            }
            location.update(updateModel.getLocation());

            if (current == null) {
                current = new Current();
                current.setWeatherModel(this);
            }
            current.update(updateModel.getCurrent());

            if (sunPhase == null) {
                sunPhase = new SunPhase();
                sunPhase.setWeatherModel(this);
            }
            sunPhase.update(updateModel.getSunPhase());
            if (moonPhase == null) {
                moonPhase = new MoonPhase();
                moonPhase.setWeatherModel(this);
            }
            moonPhase.update(updateModel.getMoonPhase());

            // Old forecast rows are deleted only for a model already saved. An unsaved model has
            // no rows yet, so clearing the in-memory lists is enough.
            if (getId() != null) {
                new Delete().from(HourlyForecast.class).where("WeatherModel = ?", getId()).execute();
                new Delete().from(DayForecast.class).where("WeatherModel = ?", getId()).execute();
            }
            // The forecast objects themselves are moved, not copied. After reparenting they belong
            // to this model, and updateModel's lists hold the same references.
            for (HourlyForecast forecast : updateModel.getHourlyForecast()) {
                forecast.setWeatherModel(this);
            }
            hourlyForecast.clear();
            hourlyForecast.addAll(updateModel.getHourlyForecast());

            for (DayForecast forecast : updateModel.getDayForecast()) {
                forecast.setWeatherModel(this);
            }
            dayForecast.clear();
            dayForecast.addAll(updateModel.getDayForecast());
            weatherTime = updateModel.getWeatherTime();


            // Only this flag is copied among the column values. The request name, coordinates and
            // locationOrder of this model are kept.
            primaryLocation = updateModel.isPrimaryLocation();

        }
    }

    /**
     * Resets the time stamp and loads every part of the model from the database
     */
    public WeatherModel prePopulate() {
        // Discards the stored timestamp. Each getter call then forces its lazy database load, so
        // after this the fields hold everything that is saved. Returns this for chaining.
        timeStamp = 0;
        getDayForecast();
        getHourlyForecast();
        getLocation();
        getCurrent();
        getMoonPhase();
        getSunPhase();
        return this;
    }

    public Location getLocation() {
        // Queries only when nothing is cached and the row is saved. If no matching row exists the
        // field stays null, and every later call queries again.
        if (location == null && getId() != null) {
            location = new Select().from(Location.class).where("WeatherModel = ?", getId()).executeSingle();
        }
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Current getCurrent() {
        if (current == null && getId() != null) {
            current = new Select().from(Current.class).where("WeatherModel = ?", getId()).executeSingle();
        }
        return current;
    }

    public void setCurrent(Current current) {
        this.current = current;
    }

    public List<HourlyForecast> getHourlyForecast() {
        // An empty list also triggers a reload, so a saved model with no hourly rows queries on
        // each call. The list from getMany is stored as returned, without the synchronized
        // wrapper. An unsaved model with a null list gets a fresh empty list, so this getter does
        // not return null.
        if (getId() != null && (hourlyForecast == null || hourlyForecast.isEmpty())) {
            hourlyForecast = getMany(HourlyForecast.class, "WeatherModel");
        } else if (hourlyForecast == null) {
            hourlyForecast = Collections.synchronizedList((new ArrayList<HourlyForecast>()));
        }
        return hourlyForecast;
    }

    public void setHourlyForecast(List<HourlyForecast> hourlyForecast) {
        this.hourlyForecast = hourlyForecast;
    }

    public List<DayForecast> getDayForecast() {
        // Same rules as getHourlyForecast: reload when saved and the list is null or empty,
        // otherwise an empty list replaces null.
        if (getId() != null && (dayForecast == null || dayForecast.isEmpty())) {
            dayForecast = getMany(DayForecast.class, "WeatherModel");
        } else if (dayForecast == null) {
            dayForecast = Collections.synchronizedList((new ArrayList<DayForecast>()));
        }
        return dayForecast;
    }

    public void setDayForecast(List<DayForecast> dayForecast) {
        this.dayForecast = dayForecast;
    }

    public SunPhase getSunPhase() {
        if (sunPhase == null && getId() != null) {
            sunPhase = new Select().from(SunPhase.class).where("WeatherModel = ?", getId()).executeSingle();
        }
        return sunPhase;
    }

    public void setSunPhase(SunPhase sunPhase) {
        this.sunPhase = sunPhase;
    }

    public MoonPhase getMoonPhase() {
        if (moonPhase == null && getId() != null) {
            moonPhase = new Select().from(MoonPhase.class).where("WeatherModel = ?", getId()).executeSingle();
        }
        return moonPhase;
    }

    public void setMoonPhase(MoonPhase moonPhase) {
        this.moonPhase = moonPhase;
    }

    public String getWeatherTime() {
        return weatherTime;
    }

    public void setWeatherTime(String weatherTime) {
        this.weatherTime = weatherTime;
    }

    public boolean isPrimaryLocation() {
        return primaryLocation;
    }

    public void setPrimaryLocation(boolean primaryLocation) {
        this.primaryLocation = primaryLocation;
    }

    public void setLocationOrder(int locationOrder) {
        this.locationOrder = locationOrder;
    }

    private boolean isSelected() {
        return isSelected;
    }

    private void setSelected(boolean selected) {
        isSelected = selected;
    }

    public int getLocationOrder() {
        return locationOrder;
    }

    public String getRequestName() {
        // Without an explicit name, the city of the location is used, which may hit the database.
        // If there is no location either, the literal "Location" is returned.
        if (requestName == null) {
            return getLocation() != null ? getLocation().getCity() : "Location";

        } else
            return requestName;
    }

    public void setRequestName(String requestName) {
        this.requestName = requestName;
    }

    public double getRequestLng() {
        // -1 marks the longitude as not set. In that case the location's longitude is returned if
        // a location exists. Otherwise -1 comes back unchanged.
        if (requestLng == -1) {

            if (getLocation() != null) {
                return getLocation().getLng();
            } else
                return requestLng;
        } else
            return requestLng;
    }

    public void setRequestLng(double requestLng) {
        this.requestLng = requestLng;
    }

    public double getRequestLat() {
        // Same fallback as getRequestLng, using the location's latitude.
        if (requestLat == -1) {
            if (getLocation() != null) {
                return getLocation().getLat();
            } else
                return requestLat;
        } else
            return requestLat;
    }

    public void setRequestLat(double requestLat) {
        this.requestLat = requestLat;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void resetTimeStamp() {
        this.timeStamp = 0;
    }

    @Override
    public String toString() {
        // Reads the fields directly rather than the getters, so it never queries the database and
        // shows unloaded children as null.
        return "WeatherModel{" +
                "\nlocation=" + location +
                ", \ncurrent=" + current +
                ", \nhourlyForecast=" + hourlyForecast +
                ", \ndayForecast=" + dayForecast +
                ", \nsunPhase=" + sunPhase +
                ", \nmoonPhase=" + moonPhase +
                ", \nweatherTime='" + weatherTime + '\'' +
                ", \nprimaryLocation=" + primaryLocation +
                ", \nlocationOrder=" + locationOrder +
                ", \nrequestName=" + requestName +
                ", \nrequestLng=" + requestLng +
                ", \nrequestLat=" + requestLat +
                ", \nisSelected=" + isSelected +
                '}';
    }

    public Observable<WeatherModel> saveAll() {
        // Nothing runs until subscription. Each subscription saves again on its own new thread,
        // then emits this model once and completes.
        return Observable.create(new Observable.OnSubscribe<WeatherModel>() {
            @Override
            public void call(Subscriber subscriber) {
                synchronized (WeatherModel.this) {
                    // The model is saved first so it has an id before the children are saved. The
                    // children store that id as their reference to this model.
                    save();
                    if (current != null)
                        current.save();
                    if (location != null)
                    location.save();
                    if (moonPhase != null)
                    moonPhase.save();
                    if (sunPhase != null)
                    sunPhase.save();

                    // Iterates the fields, not the getters, so only forecasts already in memory
                    // are written.
                    for (HourlyForecast hf : hourlyForecast) {
                        hf.save();
                    }
                    for (DayForecast df : dayForecast) {
                        df.save();
                    }
                }
                // Emitted after the monitor is released, so subscribers can call update without
                // waiting on this lock.
                subscriber.onNext(WeatherModel.this);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.newThread());
    }

    /**
     * Creates parcelable object
     */
    public static final Creator<WeatherModel> CREATOR = new Creator<WeatherModel>() {
        @Override
        public WeatherModel createFromParcel(Parcel in) {
            return new WeatherModel(in);
        }

        @Override
        public WeatherModel[] newArray(int size) {
            return new WeatherModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields to the parcel in the order the parcel constructor reads them
     *
     * @param dest  parcel distination
     * @param flags unused
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the parcel constructor exactly. Children are read from the
        // fields, so unloaded ones travel as null.
        dest.writeParcelable(location, 0);
        dest.writeParcelable(current, 0);
        dest.writeTypedList(hourlyForecast);
        dest.writeTypedList(dayForecast);
        dest.writeParcelable(sunPhase, 0);
        dest.writeParcelable(moonPhase, 0);
        dest.writeString(weatherTime);
        // Booleans go as one byte: 1 for true, 0 for false.
        dest.writeByte(primaryLocation ? (byte) 1 : (byte) 0);
        dest.writeInt(locationOrder);
        dest.writeString(requestName);
        dest.writeDouble(requestLng);
        dest.writeDouble(requestLat);
        dest.writeByte((byte) (isSelected ? 1 : 0));
        dest.writeLong(timeStamp);
    }

    /**
     * Restores a model from a parcel written by writeToParcel
     *
     * @param in
     */
    protected WeatherModel(Parcel in) {
        // Reads in the same order writeToParcel wrote. The database id is not part of the parcel,
        // so a restored model has no id and its getters never query the database.
        location = in.readParcelable(Location.class.getClassLoader());
        current = in.readParcelable(Current.class.getClassLoader());
        // The lists are wrapped again so the restored model keeps the same locking as a freshly
        // built one.
        hourlyForecast = Collections.synchronizedList(in.createTypedArrayList(HourlyForecast.CREATOR));
        dayForecast = Collections.synchronizedList(in.createTypedArrayList(DayForecast.CREATOR));
        sunPhase = in.readParcelable(SunPhase.class.getClassLoader());
        moonPhase = in.readParcelable(MoonPhase.class.getClassLoader());
        weatherTime = in.readString();
        primaryLocation = in.readByte() != 0;
        locationOrder = in.readInt();
        requestName = in.readString();
        requestLng = in.readDouble();
        requestLat = in.readDouble();
        isSelected = in.readByte() != 0;
        timeStamp = in.readLong();
    }

    public boolean hasData() {
        // Checks the fields directly, so a saved model that has not been prePopulated reports
        // false. The forecast lists are not checked.
        return location != null && current != null && moonPhase != null && sunPhase != null;
    }

    /**
     * Get the resource drawable for weather forecast
     *
     * @param name Name of the forecast
     * @return a drawable resource
     */
    public static int getResourceFor(String name) {
        // Starts at the chance-of-sleet icon. Cases that only break, such as "chancesleet",
        // "sleet" and "nt_chancesleet", therefore keep it.
        int icon = R.drawable.ic_weather_chance_sleet;
        // Matching is exact and case-sensitive, so "Clear" falls to the default. A null name makes
        // the switch throw NullPointerException.
        switch (name) {
            case "chanceflurries":
                icon = R.drawable.ic_weather_chance_flurrience;
                break;
            case "chancerain":
                icon = R.drawable.ic_weather_chance_rain;
                break;
            case "chancesleet":
                break;
            case "chancesnow":
                icon = R.drawable.ic_weather_chance_snow;
                break;
            case "chancetstorms":
                icon = R.drawable.ic_weather_chancetstorm;
                break;
            case "clear":
                icon = R.drawable.ic_weather_clear;
                break;
            case "cloudy":
                icon = R.drawable.ic_weather_cloudy;
                break;
            case "flurries":
                icon = R.drawable.ic_weather_flurries;
                break;
            case "hazy":
                icon = R.drawable.ic_weather_hazy;
                break;
            case "mostlycloudy":
                icon = R.drawable.ic_weather_mostly_cloudy;
                break;
            case "mostlysunny":
                icon = R.drawable.ic_weather_mostly_sunny;
                break;
            case "partlycloudy":
                icon = R.drawable.ic_weather_partlycloudy;
                break;
            // "partlysunny" shares the mostly-sunny icon, just as "sunny" shares clear and "fog"
            // shares hazy.
            case "partlysunny":
                icon = R.drawable.ic_weather_mostly_sunny;
                break;
            case "rain":
                icon = R.drawable.ic_weather_rain;
                break;
            case "sleet":
                break;
            case "snow":
                icon = R.drawable.ic_weather_chance_snow;
                break;
            case "sunny":
                icon = R.drawable.ic_weather_clear;
                break;
            case "fog":
                icon = R.drawable.ic_weather_hazy;
                break;
            case "tstorms":
                icon = R.drawable.ic_weather_tstorms;
                break;
            case "sunrise":
                icon = R.drawable.ic_weather_sunrise;
                break;
            case "sunset":
                icon = R.drawable.ic_weather_sunset;
                break;

            // Most "nt_" names map to the same icon as the name without the prefix.
            case "nt_chanceflurries":
                icon = R.drawable.ic_weather_chance_flurrience;
                break;
            case "nt_chancerain":
                icon = R.drawable.ic_weather_chance_rain;
                break;
            case "nt_chancesleet":
                break;
            case "nt_chancesnow":
                icon = R.drawable.ic_weather_chance_snow;
                break;
            case "nt_chancetstorms":
                icon = R.drawable.ic_weather_chancetstorm;
                break;
            case "nt_clear":
                icon = R.drawable.ic_weather_clear;
                break;
            case "nt_cloudy":
                icon = R.drawable.ic_weather_cloudy;
                break;
            case "nt_flurries":
                icon = R.drawable.ic_weather_flurries;
                break;
            case "nt_hazy":
                icon = R.drawable.ic_weather_hazy;
                break;
            case "nt_mostlycloudy":
                icon = R.drawable.ic_weather_mostly_cloudy;
                break;
            case "nt_mostlysunny":
                icon = R.drawable.ic_weather_mostly_sunny;
                break;
            case "nt_partlycloudy":
                icon = R.drawable.ic_weather_partlycloudy;
                break;
            case "nt_partlysunny":
                icon = R.drawable.ic_weather_mostly_sunny;
                break;
            case "nt_rain":
                icon = R.drawable.ic_weather_rain;
                break;
            // These four names fall through to the hazy icon. For example, "nt_snow" gives
            // ic_weather_hazy while "snow" gives ic_weather_chance_snow.
            case "nt_sleet":
            case "nt_snow":
            case "nt_sunny":
            case "nt_fog":
                icon = R.drawable.ic_weather_hazy;
                break;
            case "nt_tstorms":
                icon = R.drawable.ic_weather_tstorms;
                break;
            default:
                // Any name not listed, including an empty string, gets the mostly-cloudy icon.
                icon = R.drawable.ic_weather_mostly_cloudy;

        }
        return icon;
    }
}
