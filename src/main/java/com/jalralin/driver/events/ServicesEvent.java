package com.jalralin.driver.events;

import com.jalralin.driver.models.Position;

import java.util.List;

/**
 * Pairs a name with a list of Position, which is stored as passed and not copied.
 */
public class ServicesEvent {

    private String name;
    private List<Position> services;

    public ServicesEvent(String name, List<Position> services) {
        this.name = name;
        this.services = services;
    }

    public String getName() {
        return name;
    }

    public List<Position> getServices() {
        return services;
    }
}
