package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** Part of the Google Maps stand-in: a camera move to a point and zoom. */
public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
