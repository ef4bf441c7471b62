package com.jalralin.driver.events;

/**
 * What the server did to an order (order_is_updated, order_is_rejected, reject_worker_from_order,
 * complete_order), with the order id, callsign and tenant of the socket message. offerSec is only
 * for an "order_new" action, which no code here posts, so it stays 0.
 */
public class OrderActionEvent {

    private String orderId;
    private String callsign;
    private String tenantLogin;
    private String action;
    private int offerSec;

    public OrderActionEvent(String orderId, String callsign, String tenantLogin, String action) {
        this.orderId = orderId;
        this.callsign = callsign;
        this.tenantLogin = tenantLogin;
        this.action = action;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getAction() {
        return action;
    }

    public String getCommand() {
        return action;
    }

    public int getOfferSec() {
        return offerSec;
    }
}
