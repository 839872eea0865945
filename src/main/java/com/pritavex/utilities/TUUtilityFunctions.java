/*
 * Looks up the app's uid and runs AsyncTasks in parallel.
 */
package com.pritavex.utilities;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;

/**
 * Helpers shared by the SDK.
 */
public class TUUtilityFunctions {

	/**
	 * Returns the uid of the context's package, or 0 when the package manager does not know it.
	 */
	public static int getUidFromName(Context context) {
		try {
			// The flags value 0 asks for plain application info only.
			return context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).uid;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * Runs the task on the thread pool, so that it runs alongside other tasks instead of after them.
	 */
	public static void executeConcurrentAsync(AsyncTask<Bundle, ?, ?> task, Bundle... params) {
		// Plain execute would queue the task behind other AsyncTasks on one serial executor. The
		// thread pool lets a long test run alongside other work.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
