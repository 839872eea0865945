// Part of the stand-in for ActiveAndroid (the library is not served by any reachable registry): maps a
// Model class to its table. Used by Model and the query classes.
package com.activeandroid;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Table of one Model class: the name from @Table (or the simple class name) and one column for
 * each @Column field of the class and its superclasses up to Model (name from @Column or the field
 * name), plus "Id INTEGER PRIMARY KEY AUTOINCREMENT".
 * Stored types: String, int, long, double/Double and boolean (stored as 1/0), enums (stored by
 * name) and Model references (stored as the referenced row's id and loaded back when the row is
 * read).
 */
public final class TableInfo {
    public static final String ID = "Id";

    private static final Map<Class<?>, TableInfo> INFOS = new HashMap<>();
    private static final Set<String> CREATED = new HashSet<>();

    private final Class<? extends Model> type;
    private final String tableName;
    private final Map<String, Field> columns = new LinkedHashMap<>();

    private TableInfo(Class<? extends Model> type) {
        this.type = type;
        Table table = type.getAnnotation(Table.class);
        tableName = table != null && !table.name().isEmpty() ? table.name() : type.getSimpleName();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null) {
                    continue;
                }
                String name = column.name().isEmpty() ? field.getName() : column.name();
                if (!columns.containsKey(name)) {
                    field.setAccessible(true);
                    columns.put(name, field);
                }
            }
        }
    }

    public static TableInfo of(Class<? extends Model> type) {
        synchronized (INFOS) {
            TableInfo info = INFOS.get(type);
            if (info == null) {
                info = new TableInfo(type);
                INFOS.put(type, info);
            }
            return info;
        }
    }

    static void forgetCreatedTables() {
        synchronized (CREATED) {
            CREATED.clear();
        }
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Returns the database after making sure this table exists.
     */
    public SQLiteDatabase open() {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        synchronized (CREATED) {
            if (!CREATED.contains(tableName)) {
                StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                        .append(quote(tableName)).append(" (").append(quote(ID))
                        .append(" INTEGER PRIMARY KEY AUTOINCREMENT");
                for (Map.Entry<String, Field> column : columns.entrySet()) {
                    sql.append(", ").append(quote(column.getKey())).append(' ')
                            .append(sqlType(column.getValue().getType()));
                }
                sql.append(')');
                db.execSQL(sql.toString());
                // A table made inside a transaction disappears if that transaction is rolled
                // back, so it is checked again next time.
                if (!db.inTransaction()) {
                    CREATED.add(tableName);
                }
            }
        }
        return db;
    }

    /**
     * Inserts the row, or replaces it when the model already has an id, and sets the id.
     */
    void save(Model model) {
        SQLiteDatabase db = open();
        StringBuilder names = new StringBuilder(quote(ID));
        StringBuilder marks = new StringBuilder("?");
        for (String name : columns.keySet()) {
            names.append(", ").append(quote(name));
            marks.append(", ?");
        }
        SQLiteStatement statement = db.compileStatement("INSERT OR REPLACE INTO " + quote(tableName)
                + " (" + names + ") VALUES (" + marks + ")");
        try {
            bind(statement, 1, model.getId());
            int index = 2;
            for (Field field : columns.values()) {
                bind(statement, index++, field.get(model));
            }
            model.setId(statement.executeInsert());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } finally {
            statement.close();
        }
    }

    void delete(Model model) {
        open().execSQL("DELETE FROM " + quote(tableName) + " WHERE " + quote(ID) + " = ?",
                new Object[]{model.getId()});
    }

    /**
     * Builds one model per row of the cursor. Referenced models are read once per call and shared.
     */
    public <T extends Model> List<T> load(Cursor cursor) {
        // Referenced models are shared only within this call, and nothing is cached between calls,
        // so two queries give two objects for one row. ActiveAndroid instead returns its cached
        // instance for a row id it has already loaded.
        return load(cursor, new HashMap<String, Model>());
    }

    @SuppressWarnings("unchecked")
    private <T extends Model> List<T> load(Cursor cursor, Map<String, Model> loaded) {
        List<T> result = new ArrayList<>();
        try {
            Constructor<? extends Model> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                Model model = constructor.newInstance();
                model.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
                for (Map.Entry<String, Field> column : columns.entrySet()) {
                    int index = cursor.getColumnIndex(column.getKey());
                    if (index < 0) {
                        continue;
                    }
                    Field field = column.getValue();
                    if (cursor.isNull(index)) {
                        if (!field.getType().isPrimitive()) {
                            field.set(model, null);
                        }
                        continue;
                    }
                    field.set(model, read(cursor, index, field.getType(), loaded));
                }
                result.add((T) model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load " + type.getName(), e);
        } finally {
            cursor.close();
        }
        return result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object read(Cursor cursor, int index, Class<?> fieldType, Map<String, Model> loaded) {
        if (fieldType == String.class) {
            return cursor.getString(index);
        } else if (fieldType == int.class) {
            return cursor.getInt(index);
        } else if (fieldType == long.class) {
            return cursor.getLong(index);
        } else if (fieldType == double.class || fieldType == Double.class) {
            return cursor.getDouble(index);
        } else if (fieldType == boolean.class) {
            return cursor.getInt(index) != 0;
        } else if (fieldType.isEnum()) {
            return Enum.valueOf((Class<? extends Enum>) fieldType, cursor.getString(index));
        } else if (Model.class.isAssignableFrom(fieldType)) {
            long id = cursor.getLong(index);
            String key = fieldType.getName() + "#" + id;
            if (!loaded.containsKey(key)) {
                TableInfo info = of((Class<? extends Model>) fieldType);
                List<Model> rows = info.load(info.open().rawQuery("SELECT * FROM " + quote(info.tableName)
                        + " WHERE " + quote(ID) + " = ?", new String[]{String.valueOf(id)}), loaded);
                loaded.put(key, rows.isEmpty() ? null : rows.get(0));
            }
            return loaded.get(key);
        }
        // Fields of other types, such as float, Integer or Date, are refused here, while
        // ActiveAndroid stores float and the wrapper types directly and Date through a built-in
        // type serializer.
        throw new IllegalArgumentException("Unsupported column type " + fieldType.getName());
    }

    private static String sqlType(Class<?> fieldType) {
        if (fieldType == String.class || fieldType.isEnum()) {
            return "TEXT";
        } else if (fieldType == double.class || fieldType == Double.class) {
            return "REAL";
        } else if (fieldType == int.class || fieldType == long.class || fieldType == boolean.class
                || Model.class.isAssignableFrom(fieldType)) {
            // Model references get a plain INTEGER column with no REFERENCES clause, unlike
            // ActiveAndroid, which declares a foreign key with the column's onDelete and onUpdate
            // actions.
            return "INTEGER";
        }
        throw new IllegalArgumentException("Unsupported column type " + fieldType.getName());
    }

    private static void bind(SQLiteStatement statement, int index, Object value) {
        if (value instanceof Model) {
            value = ((Model) value).getId();
        }
        if (value == null) {
            statement.bindNull(index);
        } else if (value instanceof Boolean) {
            statement.bindLong(index, (Boolean) value ? 1 : 0);
        } else if (value instanceof Integer || value instanceof Long) {
            statement.bindLong(index, ((Number) value).longValue());
        } else if (value instanceof Double) {
            statement.bindDouble(index, ((Number) value).doubleValue());
        } else if (value instanceof Enum) {
            statement.bindString(index, ((Enum<?>) value).name());
        } else {
            statement.bindString(index, value.toString());
        }
    }

    /**
     * A query argument as the string SQLite compares with the stored value.
     */
    public static String toArg(Object value) {
        if (value instanceof Model) {
            value = ((Model) value).getId();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        } else if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value == null ? null : value.toString();
    }

    public static String quote(String name) {
        return '"' + name + '"';
    }
}
