package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Stand-in for ActiveAndroid (the library is not served): opens the app's SQLite database, in
 * which each Model's table is created on its first use, and runs the transaction calls on it.
 * Foreign keys are enforced, so a column declared with onDelete CASCADE removes its rows together
 * with the referenced row.
 */
public final class ActiveAndroid {

    static final String DATABASE_NAME = "Application.db";

    private static SQLiteOpenHelper helper;

    private ActiveAndroid() {
    }

    /** Opens the database of this context, closing one opened before. */
    public static synchronized void initialize(Context context) {
        if (helper != null) {
            helper.close();
        }
        helper = new SQLiteOpenHelper(context.getApplicationContext(), DATABASE_NAME, null, 1) {
            @Override
            public void onConfigure(SQLiteDatabase db) {
                db.setForeignKeyConstraintsEnabled(true);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        TableInfo.forget();
    }

    static SQLiteDatabase getDatabase() {
        SQLiteOpenHelper open;
        synchronized (ActiveAndroid.class) {
            open = helper;
        }
        if (open == null) {
            throw new IllegalStateException("ActiveAndroid.initialize was not called");
        }
        return open.getWritableDatabase();
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }
}
