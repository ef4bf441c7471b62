package com.jalralin.driver.events;

/**
 * Carries no data; asks the navigator to replace its map with the OSM one.
 */
public class MapSwitchEvent {

    public MapSwitchEvent() {
    }
}
