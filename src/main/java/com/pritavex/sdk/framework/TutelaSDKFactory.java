/*
 * Lazily creates and returns the single SDK instance.
 */
package com.pritavex.sdk.framework;

/**
 * Hands out the one SDK instance of the process.
 */
public class TutelaSDKFactory {

	private static TutelaSDK theSDK = null;

	/**
	 * Synchronized, so two threads calling at once cannot each create an instance.
	 */
	public static synchronized TutelaSDK getTheSDK() {
		if (theSDK == null) {
			theSDK = new TutelaSDK();
		}
		return theSDK;
	}
}
