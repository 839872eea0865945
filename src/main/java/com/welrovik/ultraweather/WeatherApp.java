/*
 * The weather app's UltralabApp subclass. It supplies fixed ids and a name, a non-debug flag, the
 * ANDROID_ID as the unique device id, and database version 1; start does nothing.
 */
package com.welrovik.ultraweather;

import android.provider.Settings;

import com.welrovik.ultralabtools.app.UltralabApp;

/**
 * The weather app's application: its ids, name and database version for the base library.
 */
public class WeatherApp extends UltralabApp {

    @Override
    protected String getAppdkProjectId() {
        return "ultraweather";
    }

    @Override
    protected boolean isDebug() {
        return false;
    }

    @Override
    protected String getProjectId() {
        return "ultraweather";
    }

    @Override
    protected String getProjectName() {
        return "UltraWeather";
    }

    @Override
    protected String getUniqueDeviceId() {
        // ANDROID_ID is read from the system secure settings, which needs no runtime permission.
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    protected void start() {
    }

    @Override
    protected int getDatabaseVersion() {
        return 1;
    }
}
