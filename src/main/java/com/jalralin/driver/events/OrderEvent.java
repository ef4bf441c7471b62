/*
 * Carries a status string and, when built with the two-argument constructor, an Order; the
 * one-argument form leaves order null.
 */
package com.jalralin.driver.events;

import com.jalralin.driver.models.Order;

public class OrderEvent {
    private String status;
    private Order order;

    public OrderEvent(String status) {
        this.status = status;
    }

    public OrderEvent(String status, Order order) {
        this.status = status;
        this.order = order;
    }

    public String getStatus() {
        return status;
    }
}
