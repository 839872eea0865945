/*
 * Sets up the application when the process starts. It first runs the subclass start hook, then
 * copies subclass-supplied settings (debug flag, project IDs, device ID, project name) into static
 * fields. It then initializes the ActiveAndroid database, creates a temp and a photo cache
 * directory under the app's files directory, and initializes the Facebook SDK. The static fields
 * and directory getters hold their values only after onCreate has run.
 */
package com.welrovik.ultralabtools.app;

import android.support.annotation.NonNull;
import android.support.multidex.MultiDexApplication;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.facebook.FacebookSdk;

import java.io.File;

abstract public class UltralabApp extends MultiDexApplication {
    public static final String TAG = "logd";

    public static String projectId;
    public static String projectName;
    public static String appdkProjectId;
    public static boolean isDebug;
    public static String uniqueDeviceId;

    private static File cacheDirectory;
    private static File photoCacheDirectory;

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before the static fields are assigned, so start cannot read projectId, projectName
        // or the other settings set below.
        start();
        isDebug = isDebug();
        projectId = getProjectId();
        uniqueDeviceId = getUniqueDeviceId();
        projectName = getProjectName();
        appdkProjectId = getAppdkProjectId();

        // Must come after projectName is assigned, because getDatabaseName builds the file name
        // from it.
        initializeDatabase();
        createCacheDirectory();
        // Must follow createCacheDirectory, since its path is built from cacheDirectory.
        createPhotoCacheDirectory();
        initializeFacebook();

    }

    private void createPhotoCacheDirectory() {
        photoCacheDirectory = new File(cacheDirectory.getAbsolutePath() + "/photo_cache/");
        if (!photoCacheDirectory.exists()) {
            photoCacheDirectory.mkdirs();
        }
    }

    private void createCacheDirectory() {
        // Resolves to the app's files directory followed by /temp_files/, creating it with any
        // missing parents.
        cacheDirectory = new File(getApplicationContext().getFilesDir() + "/temp_files/");
        if (!cacheDirectory.exists()) {
            cacheDirectory.mkdirs();
        }
    }

    abstract protected String getAppdkProjectId();

    abstract protected boolean isDebug();

    abstract protected String getProjectId();

    abstract protected String getProjectName();

    abstract protected String getUniqueDeviceId();

    abstract protected void start();

    private void initializeFacebook() {
        // Any Throwable is swallowed so startup continues without the SDK.
        try {
            FacebookSdk.sdkInitialize(this.getApplicationContext());
        } catch (Throwable ex) {
            //ignore
        }
    }

    public void initializeDatabase() {
        // Subclasses return false from needDatabase to skip database setup entirely.
        if (needDatabase()) {
            Configuration dbConfiguration = new Configuration.Builder(this).
                    setDatabaseName(getDatabaseName())
                    .setDatabaseVersion(getDatabaseVersion())
                    .create();

            ActiveAndroid.initialize(dbConfiguration);
        }
    }

    @NonNull
    protected String getDatabaseName() {
        // A project named "demo" gets the database file "demo.database.db".
        return projectName + ".database.db";
    }

    abstract protected int getDatabaseVersion();

    /**
     * Returns null until onCreate has created the directory.
     */
    public static File getCacheDirectory() {
        return cacheDirectory;
    }

    public static File getPhotoCacheDirectory() {
        return photoCacheDirectory;
    }

    protected boolean needDatabase() {
        return true;
    }

}
