/*
 * Pairs a title string with a Driver, both fixed by the constructor; getTitle returns the title.
 */
package com.jalralin.driver.events;

import com.jalralin.driver.models.Driver;

public class TitledDriverEvent {

    private String title;
    private Driver driver;

    public TitledDriverEvent(String title, Driver driver) {
        this.title = title;
        this.driver = driver;
    }

    public String getTitle() {
        return title;
    }
}
