package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for ActiveAndroid's Column annotation (the library is not served): maps a field to a
 * column. A field holding another Model is stored as that model's Id, and onDelete says what
 * happens to this row when the referenced row is deleted.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    String name();

    ForeignKeyAction onDelete() default ForeignKeyAction.NO_ACTION;

    enum ForeignKeyAction {
        NO_ACTION("NO ACTION"), CASCADE("CASCADE");

        final String sql;

        ForeignKeyAction(String sql) {
            this.sql = sql;
        }

        /** The clause as SQLite writes it. */
        public String toSql() {
            return sql;
        }
    }
}
