package com.jalralin.driver.events;

/**
 * timestamp is stored without a getter; only count can be read.
 */
public class TimestampEvent {


    private long timestamp;
    private int count;

    public TimestampEvent(long timestamp, int count) {
        this.timestamp = timestamp;
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
