package ru.yandex.yandexmapkit.overlay;

import android.graphics.Canvas;

/** Part of the Yandex MapKit stand-in: draws the items of an overlay in place of their images. */
public interface IRender {
    void draw(Canvas canvas, OverlayItem item);
}
