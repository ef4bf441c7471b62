package com.jalralin.driver.events;

/**
 * Asks to upload the route of the order at that list position. orderId is stored without a
 * getter; only position can be read.
 */
public class RouteUploadEvent {


    private long orderId;
    private int position;

    public RouteUploadEvent(long orderId, int position) {
        this.orderId = orderId;
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
