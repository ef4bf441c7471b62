package com.jalralin.driver.events;

import com.jalralin.driver.models.Order;

/**
 * The last location fix: its time, provider, accuracy and position, with the taximeter's order
 * (stored without a getter).
 */
public class LocationFixEvent {

    private long lifetime;
    private String provider;
    private float accuracy;
    private Order order;
    private double latitude;
    private double longitude;

    public LocationFixEvent(long lifetime, String provider, float accuracy, Order order, double latitude, double longitude) {
        this.lifetime = lifetime;
        this.provider = provider;
        this.accuracy = accuracy;
        this.order = order;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public long getLifetime() {
        return lifetime;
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
