package com.pritavex.qos.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.pritavex.utilities.TUConfiguration;
import com.pritavex.utilities.TUException;
import com.pritavex.utilities.TUUtilityFunctions;
import com.pritavex.utilities.connection.TUConnectionInformation;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

@SuppressLint("NewApi")
class ThroughputTest {

	Context thisContext = null;
	
	// Static members
	static long ulTxBaseline = 0;
	/**
	 * These statics are shared by every instance and hold state between the checks of a run;
	 * each run resets them.
	 */
	static double ulPrevTxDiff = 0;
	static int ulStableCount = 0;
	static long dlRxBaseline = 0;
	static double dlPrevRxDiff = 0;
	static int dlStableCount = 0;
	static long ulTxCurrent = 0;
	static long dlRxCurrent = 0;

	/***********************************************************************************************
	 * Basic Methods
	 **********************************************************************************************/
	ThroughputTest(Context thisContext) {
		this.thisContext = thisContext;
	}


	/***********************************************************************************************
	 * Upload Methods
	 **********************************************************************************************/
	// Returns the upload throughput in kilobits per second
	protected static Bundle runUploadTest(int fileSize, String URLString, Context thisContext, boolean isContinuous) {

		// Initialize URL
		URL serverAddress = null;

		// Default results, overwritten once the test produces values
		Bundle uploadResults = new Bundle();
		uploadResults.putDouble(QosKeys.getQosTestUlTp(), QosKeys.getDefaultErrorCode());
		uploadResults.putDouble(QosKeys.getQosTestUlBytes(), QosKeys.getDefaultErrorCode());
		uploadResults.putString(QosKeys.getQoSTestUploadThroughputDNS(), "");
		uploadResults.putString(QosKeys.getQoSTestUploadThroughputIP(), "");

		Bundle uploadProgress = null;
		HttpURLConnection httpConnection = null;
		// Flag that a test is running
		TestConfig.setTestRunning(true);

		try {

			// Begin section to check traffic stats source information
			int uid = TUUtilityFunctions.getUidFromName(thisContext);
			int useStat = getTrafficStatsSource(uid);

			// If the uid is unknown, fall back to the total byte counts
			if (uid == 0)
				useStat = 2;

			// No support for traffic stats? Return the error results
			if (useStat == 3)
				return uploadResults;
			// Reset the TX stats and the stability state before attempting to upload
			ulTxCurrent = 0;
			ulPrevTxDiff = 0;
			ulStableCount = 0;

			// Initialize the HTTP connection objects
			serverAddress = new URL(URLString);

			try {
				InetAddress inetAddress = InetAddress.getByName(serverAddress.getHost());
				uploadResults.putString(QosKeys.getQoSTestUploadThroughputDNS(), serverAddress.getHost());
				uploadResults.putString(QosKeys.getQoSTestUploadThroughputIP(), inetAddress.getHostAddress());
			} catch (Exception e) {
				// The address lookup is optional
			}
			
			URLConnection urlConnection = serverAddress.openConnection();
			if (urlConnection instanceof HttpsURLConnection) {

				SSLContext sc = SSLContext.getInstance("TLS");
				// With null key and trust managers, the platform defaults are used.
				sc.init(null, null, new SecureRandom());
				((HttpsURLConnection)urlConnection).setSSLSocketFactory(sc.getSocketFactory());

				// Initialize the URL connection
				httpConnection = (HttpsURLConnection) urlConnection;
			} else {
				// Initialize the URL connection
				httpConnection = (HttpURLConnection) urlConnection;
			}

			httpConnection.setDoOutput(true);
			httpConnection.setRequestMethod("PUT");
			httpConnection.setRequestProperty("Content-Type", "text/plain");
			httpConnection.setRequestProperty("Content-Length", String.valueOf(fileSize));
			// With fixed-length streaming the body is sent as it is written rather than buffered.
			// Exactly fileSize bytes must be written.
			httpConnection.setFixedLengthStreamingMode(fileSize);
			httpConnection.setConnectTimeout(TestConfig.getUploadConnectTimeout());
			httpConnection.setReadTimeout(TestConfig.getUploadReadTimeout());

			// Opening the output stream connects to the server, so connection setup happens before
			// the baseline and the timers below.
			DataOutputStream wr = new DataOutputStream(httpConnection.getOutputStream());

			// Generate the random payload
			byte[][] fullBuffer = new byte[(fileSize / 1024)][1024];
			for (int i = 0; i < (fileSize / 1024); i++) {
				for (int j = 0; j < 1024; j++) {
					// Each byte falls in the range 0 to 99.
					fullBuffer[i][j] = (byte) (Math.random() * 100);
				}
			}

			int chunkSize = 1024;
			int bytesRemaining = fileSize;
			int bytesWritten = 0;

			// Declare timers to be used to determine the time at which the test should end (for continuous testing)
			long continuousTimeout;
			long timeToFinish;
			long stabilizeCutOffTimer;
			// The baseline is read after connecting and building the payload, so those bytes are
			// not counted as upload data.
			long TotalTxBeforeTest = getTxBytes(useStat, uid);
			// Check if we could get the TX bytes
			if (TotalTxBeforeTest == TUException.getDefaultErrorCode()) {
				return uploadResults;
			}

			// Begin the timer once the connection has been established
			long StartTime = System.nanoTime();
			// Start of the interval that the next continuous check measures
			long checkStartTime = StartTime;

			// Set the initial timer values
			continuousTimeout = timeToFinish = stabilizeCutOffTimer = System.currentTimeMillis();
			// Set the initial value for the baseline
			ulTxBaseline = TotalTxBeforeTest;

			// Pick the time at which the test should end
			timeToFinish = timeToFinish + TestConfig.getUploadMaxDuration();

			// Allow extra time when on a mobile connection
			if (TUConnectionInformation.isOnMobile(QosKeys.getContext())) {				
				timeToFinish = timeToFinish + QosKeys.getQosMobileTimeoutExtension();
			}

			while (bytesRemaining > 0) {
				long writeStart = System.currentTimeMillis();

				// Write to the buffer
				wr.write(fullBuffer[bytesWritten], 0, chunkSize);

				// Increment counters
				bytesWritten++;
				bytesRemaining -= chunkSize;

				// Keep sending until the time limit is reached or the test is stopped
				if (System.currentTimeMillis() < timeToFinish && !TestConfig.isStopRequested()) {
					// For continuous tests, periodically check whether the throughput has stabilized
					if (isContinuous && (writeStart - continuousTimeout) >= TestConfig.getContinuousCheckInterval()) {
						uploadProgress = checkUploadProgress(checkStartTime, useStat, uid, uploadResults, fileSize);
						// Moving the baseline and the interval start makes the next check count
						// only the bytes and the time since this check.
						ulTxBaseline = ulTxCurrent;
						checkStartTime = System.nanoTime();
						// A result is returned only once the stabilize cut-off time has passed
						// since the start. Checks made before that still update the stability
						// counters, but their result is discarded.
						if ((writeStart - stabilizeCutOffTimer) >= TestConfig.getStabilizeCutOffTime()){
							if (uploadProgress != null) {
								return uploadProgress;
							}
						}
						
						// The interval restarts after the check, so the time the check takes is
						// not counted.
						continuousTimeout = System.currentTimeMillis();
					}
				} else {
					// A stop returns null, which sets it apart from a timeout or failure, both of
					// which return the error bundle.
					if (TestConfig.isStopRequested()) {
						wr.flush();
						wr.close();
						return null;
					}
					// Timed out before all data was sent
					uploadResults.putDouble(QosKeys.getQosTestUlTp(), QosKeys.getDefaultErrorCode());
					uploadResults.putDouble(QosKeys.getQosTestUlBytes(), QosKeys.getDefaultErrorCode());
					wr.flush();
					wr.close();
					return uploadResults;
				}
			}

			wr.flush();
			wr.close();

			// All data has been sent, read the transmitted byte count
			long EndTime = System.nanoTime();
			ulTxCurrent = getTxBytes(useStat, uid);
			// Check if we could get the bytes
			if (ulTxCurrent == TUException.getDefaultErrorCode()) {
				return uploadResults;
			}

			// EndTime is taken before this call, so waiting for the server's reply is not part of
			// the measured time.
			int serverResponseCode = httpConnection.getResponseCode();
			if (serverResponseCode == 200) { //Success message
				// Obtain the throughput (if possible)
				double TimeDiff = (double) (EndTime - StartTime) / 1000000000; // Convert nanoseconds to seconds
				// The throughput comes from the traffic counters, so it includes protocol
				// overhead, and in mode 2 all device traffic. For example, 1,000,000 bytes in 2 s
				// gives 1000 kB / 2 = 500 kB/s, and * 8 = 4000 kbps.
				double sentBytes = ulTxCurrent - TotalTxBeforeTest;
				double trafficStatsUploadTP = (sentBytes / 1000); // Convert to kB
				trafficStatsUploadTP = trafficStatsUploadTP / TimeDiff; // kilobytes/second
				trafficStatsUploadTP = trafficStatsUploadTP * 8.0; // kilobits / second

				// Make sure that we have positive throughput already!
				if (trafficStatsUploadTP <= 0) {
					uploadResults.putDouble(QosKeys.getQosTestUlTp(), QosKeys.getDefaultErrorCode());
					uploadResults.putDouble(QosKeys.getQosTestUlBytes(), QosKeys.getDefaultErrorCode());
					return uploadResults;
				} else {
					uploadResults.putDouble(QosKeys.getQosTestUlTp(), trafficStatsUploadTP);
					// The reported byte count is the requested fileSize, not the counter
					// difference.
					uploadResults.putDouble(QosKeys.getQosTestUlBytes(), fileSize);
					return uploadResults;
				}
			} else { // Not a Success message, set error codes
				uploadResults.putDouble(QosKeys.getQosTestUlTp(), QosKeys.getDefaultErrorCode());
				uploadResults.putDouble(QosKeys.getQosTestUlBytes(), QosKeys.getDefaultErrorCode());
			}
		} catch (SocketTimeoutException e) {
			uploadResults.putDouble(QosKeys.getQosTestUlTp(), QosKeys.getDefaultErrorCode());
			uploadResults.putDouble(QosKeys.getQosTestUlBytes(), QosKeys.getDefaultErrorCode());
		} catch (MalformedURLException e) {
			uploadResults.putDouble(QosKeys.getQosTestUlTp(), QosKeys.getDefaultErrorCode());
			uploadResults.putDouble(QosKeys.getQosTestUlBytes(), QosKeys.getDefaultErrorCode());
		} catch (UnknownHostException e) {
			uploadResults.putDouble(QosKeys.getQosTestUlTp(), QosKeys.getDefaultErrorCode());
			uploadResults.putDouble(QosKeys.getQosTestUlBytes(), QosKeys.getDefaultErrorCode());
		} catch (Exception e) {
			uploadResults.putDouble(QosKeys.getQosTestUlTp(), QosKeys.getDefaultErrorCode());
			uploadResults.putDouble(QosKeys.getQosTestUlBytes(), QosKeys.getDefaultErrorCode());
		} finally {
			// This runs on every exit, including the early returns inside the try block.
			TestConfig.setTestRunning(false);
			// Closes the output stream and the connection, also after a failed write
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
		}

		return uploadResults;
	}

