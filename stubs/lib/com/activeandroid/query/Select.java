// Stand-in for ActiveAndroid's com.activeandroid.query.Select (the library is not served by any
// reachable registry). Written from the callers: new Select().from(Class).
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * Starts a query that reads rows: from(type) then where, execute, executeSingle or count.
 */
public class Select {
    public <T extends Model> From<T> from(Class<T> type) {
        return new From<>(type, false);
    }
}
