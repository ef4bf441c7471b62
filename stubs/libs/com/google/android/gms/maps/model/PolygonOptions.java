package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Part of the Google Maps stand-in: the outline and stroke colour of a polygon. */
public final class PolygonOptions {

    final List<LatLng> points = new ArrayList<>();
    int strokeColor;

    public PolygonOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public PolygonOptions add(LatLng point) {
        points.add(point);
        return this;
    }
}
