/*
 * Holds a place name with its latitude and longitude, filled either from one JSON object or
 * through the setters.
 */
package com.welrovik.ultraweather.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place to ask the weather for: a city found by the city search, or a position fix.
 */
public class CityModel {

    private String name;
    /**
     * With the empty constructor, lat and lng stay 0.0 and name stays null until set.
     */
    private double lat;
    private double lng;

    /**
     * Empty constructor
     */
    public CityModel() {
    }

    /**
     * Initialize a city from one element of the city search answer
     *
     * @param jsonObject object with name, lat and lng
     * @throws JSONException when a key is missing
     */
    public CityModel(JSONObject jsonObject) throws JSONException {
        // getString and getDouble throw JSONException for a missing or null value. getDouble also
        // accepts numeric strings, and throws when a value cannot be read as a number.
        name = jsonObject.getString("name");
        lat = jsonObject.getDouble("lat");
        lng = jsonObject.getDouble("lng");
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    @Override
    public String toString() {
        return "CityModel{" +
                "name='" + name + '\'' +
                ", lat=" + lat +
                ", lng=" + lng +
                '}';
    }
}
