package com.jalralin.driver.events;

/**
 * The driver's status on the server (FREE, ON_ORDER, ...) with the server and city times. The
 * two-argument constructor, used when info is not "OK", leaves both times 0.
 */
public class DriverStatusChangeEvent {

    private String info;
    private String status;
    private long serverTime;
    private long cityTime;

    public DriverStatusChangeEvent(String info, String status) {
        this.info = info;
        this.status = status;
    }

    public DriverStatusChangeEvent(String info, String status, long serverTime, long cityTime) {
        this.info = info;
        this.status = status;
        this.serverTime = serverTime;
        this.cityTime = cityTime;
    }

    public String getStatus() {
        return status;
    }

    public long getServerTime() {
        return serverTime;
    }
}
