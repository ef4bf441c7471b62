package ru.yandex.yandexmapkit.utils;

/** Part of the Yandex MapKit stand-in: a point in degrees. */
public class GeoPoint {

    final double lat;
    final double lon;

    public GeoPoint(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}
