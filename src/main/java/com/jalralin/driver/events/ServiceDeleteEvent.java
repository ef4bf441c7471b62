package com.jalralin.driver.events;

/**
 * Asks to remove the stored account of one service, shown at the given list position.
 */
public class ServiceDeleteEvent {

    private long serviceId;
    private int position;

    public ServiceDeleteEvent(long serviceId, int position) {
        this.serviceId = serviceId;
        this.position = position;
    }

    public long getServiceId() {
        return serviceId;
    }

    public int getPosition() {
        return position;
    }
}