	// This method checks if the upload data sent out is reasonably stable; returns null while not yet stable
	protected static Bundle checkUploadProgress(long StartTime, int useStat, int uid, Bundle ulBundle, int bytesToSend) {
		// This returns the same ulBundle object, updated in place, or null while stability has not
		// yet been reached.
		Bundle uploadThroughput = ulBundle;

		// Find out how much data we have transmitted
		long EndTime = System.nanoTime();
		ulTxCurrent = getTxBytes(useStat, uid);
		// Check if we could get the TX bytes
		if (ulTxCurrent == TUException.getDefaultErrorCode()) {
			// The bundle returned here is non-null, so the caller treats it as final once the
			// cut-off time has passed.
			return uploadThroughput;
		}

		double TimeDiff = (double) (EndTime - StartTime) / 1000000000; // Convert nanoseconds to seconds

		double sentBytes = ulTxCurrent - ulTxBaseline;
		double trafficStatsUploadTP = (sentBytes / 1000); // Convert to kB
		trafficStatsUploadTP = trafficStatsUploadTP / TimeDiff; // kilobytes/second
		trafficStatsUploadTP = trafficStatsUploadTP * 8.0; // kilobits / second

		if (trafficStatsUploadTP <= 0) {
			// If we don't have good values back from traffic stats, error out
			ulBundle.putDouble(QosKeys.getQosTestUlTp(), QosKeys.getDefaultErrorCode());
			ulBundle.putDouble(QosKeys.getQosTestUlBytes(), QosKeys.getDefaultErrorCode());
			// Reset the stability counter
			ulStableCount = 0;
		} else {
			// Update the upload throughput values
			ulBundle.putDouble(QosKeys.getQosTestUlTp(), trafficStatsUploadTP);
			ulBundle.putDouble(QosKeys.getQosTestUlBytes(), bytesToSend);

			// Check for stabilization
			double ulDelta = Math.abs((100 * (sentBytes - ulPrevTxDiff)) / sentBytes);
			ulPrevTxDiff = sentBytes;
			if (ulDelta <= TestConfig.getStabilityThreshold()) {
				ulStableCount++;
				// A non-null result needs getStableCountThreshold() stable checks in a row. Any
				// unstable check or missing data resets the run to zero.
				if (ulStableCount < TestConfig.getStableCountThreshold()) {
					uploadThroughput = null;
				}
			} else {
				// Upload test was not stable, restart
				ulStableCount = 0;
				uploadThroughput = null;
			}
		}

		return uploadThroughput;
	}

