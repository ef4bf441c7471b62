package ru.yandex.yandexmapkit.overlay;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;

/**
 * Part of the Yandex MapKit stand-in: a layer of items drawn over the map, by their images or
 * by the overlay's render when one is set.
 */
@SuppressWarnings("rawtypes")
public class Overlay implements Comparable {

    protected final MapController mapController;
    private final List<OverlayItem> items = new ArrayList<>();
    private IRender render;
    private boolean enabled = true;

    public Overlay(MapController mapController) {
        this.mapController = mapController;
    }

    public void addOverlayItem(OverlayItem item) {
        items.add(item);
        mapController.notifyRepaint();
    }

    public void removeOverlayItem(OverlayItem item) {
        items.remove(item);
        mapController.notifyRepaint();
    }

    public void setIRender(IRender render) {
        this.render = render;
    }

    public IRender getIRender() {
        return render;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** The items to draw now. */
    public List<OverlayItem> prepareDraw() {
        return new ArrayList<>(items);
    }

    @Override
    public int compareTo(Object another) {
        return 0;
    }
}
