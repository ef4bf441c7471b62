package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for ActiveAndroid's From (the library is not served): the table and clauses of a
 * Select or Delete. Each where/and clause is joined to the ones before it with AND, and its
 * arguments are bound as parameters.
 */
public final class From {

    private final Class<? extends Model> type;
    private final boolean delete;
    private final StringBuilder where = new StringBuilder();
    private final List<Object> arguments = new ArrayList<>();
    private String orderBy;

    From(Class<? extends Model> type, boolean delete) {
        this.type = type;
        this.delete = delete;
    }

    public From where(String clause, Object... args) {
        if (where.length() > 0) {
            where.append(" AND ");
        }
        where.append('(').append(clause).append(')');
        for (Object arg : args) {
            arguments.add(arg);
        }
        return this;
    }

    public From and(String clause, Object... args) {
        return where(clause, args);
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    /** The matching models; a Delete removes the matching rows and returns an empty list. */
    public <T extends Model> List<T> execute() {
        // A Delete returns an empty list from this stub, while ActiveAndroid's execute returns
        // null for a Delete.
        return run(null);
    }

    /** The first matching model, or null. */
    public <T extends Model> T executeSingle() {
        List<T> models = run(" LIMIT 1");
        return models.isEmpty() ? null : models.get(0);
    }

    @SuppressWarnings("unchecked")
    private <T extends Model> List<T> run(String limit) {
        TableInfo table = TableInfo.of(type);
        SQLiteDatabase db = table.open();
        StringBuilder sql = new StringBuilder(delete ? "DELETE FROM " : "SELECT * FROM ").append(table.quotedName);
        if (where.length() > 0) {
            sql.append(" WHERE ").append(where);
        }
        List<T> models = new ArrayList<>();
        if (delete) {
            SQLiteStatement statement = db.compileStatement(sql.toString());
            try {
                bind(statement);
                statement.executeUpdateDelete();
            } finally {
                statement.close();
            }
            return models;
        }
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        if (limit != null) {
            sql.append(limit);
        }
        Cursor cursor = db.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
                bind(query);
                return new SQLiteCursor(driver, editTable, query);
            }
        }, sql.toString(), null, null);
        try {
            Map<String, Model> loaded = new HashMap<>();
            while (cursor.moveToNext()) {
                models.add((T) table.fromCursor(cursor, loaded));
            }
        } finally {
            cursor.close();
        }
        return models;
    }

    private void bind(SQLiteProgram program) {
        for (int i = 0; i < arguments.size(); i++) {
            Object arg = arguments.get(i);
            if (arg instanceof Model) {
                arg = ((Model) arg).getId();
            }
            if (arg == null) {
                program.bindNull(i + 1);
            } else if (arg instanceof Boolean) {
                program.bindLong(i + 1, (Boolean) arg ? 1 : 0);
            } else if (arg instanceof Double || arg instanceof Float) {
                program.bindDouble(i + 1, ((Number) arg).doubleValue());
            } else if (arg instanceof Number) {
                program.bindLong(i + 1, ((Number) arg).longValue());
            } else {
                program.bindString(i + 1, arg.toString());
            }
        }
    }
}
