/*
 * Utility exception whose default error code, -1, fills results that could not be measured.
 */
package com.pritavex.utilities;

/**
 * Exception of the SDK's utilities; its default error code marks values that could not be had.
 */
public class TUException extends Exception {

	private static final int DEFAULT_ERROR_CODE = -1;

	public static int getDefaultErrorCode() {
		return DEFAULT_ERROR_CODE;
	}
}
