package com.jalralin.driver.events;

/**
 * How many satellites are in view and how many are used in the fix.
 */
public class SatelliteStatusEvent {

    private int totalCount;
    private int usedCount;

    public SatelliteStatusEvent(int totalCount, int usedCount) {
        this.totalCount = totalCount;
        this.usedCount = usedCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getUsedCount() {
        return usedCount;
    }
}
