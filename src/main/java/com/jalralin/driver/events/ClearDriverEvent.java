package com.jalralin.driver.events;

/**
 * The answer to the clear-driver request, with the service id and the list position that the
 * request was made for.
 */
public class ClearDriverEvent {

    private String status;
    private long serviceId;
    private int position;

    public ClearDriverEvent(String status, long serviceId, int position) {
        this.status = status;
        this.serviceId = serviceId;
        this.position = position;
    }

    public String getStatus() {
        return status;
    }

    public long getServiceId() {
        return serviceId;
    }

    public int getPosition() {
        return position;
    }
}
