package com.jalralin.driver.events;

import com.jalralin.driver.models.OrderDetails;

import java.util.List;

/**
 * The one-argument constructor leaves first, second and third null. The getters return whatever
 * was stored, so callers must handle null lists.
 */
public class DriversEvent {

    private String code;
    private List<OrderDetails> first;
    private List<OrderDetails> second;
    private List<OrderDetails> third;

    public DriversEvent(String code) {
        this.code = code;
    }

    public DriversEvent(String code, List<OrderDetails> first, List<OrderDetails> second, List<OrderDetails> third) {
        this.code = code;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public String getCode() {
        return code;
    }

    public List<OrderDetails> getFirst() {
        return first;
    }

    public List<OrderDetails> getSecond() {
        return second;
    }

    public List<OrderDetails> getThird() {
        return third;
    }
}
