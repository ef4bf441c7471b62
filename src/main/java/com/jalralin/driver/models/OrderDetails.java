package com.jalralin.driver.models;

/**
 * Mutable holder for one order's display data. Every value, including times, distance and fare, is
 * kept as a String, with no parsing or validation.
 */
public class OrderDetails {

    String orderId;

    String pickupAddress;

    String comment;
    String destination;
    String distance;
    String duration;
    String customerName;
    String arrivalTime;
    String departureTime;

    String startTime;
    String endTime;

    String cancelReason;
    String notes;
    String grade;

    String fare;
    boolean paid;

    String status;

    /**
     * Leaves every field null and paid false.
     */
    public OrderDetails() {

    }

    /**
     * Sets only the customer name and status. Status has no setter, so outside this package it can
     * only be set here.
     */
    public OrderDetails(String name, String status) {
        this.customerName = name;
        this.status = status;
    }

    public String getPickupAddress() {
        return pickupAddress;
    }

    public void setPickupAddress(String pickupAddress) {
        this.pickupAddress = pickupAddress;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getFare() {
        return fare;
    }

    public void setFare(String fare) {
        this.fare = fare;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getArrivalTime() {
        return arrivalTime;
    }

    public void setArrivalTime(String arrivalTime) {
        this.arrivalTime = arrivalTime;
    }

    public String getDepartureTime() {
        return departureTime;
    }

    public void setDepartureTime(String departureTime) {
        this.departureTime = departureTime;
    }

    public void setCancelReason(String cancelReason) {
        this.cancelReason = cancelReason;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getDistance() {
        return distance;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getDuration() {
        return duration;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    /**
     * False until setPaid is called.
     */
    public boolean isPaid() {
        return paid;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public String getStatus() {
        return status;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
}
