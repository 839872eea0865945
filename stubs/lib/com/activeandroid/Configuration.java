// Stand-in for ActiveAndroid's com.activeandroid.Configuration (the library is not served by any
// reachable registry). Written from the callers: the Builder with a database name and version.
package com.activeandroid;

import android.content.Context;

/**
 * Database settings handed to ActiveAndroid.initialize.
 */
public class Configuration {
    private final Context context;
    private final String databaseName;
    private final int databaseVersion;

    private Configuration(Context context, String databaseName, int databaseVersion) {
        this.context = context;
        this.databaseName = databaseName;
        this.databaseVersion = databaseVersion;
    }

    Context getContext() {
        return context;
    }

    String getDatabaseName() {
        return databaseName;
    }

    int getDatabaseVersion() {
        return databaseVersion;
    }

    public static class Builder {
        private final Context context;
        /**
         * Stays null unless set, so SQLiteOpenHelper opens an in-memory database; ActiveAndroid
         * instead falls back to a manifest entry or a default name.
         */
        private String databaseName;
        private int databaseVersion = 1;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setDatabaseName(String databaseName) {
            this.databaseName = databaseName;
            return this;
        }

        public Builder setDatabaseVersion(int databaseVersion) {
            this.databaseVersion = databaseVersion;
            return this;
        }

        public Configuration create() {
            return new Configuration(context, databaseName, databaseVersion);
        }
    }
}
