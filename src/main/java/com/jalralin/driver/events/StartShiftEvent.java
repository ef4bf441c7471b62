package com.jalralin.driver.events;

/**
 * The answer to worker_start_work: info and, on "OK", the new shift id; otherwise shiftId is null.
 */
public class StartShiftEvent {

    private String status;
    private String shiftId;

    public StartShiftEvent(String status) {
        this.status = status;
    }

    public StartShiftEvent(String status, String shiftId) {
        this.status = status;
        this.shiftId = shiftId;
    }

    public String getStatus() {
        return status;
    }

    public String getShiftId() {
        return shiftId;
    }
}
