/*
 * Static helper that turns an Events constant and an optional string value into a Facebook app
 * event named after the constant.
 */
package com.welrovik.ultralabtools.tasks.events;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;

/**
 * Sends analytics events to the Facebook app events logger.
 */
public class EventHandler {

    private static final String TAG = "EventHandler";

    /**
     * Name of the parameter that carries the event's value.
     */
    public static final String PARAM_VALUE = "value";

    public enum Events {
        EVENT_STORE_CLOSE,
        EVENT_PACK_OPEN,
        EVENT_PACK_CLOSE,
        EVENT_OFFER_BUYED,
        EVENT_PACK_BUYED,
        EVENT_PACK_IMPRESSION,
        EVENT_PACK_DOWNLOAD,
        EVENT_TRACK_STATS
    }

    /**
     * Logs the event under its constant name. A null or empty value is sent without the value
     * parameter.
     */
    public static void event(Events event, Context context, String value) {
        // Any Throwable from building the logger or logging is caught and only logged at debug
        // level, so analytics failures never reach the caller.
        try {
            Bundle params = new Bundle();
            if (value != null && !value.isEmpty())
                params.putString(PARAM_VALUE, value);
            // A new logger is made for every event, and the event name is the constant's name,
            // e.g. EVENT_PACK_OPEN.
            AppEventsLogger.newLogger(context).logEvent(event.name(), params);
        } catch (Throwable t) {
            Log.d(TAG, "Warning, facebook is crashed: " + t);
        }
    }
}
