package com.jalralin.driver.events;

import com.jalralin.driver.models.AuthData;

import java.util.List;

public class DriverListEvent {

    private String name;
    private List<AuthData> entries;
    private AuthData selected;

    /**
     * Stores the list and the selection as passed, without copying them or checking that selected
     * is in entries.
     */
    public DriverListEvent(String name, List<AuthData> entries, AuthData selected) {
        this.name = name;
        this.entries = entries;
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public List<AuthData> getEntries() {
        return entries;
    }

    public AuthData getSelected() {
        return selected;
    }
}
