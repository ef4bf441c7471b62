/*
 * Wraps an int level passed to the constructor and returned by getLevel.
 */
package com.jalralin.driver.events;

public class LevelEvent {

    int level;

    public LevelEvent(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
