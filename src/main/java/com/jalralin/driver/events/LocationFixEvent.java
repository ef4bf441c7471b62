/*
 * Holds the values of one fix, all set once by the constructor with no setters, so an instance
 * keeps what it was built with after it is posted.
 */
package com.jalralin.driver.events;

import com.jalralin.driver.models.Order;

/**
 * The last location fix: its time, provider, accuracy and position, with the taximeter's order
 * (stored without a getter).
 */
public class LocationFixEvent {

    private long fixTime;
    private String provider;
    private float accuracy;
    private Order order;
    private double latitude;
    private double longitude;

    /**
     * The order comes between accuracy and the coordinates in the argument list, so callers must
     * keep that sequence, and none of the values is checked.
     */
    public LocationFixEvent(long fixTime, String provider, float accuracy, Order order, double latitude, double longitude) {
        this.fixTime = fixTime;
        this.provider = provider;
        this.accuracy = accuracy;
        this.order = order;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public long getFixTime() {
        return fixTime;
    }

    public String getProvider() {
        return provider;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
