package com.jalralin.driver.events;

/**
 * A change to the order list: the list type, the action ("add" or "delete") and the order id.
 */
public class OrderListItemEvent {

    private String type;
    private String action;
    private String orderId;

    public OrderListItemEvent(String type, String action, String orderId) {
        this.type = type;
        this.action = action;
        this.orderId = orderId;
    }

    public String getType() {
        return type;
    }

    public String getAction() {
        return action;
    }

    public String getOrderId() {
        return orderId;
    }
}
