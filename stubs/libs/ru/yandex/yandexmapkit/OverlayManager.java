package ru.yandex.yandexmapkit;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.overlay.Overlay;

/**
 * Part of the Yandex MapKit stand-in: the overlays of a map, one of them the user's own position
 * (which shows nothing here).
 */
public class OverlayManager {

    private final MapController mapController;
    private final List<Overlay> overlays = new ArrayList<>();
    private final Overlay myLocation;

    OverlayManager(MapController mapController) {
        this.mapController = mapController;
        myLocation = new Overlay(mapController);
    }

    public Overlay getMyLocation() {
        return myLocation;
    }

    /** Adds the overlay; one already added stays once. */
    public void addOverlay(Overlay overlay) {
        if (!overlays.contains(overlay)) {
            overlays.add(overlay);
        }
        mapController.notifyRepaint();
    }

    List<Overlay> getOverlays() {
        return overlays;
    }
}
