/*
 * Pairs a label string with a Parking, both fixed at construction; getParking returns the Parking
 * reference exactly as it was given.
 */
package com.jalralin.driver.events;

import com.jalralin.driver.models.Parking;

public class ParkingEvent {

    private String label;
    private Parking parking;

    public ParkingEvent(String label, Parking parking) {
        this.label = label;
        this.parking = parking;
    }

    public Parking getParking() {
        return parking;
    }
}
