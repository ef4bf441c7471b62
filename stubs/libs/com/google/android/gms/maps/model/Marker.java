package com.google.android.gms.maps.model;

/** Part of the Google Maps stand-in: a marker on the map, moved and turned by the app. */
public final class Marker {

    private LatLng position;
    private float rotation;

    public Marker(MarkerOptions options) {
        position = options.position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }
}
