package com.google.android.gms.maps;

/** Part of the Google Maps stand-in: called on the main thread once the map can be used. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
