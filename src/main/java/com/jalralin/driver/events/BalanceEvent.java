package com.jalralin.driver.events;

/**
 * The driver's balance and its currency, as strings from the server. A balance answer and a
 * refill answer both post it; the one-argument constructor, for a refill that is not "OK", leaves
 * balance and currency null.
 */
public class BalanceEvent {

    private String status;
    private String balance;
    private String currency;

    public BalanceEvent(String status) {
        this.status = status;
    }

    public BalanceEvent(String status, String balance, String currency) {
        this.status = status;
        this.balance = balance;
        this.currency = currency;
    }

    public String getStatus() {
        return status;
    }

    public String getBalance() {
        return balance;
    }

    public String getCurrency() {
        return currency;
    }
}
