package com.jalralin.driver.events.taximeter;

/**
 * Carries no data; posted when the wait dialog opens, after which the taximeter pauses.
 */
public class TaximeterPauseEvent {

    public TaximeterPauseEvent() {
    }
}
