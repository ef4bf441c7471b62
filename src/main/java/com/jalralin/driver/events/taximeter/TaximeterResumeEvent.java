package com.jalralin.driver.events.taximeter;

/**
 * Carries no data; the wait dialog's "continue" button, after which the taximeter resumes.
 */
public class TaximeterResumeEvent {

    public TaximeterResumeEvent() {
    }
}
