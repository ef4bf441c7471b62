/*
 * Holds one reading whose three values are set once by the constructor and then only read back
 * through the getters, since the class has no setters.
 */
package com.jalralin.driver.events;

/**
 * The driver's position and bearing for the map.
 */
public class LocationEvent {

    private double latitude;
    private double longitude;
    private float bearing;

    /**
     * Latitude and longitude come in as doubles and bearing as a float, and no range is checked.
     */
    public LocationEvent(double latitude, double longitude, float bearing) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.bearing = bearing;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getBearing() {
        return bearing;
    }
}
