package com.jalralin.driver.events;

/**
 * The answer to set_worker_state: info and, on "OK", set_result (1 = done); otherwise code stays
 * 0.
 */
public class PauseEvent {

    private String result;
    private int code;

    public PauseEvent(String result) {
        this.result = result;
    }

    public PauseEvent(String result, int code) {
        this.result = result;
        this.code = code;
    }

    public String getResult() {
        return result;
    }

    public int getCode() {
        return code;
    }
}
