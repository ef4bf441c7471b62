package com.jalralin.driver.events;

import com.jalralin.driver.models.DriverItem;

import java.util.List;

/**
 * The one-argument constructor leaves first, second and third null. The getters return whatever
 * was stored, so callers must handle null lists.
 */
public class DriversEvent {

    private String code;
    private List<DriverItem> first;
    private List<DriverItem> second;
    private List<DriverItem> third;

    public DriversEvent(String code) {
        this.code = code;
    }

    public DriversEvent(String code, List<DriverItem> first, List<DriverItem> second, List<DriverItem> third) {
        this.code = code;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public String getCode() {
        return code;
    }

    public List<DriverItem> getFirst() {
        return first;
    }

    public List<DriverItem> getSecond() {
        return second;
    }

    public List<DriverItem> getThird() {
        return third;
    }
}
