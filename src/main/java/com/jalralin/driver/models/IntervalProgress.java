package com.jalralin.driver.models;

/**
 * Progress of one interval of a distance-interval tariff; the no-argument constructor leaves
 * distance and price at 0.0 and full false.
 */
public class IntervalProgress {

    /** Km counted in this interval */
    private double distance;

    /** Price of the km counted in this interval */
    private double price;

    /** The interval is full: the total distance has passed its upper bound */
    private boolean full;

    public IntervalProgress() {
    }

    public IntervalProgress(double distance, double price, boolean full) {
        this.distance = distance;
        this.price = price;
        this.full = full;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public boolean isFull() {
        return full;
    }

    public void setFull(boolean full) {
        this.full = full;
    }

}
