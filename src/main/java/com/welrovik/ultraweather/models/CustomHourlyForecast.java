/*
 * Adds only a display time text to HourlyForecast. The other values of the row are the inherited
 * fields.
 */
package com.welrovik.ultraweather.models;

/**
 * Sunrise or sunset row of the hourly list, made by the weather screen and never stored. The icon
 * is "sunrise" or "sunset" and the time is the text shown, e.g. "6:12".
 */
public class CustomHourlyForecast extends HourlyForecast {

    /**
     * Null until setTime is called.
     */
    private String time;

    public CustomHourlyForecast() {
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
