package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Part of the Google Maps stand-in: a marker's image, as a drawable resource or a bitmap. */
public final class BitmapDescriptor {

    final int resourceId;
    final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }
}
