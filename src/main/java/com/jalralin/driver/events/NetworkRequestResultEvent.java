package com.jalralin.driver.events;

/**
 * The answer of get_request_result: the inner info and set_result (0 when none was read).
 */
public class NetworkRequestResultEvent {

    private String status;
    private int code;

    public NetworkRequestResultEvent(String status, int code) {
        this.status = status;
        this.code = code;
    }

    public String getStatus() {
        return status;
    }

    public String getResult() {
        return status;
    }

    public int getCode() {
        return code;
    }
}
