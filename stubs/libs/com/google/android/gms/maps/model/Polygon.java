package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Part of the Google Maps stand-in: a polygon on the map. */
public final class Polygon {

    private final List<LatLng> points;

    public Polygon(PolygonOptions options) {
        points = new ArrayList<>(options.points);
    }
}
