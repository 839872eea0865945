/*
 * Turns a test size into the byte counts of the upload and download parts; the download is four
 * times the upload at every size.
 */
package com.pritavex.qos.sdk;

/**
 * Upload and download sizes (bytes) of a throughput test size. Upload sizes are whole KiB, since
 * the upload is written in 1024-byte chunks.
 */
public class ThroughputCalculator {

	private final int uploadTestSize;
	private final int downloadTestSize;

	public ThroughputCalculator(TTQoSTestSize.TestSize testSize) {
		switch (testSize) {
			case LARGE:
				uploadTestSize = 256 * 1024;
				downloadTestSize = 1024 * 1024;
				break;
			case MEDIUM:
				uploadTestSize = 128 * 1024;
				downloadTestSize = 512 * 1024;
				break;
			case SMALL:
			// SMALL and any other value give 64 KiB up and 256 KiB down. A null size throws
			// NullPointerException when the switch runs.
			default:
				uploadTestSize = 64 * 1024;
				downloadTestSize = 256 * 1024;
				break;
		}
	}

	public int getUploadTestSize() {
		return uploadTestSize;
	}

	public int getDownloadTestSize() {
		return downloadTestSize;
	}
}
