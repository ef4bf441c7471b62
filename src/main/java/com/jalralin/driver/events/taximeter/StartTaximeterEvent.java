package com.jalralin.driver.events.taximeter;

import com.jalralin.driver.models.Order;

/**
 * Starts the taximeter for an order at a stage (0 to 3), with the status name it starts from.
 */
public class StartTaximeterEvent {

    private Order order;
    private int stage;
    private String statusOrder;

    public StartTaximeterEvent(Order order, int stage, String statusOrder) {
        this.order = order;
        this.stage = stage;
        this.statusOrder = statusOrder;
    }

    public Order getOrder() {
        return order;
    }

    public int getStage() {
        return stage;
    }

    public String getStatusOrder() {
        return statusOrder;
    }
}
