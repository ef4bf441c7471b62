package ru.yandex.yandexmapkit.map;

/** Part of the Yandex MapKit stand-in: a kind of map to show; no tiles are loaded for it. */
public class MapLayer {

    public final String name;

    public MapLayer(String name) {
        this.name = name;
    }
}
