package com.jalralin.driver.events;

/**
 * The direct reply to an update_order request: info and, on "OK", set_result. code stays 0 with
 * the one-argument constructor.
 */
public class UpdateOrderResultEvent {

    private String status;
    private int code;

    public UpdateOrderResultEvent(String status) {
        this.status = status;
    }

    public UpdateOrderResultEvent(String status, int code) {
        this.status = status;
        this.code = code;
    }

    public String getStatus() {
        return status;
    }

    public String getInfo() {
        return status;
    }

    public int getCode() {
        return code;
    }
}
