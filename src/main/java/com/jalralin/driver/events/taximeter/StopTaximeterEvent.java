package com.jalralin.driver.events.taximeter;

/**
 * Stops the taximeter. With the reason "close" its state is not saved.
 */
public class StopTaximeterEvent {

    private String reason;

    public StopTaximeterEvent(String reason) {
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }
}
