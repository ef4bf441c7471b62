/*
 * Wraps a single Driver object passed in through its constructor.
 */
package com.jalralin.driver.events;

import com.jalralin.driver.models.Driver;

public class DriverHolder {

    private Driver driver;

    public DriverHolder(Driver driver) {
        this.driver = driver;
    }
}
