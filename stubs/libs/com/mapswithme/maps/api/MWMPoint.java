package com.mapswithme.maps.api;

/** Part of the MapsWithMe API stand-in: a point with a name, handed to the maps app. */
public class MWMPoint {

    final double lat;
    final double lon;
    final String name;

    public MWMPoint(double lat, double lon, String name) {
        this.lat = lat;
        this.lon = lon;
        this.name = name;
    }
}
