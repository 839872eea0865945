/*
 * Reports whether the device is currently on a cellular connection.
 */
package com.pritavex.utilities.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Information about the device's network connection.
 */
public class TUConnectionInformation {

	/**
	 * True when the active network is a mobile (cellular) one.
	 */
	public static boolean isOnMobile(Context context) {
		// getSystemService can return null, which is handled as not mobile.
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			return false;
		}
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		// With no active network the answer is false, and only TYPE_MOBILE counts; other mobile
		// network types give false.
		return activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
	}
}
