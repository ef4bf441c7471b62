/*
 * Carries a label string given at construction, together with an int count exposed through
 * getCount.
 */
package com.jalralin.driver.events;

public class CounterEvent {

    private String label;
    private int count;

    public CounterEvent(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public int getCount() {
        return count;
    }
}
