package com.jalralin.driver.events;

/**
 * The answer to an add-card request: the payment page url and its order id on "OK"; the
 * one-argument constructor leaves both null.
 */
public class CardSessionEvent {

    private String url;
    private String orderId;
    private String status;

    public CardSessionEvent(String status) {
        this.status = status;
    }

    public CardSessionEvent(String url, String orderId, String status) {
        this.url = url;
        this.orderId = orderId;
        this.status = status;
    }

    public String getUrl() {
        return url;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getStatus() {
        return status;
    }
}
