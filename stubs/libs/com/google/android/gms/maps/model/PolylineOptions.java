package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Part of the Google Maps stand-in: the points and colour of a line. */
public final class PolylineOptions {

    final List<LatLng> points = new ArrayList<>();
    int color;

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }
}