	/***********************************************************************************************
	 * Download Methods
	 **********************************************************************************************/

	protected static Bundle runDownloadTest(Context thisContext, String urlString, boolean isContinuous) {
		Bundle dlBundle = new Bundle();

		dlBundle.putDouble(QosKeys.getQosTestDlTp(), QosKeys.getDefaultErrorCode());
		dlBundle.putDouble(QosKeys.getQosTestDlBytes(), QosKeys.getDefaultErrorCode());
		dlBundle.putString(QosKeys.getQoSTestDownloadThroughputDNS(), "");
		dlBundle.putString(QosKeys.getQoSTestDownloadThroughputIP(), "");
		
		// This is an alias for dlBundle, so every early return hands back the same object.
		Bundle downloadThroughput = dlBundle;

		// Begin section to check traffic stats source information
		int uid = TUUtilityFunctions.getUidFromName(thisContext);
		int useStat = getTrafficStatsSource(uid);

		// If the uid is unknown, fall back to the total byte counts
		if (uid == 0)
			useStat = 2;

		// No support for traffic stats? Return the error results
		if (useStat == 3)
			return dlBundle;
		// Reset the RX stats and the stability state before attempting to download
		dlRxCurrent = 0;
		dlPrevRxDiff = 0;
		dlStableCount = 0;

		// Initialize download timer variables
		long beforeTime;
		// Initialize the URL and HTTP connection objects
		URL serverAddress;
		InputStream bis = null;
		try {
			serverAddress = new URL(urlString);
			
			try {
				InetAddress inetAddress = InetAddress.getByName(serverAddress.getHost());
				dlBundle.putString(QosKeys.getQoSTestDownloadThroughputDNS(), serverAddress.getHost());
				dlBundle.putString(QosKeys.getQoSTestDownloadThroughputIP(), inetAddress.getHostAddress());
			} catch (Exception e) {
				// The address lookup is optional
			}

			URLConnection conn = serverAddress.openConnection();
			if (conn instanceof HttpsURLConnection) {
				SSLContext sc = SSLContext.getInstance("TLS");
				sc.init(null, null, new SecureRandom());
				(( HttpsURLConnection) conn).setSSLSocketFactory(sc.getSocketFactory());
			}

			// Set connect and read timeouts
			conn.setConnectTimeout(TestConfig.getDownloadConnectTimeout());
			conn.setReadTimeout(TestConfig.getDownloadReadTimeout());

			// This sends the request and waits for the response headers, so the timer and baseline
			// below start after that.
			InputStream is = conn.getInputStream();
			bis = new BufferedInputStream(is, 8192);

			// Read buffer
			int current;
			int chunkSize = 1024;
			byte[] buffer = new byte[chunkSize];

			// Variables to hold timeout values
			long continuousTimeout;
			long timeToFinish;
			long stabilizeCutOffTimer;

			// Determine how much data we have received already
			long totalRxBeforeTest = getRxBytes(useStat, uid);
			// Check if we could get the RX bytes
			if (totalRxBeforeTest == TUException.getDefaultErrorCode()) {
				return downloadThroughput;
			}

			// Allow extra time when on a mobile connection
			boolean isOnMobile = TUConnectionInformation.isOnMobile(QosKeys.getContext());
			long timeToFinishOffset = TestConfig.getDownloadMaxDuration();
			if (isOnMobile) {
				timeToFinishOffset += QosKeys.getQosMobileTimeoutExtension();
			}
			
			// Book keeping
			int bytesRxd = 0;
			beforeTime = System.currentTimeMillis();
			timeToFinish = beforeTime + timeToFinishOffset;
			stabilizeCutOffTimer = beforeTime;
			continuousTimeout = beforeTime;
			dlRxBaseline = totalRxBeforeTest;

			while (true) {
				current = bis.read(buffer);
				if (current == -1) {
					break;
				}

				// Capture the bytes read
				bytesRxd += current;

				long nowTime = System.currentTimeMillis();
				// Check if the download should be stopped
				if (nowTime >= timeToFinish || TestConfig.isStopRequested()) {
					if (TestConfig.isStopRequested()) {
						return null;
					} else {
						// Timed out, report errors
						dlBundle.putDouble(QosKeys.getQosTestDlTp(), QosKeys.getDefaultErrorCode());
						dlBundle.putDouble(QosKeys.getQosTestDlBytes(), QosKeys.getDefaultErrorCode());
						return dlBundle;
					}
				}

				if (isContinuous && (nowTime - continuousTimeout) >= TestConfig.getContinuousCheckInterval()) {
					Bundle downloadProgress = checkDownloadProgress(beforeTime, useStat, uid, bytesRxd, dlBundle, true);
					// This is the same baseline move as in the upload loop, and the next check
					// measures the counter only from here.
					dlRxBaseline = dlRxCurrent;
					if ((nowTime - stabilizeCutOffTimer) >= TestConfig.getStabilizeCutOffTime()){
						// Test ended fine, return the amount of data downloaded and time it took
						if (downloadProgress != null) {
							return downloadProgress;
						}
					}
					continuousTimeout = System.currentTimeMillis();
				}
			}

			// The stream has ended, so the final check skips the stability check and always gets
			// the bundle; null is kept for a stop.
			downloadThroughput = checkDownloadProgress(beforeTime, useStat, uid, bytesRxd, dlBundle, false);
		} catch (IOException e) {
			System.out.println("Error Message: " + e.getMessage() + " Cause: " + e.getCause());
			e.printStackTrace();
			dlBundle.putDouble(QosKeys.getQosTestDlTp(), QosKeys.getDefaultErrorCode());
			dlBundle.putDouble(QosKeys.getQosTestDlBytes(), QosKeys.getDefaultErrorCode());
		} catch (Exception e) {
			System.out.println("Error Message: " + e.getMessage() + " Cause: " + e.getCause());
			dlBundle.putDouble(QosKeys.getQosTestDlTp(), QosKeys.getDefaultErrorCode());
			dlBundle.putDouble(QosKeys.getQosTestDlBytes(), QosKeys.getDefaultErrorCode());
		} finally {
			// Closes the stream and its connection on every exit
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					// Nothing more to release
				}
			}
		}

		return downloadThroughput;
	}

	// This method checks if the download data received is reasonably stable; returns null while not yet stable
	protected static Bundle checkDownloadProgress(long beforeTime, int useStat, int uid, int bytesRxd, Bundle inputDLBundle, boolean isContinuous) {
		Bundle downloadThroughput = inputDLBundle;

		// Update the download time
		long afterTime = System.currentTimeMillis();
		double timeDifference = afterTime - beforeTime;

		// Find out how much data we have received
		dlRxCurrent = getRxBytes(useStat, uid);
		// Check if we could get the RX bytes
		if (dlRxCurrent == TUException.getDefaultErrorCode()) {
			return downloadThroughput;
		}

		double rxDiffTraffic = dlRxCurrent - dlRxBaseline;
		// bytesRxd is the total read since the loop began, and the counter difference is used only
		// when it is at least that large.
		if (rxDiffTraffic < bytesRxd){
			// Traffic stats may under-report, in that case use the number of bytes read
			rxDiffTraffic = bytesRxd;	
		}

		if (rxDiffTraffic > 0) {
			// We have valid download speed results, calculate throughput
			timeDifference = timeDifference / 1000; // Time delta in seconds
			// The result is zero when the start and end fall in the same millisecond, and it would
			// otherwise divide by zero.
			if (timeDifference == 0) {
				// No time has passed, error out
				inputDLBundle.putDouble(QosKeys.getQosTestDlTp(), QosKeys.getDefaultErrorCode());
				inputDLBundle.putDouble(QosKeys.getQosTestDlBytes(), QosKeys.getDefaultErrorCode());
			} else {
				// For example, 500,000 bytes in 2000 ms gives 500 kB / 2 s = 250 kB/s, and * 8 =
				// 2000 kbps.
				double trafficThroughput = rxDiffTraffic / 1000 / timeDifference * 8.0;
				inputDLBundle.putDouble(QosKeys.getQosTestDlTp(), trafficThroughput);
				inputDLBundle.putDouble(QosKeys.getQosTestDlBytes(), rxDiffTraffic);

				if (isContinuous) {
					// The same percent-change rule as the upload check, applied to successive
					// received-byte figures. The statics keep their values between the calls of
					// a run.
					double dlDiffPercentage = Math.abs((100 * (rxDiffTraffic - dlPrevRxDiff)) / rxDiffTraffic);
					dlPrevRxDiff = rxDiffTraffic;
					if (dlDiffPercentage <= TestConfig.getStabilityThreshold()) {
						dlStableCount++;
						if (dlStableCount < TestConfig.getStableCountThreshold()) {
							downloadThroughput = null;
						}
					} else {
						dlStableCount = 0;
						downloadThroughput = null;
					}
				}
			}
		} else {
			// If we don't have good values back from traffic stats, error out
			inputDLBundle.putDouble(QosKeys.getQosTestDlTp(), QosKeys.getDefaultErrorCode());
			inputDLBundle.putDouble(QosKeys.getQosTestDlBytes(), QosKeys.getDefaultErrorCode());
			dlStableCount = 0;
		}
		return downloadThroughput;
	}

	/***********************************************************************************************
	 * General Use Methods
	 **********************************************************************************************/
	// 1 = per-uid stats, 2 = total stats, 3 = no traffic stats available
	private static int getTrafficStatsSource(int uid) {
		int useStat = -1;

		// Test the traffic stat method can reliable get data from traffic stats source
		long test = TrafficStats.getUidRxBytes(uid);
		if (test == -1) {
			test = TrafficStats.getTotalRxBytes();
			if (test == -1) {
				useStat = 3;
			} else {
				useStat = 2;
			}
		} else {
			useStat = 1;
		}
		return useStat;
	}

	/**
	 * Mode 1 reads the per-uid counter and mode 2 reads the device total. Any other mode returns
	 * the error code, which callers check for.
	 */
	private static long getRxBytes(int useStats, int uid) {
		long stats = TUException.getDefaultErrorCode();

		switch (useStats) {
		case 1:
			stats = TrafficStats.getUidRxBytes(uid);
			break;
		case 2:
			stats = TrafficStats.getTotalRxBytes();
			break;
		default:
			break;
		}
		return stats;
	}

	private static long getTxBytes(int useStats, int uid) {
		long stats = TUException.getDefaultErrorCode();

		switch (useStats) {
		case 1:
			stats = TrafficStats.getUidTxBytes(uid);
			break;
		case 2:
			stats = TrafficStats.getTotalTxBytes();
			break;
		default:
			break;
		}
		return stats;
	}

	protected static void broadcastResults(Bundle results) {
		// Set up an intent to broadcast the results
		Intent intent = new Intent();

		// A null bundle means the test was stopped, and nothing is stored or sent.
		if (results != null) {
			// Store the time of the test
			String currentTimeAsSeconds = Long.toString(System.currentTimeMillis() / 1000);
			
			boolean TPOccurred = results.getBoolean(QosKeys.getQosTestHasThroughput());
			if (TPOccurred) {
				// The time is stored as whole seconds in string form.
				TUConfiguration.setValueFromPreferenceKey(QosKeys.getContext(), "TTQoS: LAST_THROUGHPUT_TEST_TIME", currentTimeAsSeconds);
			} else {
				TUConfiguration.setValueFromPreferenceKey(QosKeys.getContext(), "TTQoS: LAST_SERVER_RESPONSE_TEST_TIME", currentTimeAsSeconds);
			}

			boolean testStopped = results.getBoolean(QosKeys.getQosTestStopped(), false);
			if (!testStopped) // Check if the Intent is flagged stopped. If not stopped, send the intent
			{
				String connectionID = QosKeys.getQosConnectionID();

				// Place the data in the intent
				intent.setAction(QosKeys.getQosTestResultsAction());
				// The device-wide counters, read at the end of the test, are added after the
				// results, so they replace any results entries that use the same keys.
				intent.putExtras(results);
				intent.putExtra(QosKeys.getQosTestEndTxByteCount(), TrafficStats.getTotalTxBytes());
				intent.putExtra(QosKeys.getQosTestEndRxByteCount(), TrafficStats.getTotalRxBytes());
				intent.putExtra(QosKeys.getQosTestEndTxPacketCount(), TrafficStats.getTotalTxPackets());
				intent.putExtra(QosKeys.getQosTestEndRxPacketCount(), TrafficStats.getTotalRxPackets());
				// Bundle.getInt returns 0 when the connection ID is missing.
				intent.putExtra(connectionID, results.getInt(connectionID));

				// Send the Results
				LocalBroadcastManager.getInstance(QosKeys.getContext()).sendBroadcast(intent);
			}
		}
	}

	protected static void broadcastTestStarted(Boolean hasThroughput) {

		// Flag that a test is running
		TestConfig.setTestRunning(true);

		// Set an intent for test start notification
		Intent intent = new Intent();
		intent.setAction(QosKeys.getQosTestStartedAction());
		intent.putExtra(QosKeys.getQoSTestStartedExtraHasTp(), hasThroughput);
		intent.putExtra(QosKeys.getQosTestStartTime(), System.currentTimeMillis());

		// Inform listeners that a test is running
		LocalBroadcastManager.getInstance(QosKeys.getContext()).sendBroadcast(intent);
	}

	/**
	 * This returns false only if scheduling the task throws. Test outcomes arrive later through
	 * the results broadcast.
	 */
	protected synchronized boolean startThroughputTest(TTQoSTestSize.TestSize testSize, int connectionID, int trigger) {
		boolean isSuccess = true;
		
		try
		{
        QosTestTask qos = new QosTestTask();
        Bundle qosExtras = new Bundle();
        qosExtras.putBoolean(QosKeys.getQosTestHasThroughput(), true);
        qosExtras.putSerializable("TEST_SIZE", testSize);
        qosExtras.putInt(QosKeys.getQosConnectionID(), connectionID);
        qosExtras.putInt(QosKeys.getQosTestTrigger(), trigger);

        TUUtilityFunctions.executeConcurrentAsync(qos, qosExtras);
		}
		catch (Exception oException)
		{
			isSuccess = false;
		}
		
		return isSuccess;
	}

	protected synchronized boolean startServerResponseTest(int connectionID, int trigger) {
		boolean isSuccess = true;
		
		try
		{
        QosTestTask qos = new QosTestTask();
        Bundle qosExtras = new Bundle();
        qosExtras.putBoolean(QosKeys.getQosTestHasThroughput(), false);
        qosExtras.putInt(QosKeys.getQosConnectionID(), connectionID);
        qosExtras.putInt(QosKeys.getQosTestTrigger(), trigger);

        TUUtilityFunctions.executeConcurrentAsync(qos, qosExtras);
		}
		catch (Exception oException)
		{
			isSuccess = false;
		}
		
		return isSuccess;
	}

	/**
	 * This is an inner class, so each task reads thisContext from the ThroughputTest instance that
	 * created it.
	 */
	protected class QosTestTask extends AsyncTask<Bundle, Void, Bundle> {
		ServerResponseTester responseTester = new ServerResponseTester();
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Bundle doInBackground(Bundle... params) {
			boolean hasThroughput = true;
			boolean serverResponseTestPassed = false, TPTestPassed = false;
			long timeStamp = 0;

			// Test configuration
			Bundle extras = params[0];

			// Bundle.getBoolean defaults to false, so a missing flag runs only the server response
			// test.
			hasThroughput = extras.getBoolean(QosKeys.getQosTestHasThroughput());
			broadcastTestStarted(hasThroughput);
			timeStamp = System.currentTimeMillis();

			Bundle serverResponseResults = null;
			Bundle throughputResults = new Bundle();			

			try {

				// Flag that a test is running
				TestConfig.setTestRunning(true);
				// Perform the Server Response Test
				ServerResponseTester.resetTest();
				serverResponseResults = responseTester.runServerResponseTest(TestConfig.getResponseTestTarget(), TestConfig.getResponseTestRepetitions(), TestConfig.getResponseTestTimeout());
				// Clear the test running flag
				TestConfig.setTestRunning(false);

				// Determine if we were stopped
				boolean stopped = serverResponseResults.getBoolean(QosKeys.getQosTestStopped(), false);
				// If we were not stopped, run the throughput test or set default values if the test is not occuring (user configuration)
				if (stopped) {
					// Null extras make onPostExecute broadcast nothing.
					extras = null;

				} else // Stopped was False, store the result
				{
					serverResponseTestPassed = serverResponseResults.getBoolean(QosKeys.getQosTestPassed(), false);

					if (hasThroughput) {
						TTQoSTestSize.TestSize testSize = (TTQoSTestSize.TestSize) extras.getSerializable("TEST_SIZE");

						// Flag that a test is running
						TestConfig.setTestRunning(true);
						ThroughputCalculator throughputObject = new ThroughputCalculator(testSize);
						extras.putDouble(QosKeys.getQosTestUltpTestSize(), throughputObject.getUploadTestSize());
						extras.putDouble(QosKeys.getQosTestDltpTestSize(), throughputObject.getDownloadTestSize());
						throughputResults = responseTester.runThroughputTest(thisContext, testSize);
						// Clear the test running flag
						TestConfig.setTestRunning(false);
					} else {

						// Not performing TP, set test types to not performed
						extras.putDouble(QosKeys.getQosTestUltpTestSize(), QosKeys.getDefaultTestNotPerformedCode());
						extras.putDouble(QosKeys.getQosTestDltpTestSize(), QosKeys.getDefaultTestNotPerformedCode());
						extras.putDouble(QosKeys.getQosTestDlTp(), QosKeys.getDefaultTestNotPerformedCode());
						extras.putDouble(QosKeys.getQosTestUlTp(), QosKeys.getDefaultTestNotPerformedCode());
					}

					// Without throughput this bundle is empty, so it reads as not stopped and not
					// passed.
					stopped = throughputResults.getBoolean(QosKeys.getQosTestStopped(), false);
					if (stopped) {
						extras = null;
					} else { // Stopped was false, store the results
						TPTestPassed = throughputResults.getBoolean(QosKeys.getQosTestPassed(), false);

						// test passed if either response or tp test passed
						boolean testPassed = serverResponseTestPassed || TPTestPassed;

						// Throughput entries are added after server response entries, so they win
						// on shared keys. The combined passed flag is then written over both.
						extras.putAll(serverResponseResults);
						extras.putAll(throughputResults);
						// overwrite test passed result
						extras.putBoolean(QosKeys.getQosTestPassed(), testPassed);
						extras.putLong(QosKeys.getQosTestStartTime(), timeStamp);
						extras.putLong(QosKeys.getQosTestEndTime(), System.currentTimeMillis());
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				// Clear the test running flag
				TestConfig.setTestRunning(false);

				// something failed, which should result in a fail
				extras.putBoolean(QosKeys.getQosTestPassed(), false);
				// Set all values to non-tested dummy values
				extras.putAll(ServerResponseTester.getServerResponseDefaults(false, true));
				extras.putAll(ServerResponseTester.getThroughputDefaults(false, true));
				extras.putLong(QosKeys.getQosTestStartTime(), timeStamp);
				extras.putLong(QosKeys.getQosTestEndTime(), System.currentTimeMillis());

			}
			return extras;
		}

		@Override
		protected void onPostExecute(Bundle results) {
			broadcastResults(results);
		}
	}
}
