package com.jalralin.driver.models;

/**
 * Plain holder for a position and whether the shift is open; the no-argument constructor leaves
 * coordinates at 0.0 and online false.
 */
public class GeoState {

    /** Широта */
    private double latitude;

    /** Долгота */
    private double longitude;

    /** Смена открыта */
    private boolean online;

    public GeoState() {
    }

    public GeoState(double latitude, double longitude, boolean online) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.online = online;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

}
