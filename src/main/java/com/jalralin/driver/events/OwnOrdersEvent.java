/*
 * Carries a result code and up to three lists of own orders, kept apart as assigned orders,
 * assigned pre-orders and active orders, which are set only in the constructors and read back by
 * the getters.
 */
package com.jalralin.driver.events;

import com.jalralin.driver.models.OwnOrderItem;

import java.util.List;

/**
 * The one-argument constructor leaves assignedOrders, assignedPreOrders and activeOrders null. The
 * getters return whatever was stored, so callers must handle null lists.
 */
public class OwnOrdersEvent {

    private String code;
    private List<OwnOrderItem> assignedOrders;
    private List<OwnOrderItem> assignedPreOrders;
    private List<OwnOrderItem> activeOrders;

    public OwnOrdersEvent(String code) {
        this.code = code;
    }

    /**
     * Keeps the three lists as passed, without copying, so a later change to a caller's list shows
     * through the getters.
     */
    public OwnOrdersEvent(String code, List<OwnOrderItem> assignedOrders, List<OwnOrderItem> assignedPreOrders, List<OwnOrderItem> activeOrders) {
        this.code = code;
        this.assignedOrders = assignedOrders;
        this.assignedPreOrders = assignedPreOrders;
        this.activeOrders = activeOrders;
    }

    public String getCode() {
        return code;
    }

    public List<OwnOrderItem> getAssignedOrders() {
        return assignedOrders;
    }

    public List<OwnOrderItem> getAssignedPreOrders() {
        return assignedPreOrders;
    }

    public List<OwnOrderItem> getActiveOrders() {
        return activeOrders;
    }
}
