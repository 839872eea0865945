// Stand-in for ActiveAndroid's com.activeandroid.ActiveAndroid (the library is not served by any
// reachable registry). Written from the callers: initialize and the transaction calls.
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's SQLite database (context.getDatabasePath(name)) and runs transactions on it.
 * Tables are created on first use of each Model class (see TableInfo).
 */
public final class ActiveAndroid {
    private static volatile SQLiteDatabase database;

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Configuration configuration) {
        SQLiteOpenHelper helper = new SQLiteOpenHelper(configuration.getContext(),
                configuration.getDatabaseName(), null, configuration.getDatabaseVersion()) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Tables are created when a Model class is first used.
            }

            // Runs nothing on a version change, unlike ActiveAndroid, which applies its migration
            // SQL scripts from assets on upgrade.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Existing tables are kept.
            }
        };
        // A new database (a new app start) has none of the tables checked yet.
        TableInfo.forgetCreatedTables();
        database = helper.getWritableDatabase();
    }

    static SQLiteDatabase getDatabase() {
        return database;
    }

    public static void beginTransaction() {
        database.beginTransaction();
    }

    public static void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public static void endTransaction() {
        database.endTransaction();
    }
}
