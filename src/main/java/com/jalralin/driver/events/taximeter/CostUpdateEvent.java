package com.jalralin.driver.events.taximeter;

import com.jalralin.driver.models.Order;

/**
 * What the taximeter metered on one tick: the running cost, the order with its counters, the
 * billed stage (0, 1 or 2), the area of the last fix ("base" or "track") and the client's wait in
 * ms. Filled through the setters before it is posted.
 */
public class CostUpdateEvent {

    private double cost;
    private Order order;
    private int stage;
    private String polygon;
    private long clientWaitTime;

    public CostUpdateEvent() {
    }

    public double getCost() {
        return cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public int getStage() {
        return stage;
    }

    public void setStage(int stage) {
        this.stage = stage;
    }

    public String getPolygon() {
        return polygon;
    }

    public void setPolygon(String polygon) {
        this.polygon = polygon;
    }

    public void setClientWaitTime(long clientWaitTime) {
        this.clientWaitTime = clientWaitTime;
    }
}
