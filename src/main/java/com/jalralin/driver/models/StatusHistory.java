/*
 * Declares a StatusHistories table whose rows carry only the inherited Id column.
 */
package com.jalralin.driver.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Table;

@Table(name = "StatusHistories")
public class StatusHistory extends Model {

    public StatusHistory() {
        super();
    }
}
