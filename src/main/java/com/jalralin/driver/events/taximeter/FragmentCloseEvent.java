package com.jalralin.driver.events.taximeter;

/**
 * Stops the taximeter. With the reason "close" its state is not saved.
 */
public class FragmentCloseEvent {

    private String reason;

    public FragmentCloseEvent(String reason) {
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }
}
