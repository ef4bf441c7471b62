/*
 * Declares a Tariffs table whose rows carry only the inherited Id column.
 */
package com.jalralin.driver.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Table;

@Table(name = "Tariffs")
public class Tariff extends Model {

    public Tariff() {
        super();
    }
}
