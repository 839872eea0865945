/*
 * Stores SDK strings in a private preferences file named for the class.
 */
package com.pritavex.utilities;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's values, kept in its own preferences file.
 */
public class TUConfiguration {

	private static final String PREFERENCES_NAME = "TUConfiguration";

	public static void setValueFromPreferenceKey(Context context, String key, String value) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// apply updates the in-memory values at once and writes to disk in the background; no
		// result or error comes back.
		preferences.edit().putString(key, value).apply();
	}
}
