package ru.yandex.yandexmapkit;

/**
 * Part of the Yandex MapKit stand-in: turns the map with the device. The map here never turns;
 * a(boolean) is the name that the app calls.
 */
public class MapRotator {

    private boolean enabled;

    MapRotator() {
    }

    public void a(boolean enabled) {
        this.enabled = enabled;
    }
}
