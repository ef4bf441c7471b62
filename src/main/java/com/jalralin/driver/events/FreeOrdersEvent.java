package com.jalralin.driver.events;

import java.util.List;
import java.util.Map;

/**
 * A list of free orders, one map of strings per order, with the answer's info and the list type
 * that was asked for.
 */
public class FreeOrdersEvent {

    private String status;
    private String type;
    private List<Map<String, String>> orders;

    public FreeOrdersEvent(String status, String type, List<Map<String, String>> orders) {
        this.status = status;
        this.type = type;
        this.orders = orders;
    }

    public String getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public List<Map<String, String>> getOrders() {
        return orders;
    }
}
