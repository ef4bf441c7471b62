package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * Stand-in for ActiveAndroid's Model (the library is not served): a row of the table named by
 * the subclass's @Table, with its fields mapped by @Column and its key in the Id column.
 */
public abstract class Model {

    private Long mId;

    public Model() {
    }

    /** The row's Id, or null while the model is not saved. */
    public final Long getId() {
        return mId;
    }

    final void setId(Long id) {
        mId = id;
    }

    /** Inserts the model, setting its Id, or updates its row when it has one. */
    public final void save() {
        TableInfo table = TableInfo.of(getClass());
        SQLiteDatabase db = table.open();
        ContentValues values = table.toValues(this);
        if (mId == null) {
            mId = db.insertOrThrow(table.quotedName, null, values);
        } else {
            db.update(table.quotedName, values, TableInfo.quote(TableInfo.ID) + " = ?", new String[]{String.valueOf(mId)});
        }
    }

    /** Deletes the model's row; rows that refer to it with onDelete CASCADE go with it. */
    public final void delete() {
        TableInfo table = TableInfo.of(getClass());
        table.open().delete(table.quotedName, TableInfo.quote(TableInfo.ID) + " = ?", new String[]{String.valueOf(mId)});
    }
}
