// Stand-in for ActiveAndroid's com.activeandroid.query.From (the library is not served by any
// reachable registry). Written from the callers: where(clause, args...), execute, executeSingle, count.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.List;

/**
 * The table part of a Select or Delete. The where clause is used as given; its arguments are bound
 * as parameters (booleans as 1/0, enums by name, models by id).
 */
public class From<T extends Model> {
    private final Class<T> type;
    private final boolean delete;
    private String where;
    private String[] args = new String[0];

    From(Class<T> type, boolean delete) {
        this.type = type;
        this.delete = delete;
    }

    public From<T> where(String clause, Object... args) {
        // A second where call replaces the clause and its arguments, while ActiveAndroid's From
        // joins each further clause to the earlier ones with AND.
        this.where = clause;
        this.args = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            this.args[i] = TableInfo.toArg(args[i]);
        }
        return this;
    }

    /**
     * For a Select, the matching rows as models. For a Delete, removes the matching rows and
     * returns null.
     */
    public List<T> execute() {
        TableInfo info = TableInfo.of(type);
        if (delete) {
            info.open().execSQL("DELETE FROM " + TableInfo.quote(info.getTableName()) + whereSql(), args);
            return null;
        }
        return info.load(query("*", ""));
    }

    /**
     * The first matching row, or null when none matches.
     */
    public T executeSingle() {
        List<T> rows = TableInfo.of(type).load(query("*", " LIMIT 1"));
        return rows.isEmpty() ? null : rows.get(0);
    }

    public int count() {
        Cursor cursor = query("COUNT(*)", "");
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private Cursor query(String what, String suffix) {
        TableInfo info = TableInfo.of(type);
        return info.open().rawQuery("SELECT " + what + " FROM " + TableInfo.quote(info.getTableName())
                + whereSql() + suffix, args);
    }

    private String whereSql() {
        return where == null ? "" : " WHERE " + where;
    }
}
