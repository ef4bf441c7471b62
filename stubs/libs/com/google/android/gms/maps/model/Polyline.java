package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Part of the Google Maps stand-in: a line on the map. */
public final class Polyline {

    private final List<LatLng> points;

    public Polyline(PolylineOptions options) {
        points = new ArrayList<>(options.points);
    }
}
