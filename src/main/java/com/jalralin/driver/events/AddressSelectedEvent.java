package com.jalralin.driver.events;

import java.util.Map;

/**
 * One address picked for the order route. The map holds "label", "lat", "lon" and "cityid".
 */
public class AddressSelectedEvent {

    private Map<String, String> address;

    public AddressSelectedEvent(Map<String, String> address) {
        this.address = address;
    }

    public Map<String, String> getAddress() {
        return address;
    }

    public Map<String, String> getData() {
        return address;
    }
}
