package com.jalralin.driver.models;

/**
 * Mutable holder for one entry of the driver's own order lists as OwnOrdersListener fills it, or
 * for a "title" header row. Every value except denyRefuse, including the order time, the
 * coordinates and the distance, is kept as a String, with no parsing or validation.
 */
public class OwnOrderItem {

    String distanceKm;

    String orderId;

    String parking;
    String lon;
    String orderTime;
    String payment;
    String listType;
    String city;
    String street;

    String porch;
    String lat;

    String apt;
    String cityId;
    String housing;

    String house;
    boolean denyRefuse;

    String titleText;

    /**
     * Leaves every field null and denyRefuse false.
     */
    public OwnOrderItem() {

    }

    /**
     * Sets only the list type and the header title text. The title text has no setter, so outside
     * this package it can only be set here.
     */
    public OwnOrderItem(String listType, String titleText) {
        this.listType = listType;
        this.titleText = titleText;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getListType() {
        return listType;
    }

    public void setListType(String listType) {
        this.listType = listType;
    }

    public void setParking(String parking) {
        this.parking = parking;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getHouse() {
        return house;
    }

    public void setHouse(String house) {
        this.house = house;
    }

    public void setPorch(String porch) {
        this.porch = porch;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setApt(String apt) {
        this.apt = apt;
    }

    public void setOrderTime(String orderTime) {
        this.orderTime = orderTime;
    }

    public String getOrderTime() {
        return orderTime;
    }

    public void setPayment(String payment) {
        this.payment = payment;
    }

    public String getPayment() {
        return payment;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public void setHousing(String housing) {
        this.housing = housing;
    }

    /**
     * False until setDenyRefuse is called.
     */
    public boolean isDenyRefuse() {
        return denyRefuse;
    }

    public void setDenyRefuse(boolean denyRefuse) {
        this.denyRefuse = denyRefuse;
    }

    public String getTitleText() {
        return titleText;
    }

    public String getDistanceKm() {
        return distanceKm;
    }

    public void setDistanceKm(String distanceKm) {
        this.distanceKm = distanceKm;
    }
}
