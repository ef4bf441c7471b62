/*
 * Carries one boolean flag, fixed at construction and read through getEnabled.
 */
package com.jalralin.driver.events;

public class BooleanEvent {

    private boolean enabled;

    public BooleanEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
