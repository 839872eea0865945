/*
 * Shared keys, a request code and unit enums for the weather app, added on top of BaseConstants so
 * implementing classes can use them unqualified. The unit enums carry display labels that toString
 * returns, except TemperatureUnits, which falls back to the constant name.
 */
package com.welrovik.ultraweather;

import com.welrovik.ultralabtools.BaseConstants;

public interface WeatherConstants extends BaseConstants {

    int REQUEST_CODE_SETTINGS = 128;

    /**
     * String keys for bundles, intent extras and preferences; changing a value means data stored
     * or passed under the old key is no longer found.
     */
    String BUNDLE_WEATHER = "bundle.weather";
    String EXTRA_CURRENT_ITEM = "extra.current.item";
    String EXTRA_FORCE_FINISH = "extra.force.finish";
    String EXTRA_UPDATE_WEATHER = "extra.update.weather";
    String PREFS_SETTINGS_UNITS_PRESSURE = "prefs.settings.units.pressure";
    String PREFS_SETTINGS_UNITS_WIND_SPEED = "prefs.settings.units.wind.speed";
    String PREFS_SETTINGS_UNITS_VISIBILITY = "prefs.settings.units.visibility";
    String PREFS_SETTINGS_UNITS_TEMPERATURE = "prefs.settings.units.temperature";
    String PREFS_SETTINGS_LOCATION_SHOW_CURRENT = "prefs.settings.location.show.current";

    enum TemperatureUnits{
        FAHRENHEIT,
        CELSIUS
    }

    /**
     * toString returns the label rather than the constant name, e.g. KPA prints as kPa, so code
     * that shows or stores these through toString gets the label.
     */
    enum PressureUnits{
        INCHES("inches"),
        MM("mm"),
        KPA("kPa"),
        MBAR("mbar");

        String pressure;

        PressureUnits(String pressure){
            this.pressure = pressure;
        }

        @Override public String toString() {
            return pressure;
        }
    }

    enum VisibilityUnits{
        KM("kilometers"),
        MI("mile");

        String visibility;

        VisibilityUnits(String visibility){
            this.visibility = visibility;
        }

        @Override public String toString() {
            return visibility;
        }
    }

    enum WindSpeedUnits{
        M_H("m/h"),
        KM_H("km/h"),
        M_S("m/s"),
        KNOTS("knots");

        String windSpeed;

        WindSpeedUnits(String windSpeed){
            this.windSpeed = windSpeed;
        }

        @Override public String toString() {
            return windSpeed;
        }
    }
}
