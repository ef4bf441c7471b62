package com.jalralin.driver.events;

/**
 * The direct answer to set_order_status: info, the order id, set_result and city_time. Only an
 * "OK" answer carries the last two; otherwise they stay 0. The order id is what the screen handed
 * to OrderStatusListener: the taximeter hands its request's kind ("res" or "cancel") there.
 */
public class OrderStatusEvent {

    private String status;
    private String orderId;
    private int code;
    private long time;

    public OrderStatusEvent(String status) {
        this.status = status;
    }

    public OrderStatusEvent(String status, String orderId) {
        this.status = status;
        this.orderId = orderId;
    }

    public OrderStatusEvent(String status, String orderId, int code, long time) {
        this.status = status;
        this.orderId = orderId;
        this.code = code;
        this.time = time;
    }

    public String getStatus() {
        return status;
    }

    public String getResult() {
        return status;
    }

    public String getOrderId() {
        return orderId;
    }

    public int getCode() {
        return code;
    }

    public long getTime() {
        return time;
    }
}
