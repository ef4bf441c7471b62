/*
 * Wraps one int count, set in the constructor and read by getCount.
 */
package com.jalralin.driver.events;

public class CountEvent {

    private int count;

    public CountEvent(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
