package com.jalralin.driver.events;

/**
 * The answer to the end-of-shift mileage: info, and the current mileage when it is
 * INVALID_CAR_MILEAGE (otherwise "").
 */
public class CarMileageEvent {

    private String status;
    private String message;

    public CarMileageEvent(String status, String message) {
        this.status = status;
        this.message = message;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
