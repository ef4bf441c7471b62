/*
 * Carries one boolean enabled flag, set once at construction and read through getEnabled.
 */
package com.jalralin.driver.events;

public class EnabledEvent {

    private boolean enabled;

    public EnabledEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
