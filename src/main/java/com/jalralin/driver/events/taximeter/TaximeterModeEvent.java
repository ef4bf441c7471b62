package com.jalralin.driver.events.taximeter;

/**
 * Switches the running taximeter to another mode (the order stage), with the status that caused
 * it.
 */
public class TaximeterModeEvent {

    private int mode;
    private String status;

    public TaximeterModeEvent(int mode, String status) {
        this.mode = mode;
        this.status = status;
    }

    public int getMode() {
        return mode;
    }

    public String getStatus() {
        return status;
    }
}
