/*
 * Tables are created lazily here, the first time open() runs for their model or for a model that
 * refers to them, whereas ActiveAndroid creates the tables of all its models when the database is
 * created.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the ActiveAndroid stand-in: the table of one Model class, read from its @Table and
 * @Column annotations. It creates the table on first use and turns models into rows and back.
 */
public final class TableInfo {

    static final String ID = "Id";

    private static final Map<Class<?>, TableInfo> INFOS = new HashMap<>();
    private static final Set<Class<?>> CREATED = new HashSet<>();

    private final Class<? extends Model> type;
    public final String quotedName;
    private final List<Field> fields = new ArrayList<>();

    private TableInfo(Class<? extends Model> type) {
        this.type = type;
        quotedName = quote(type.getAnnotation(Table.class).name());
        List<Class<?>> chain = new ArrayList<>();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            chain.add(0, c);
        }
        for (Class<?> c : chain) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
    }

    public static synchronized TableInfo of(Class<? extends Model> type) {
        TableInfo info = INFOS.get(type);
        if (info == null) {
            info = new TableInfo(type);
            INFOS.put(type, info);
        }
        return info;
    }

    /** Called when another database is opened: its tables are created anew on first use. */
    static synchronized void forget() {
        CREATED.clear();
    }

    static String quote(String name) {
        return "\"" + name + "\"";
    }

    private static String columnName(Field field) {
        return field.getAnnotation(Column.class).name();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Model> modelType(Field field) {
        return Model.class.isAssignableFrom(field.getType()) ? (Class<? extends Model>) field.getType() : null;
    }

    /**
     * The database, with this table and the tables it refers to created. A table created inside a
     * transaction is checked again on later calls, since a rollback takes it away.
     */
    public SQLiteDatabase open() {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        synchronized (TableInfo.class) {
            if (!CREATED.contains(type)) {
                StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quotedName)
                        .append(" (").append(quote(ID)).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
                for (Field field : fields) {
                    sql.append(", ").append(quote(columnName(field))).append(' ').append(sqlType(field));
                    Class<? extends Model> referenced = modelType(field);
                    if (referenced != null) {
                        TableInfo parent = of(referenced);
                        parent.open();
                        sql.append(" REFERENCES ").append(parent.quotedName).append('(').append(quote(ID))
                                .append(") ON DELETE ").append(field.getAnnotation(Column.class).onDelete().toSql());
                    }
                }
                db.execSQL(sql.append(')').toString());
                if (!db.inTransaction()) {
                    CREATED.add(type);
                }
            }
        }
        return db;
    }

    /**
     * Only String, double, float, int, long, boolean and Model fields get a column type here; any
     * other type, boxed Integer, Long or Boolean included, throws, while ActiveAndroid maps boxed
     * types to columns too.
     */
    private static String sqlType(Field field) {
        Class<?> t = field.getType();
        if (t == String.class) {
            return "TEXT";
        }
        if (t == double.class || t == float.class) {
            return "REAL";
        }
        if (t == int.class || t == long.class || t == boolean.class || modelType(field) != null) {
            return "INTEGER";
        }
        throw new IllegalArgumentException("No column type for " + field);
    }

    ContentValues toValues(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : fields) {
                String column = quote(columnName(field));
                Object value = field.get(model);
                if (value == null) {
                    values.putNull(column);
                } else if (value instanceof Model) {
                    values.put(column, ((Model) value).getId());
                } else if (value instanceof Boolean) {
                    values.put(column, (Boolean) value ? 1 : 0);
                } else if (value instanceof String) {
                    values.put(column, (String) value);
                } else if (value instanceof Double || value instanceof Float) {
                    values.put(column, ((Number) value).doubleValue());
                } else {
                    values.put(column, ((Number) value).longValue());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    /**
     * A model from the cursor's current row. A field holding another model gets that model loaded
     * by its Id; loaded keeps the models read during one query, so each is read once.
     */
    public Model fromCursor(Cursor cursor, Map<String, Model> loaded) {
        try {
            Constructor<? extends Model> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Model model = constructor.newInstance();
            model.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
            // Models are shared only through this per-query map, whereas ActiveAndroid keeps a
            // process-wide entity cache; here two separate queries give distinct objects for the
            // same row.
            loaded.put(type.getName() + "#" + model.getId(), model);
            for (Field field : fields) {
                int index = cursor.getColumnIndexOrThrow(columnName(field));
                Class<?> t = field.getType();
                if (cursor.isNull(index)) {
                    if (!t.isPrimitive()) {
                        field.set(model, null);
                    }
                } else if (t == String.class) {
                    field.set(model, cursor.getString(index));
                } else if (t == double.class) {
                    field.setDouble(model, cursor.getDouble(index));
                } else if (t == float.class) {
                    field.setFloat(model, cursor.getFloat(index));
                } else if (t == int.class) {
                    field.setInt(model, cursor.getInt(index));
                } else if (t == long.class) {
                    field.setLong(model, cursor.getLong(index));
                } else if (t == boolean.class) {
                    field.setBoolean(model, cursor.getLong(index) != 0);
                } else {
                    field.set(model, load(modelType(field), cursor.getLong(index), loaded));
                }
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Model load(Class<? extends Model> type, long id, Map<String, Model> loaded) {
        Model model = loaded.get(type.getName() + "#" + id);
        if (model != null) {
            return model;
        }
        TableInfo table = of(type);
        Cursor cursor = table.open().rawQuery("SELECT * FROM " + table.quotedName + " WHERE " + quote(ID) + " = ?",
                new String[]{String.valueOf(id)});
        try {
            return cursor.moveToFirst() ? table.fromCursor(cursor, loaded) : null;
        } finally {
            cursor.close();
        }
    }
}
