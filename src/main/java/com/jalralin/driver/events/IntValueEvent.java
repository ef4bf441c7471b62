/*
 * Wraps a single int value set by the constructor and read through getValue.
 */
package com.jalralin.driver.events;

public class IntValueEvent {

    private int value;

    public IntValueEvent(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
