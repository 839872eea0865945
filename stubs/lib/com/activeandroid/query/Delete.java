// Stand-in for ActiveAndroid's com.activeandroid.query.Delete (the library is not served by any
// reachable registry). Written from the callers: new Delete().from(Class).where(...).execute().
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * Starts a query that deletes rows: from(type), where, then execute.
 */
public class Delete {
    public <T extends Model> From<T> from(Class<T> type) {
        return new From<>(type, true);
    }
}
