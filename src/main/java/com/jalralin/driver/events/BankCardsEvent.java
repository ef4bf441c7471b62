package com.jalralin.driver.events;

import java.util.List;

/**
 * The driver's saved card numbers and the answer's info. cards is null on a failed request.
 */
public class BankCardsEvent {

    private List<String> cards;
    private String status;

    public BankCardsEvent(List<String> cards, String status) {
        this.cards = cards;
        this.status = status;
    }

    public List<String> getCards() {
        return cards;
    }

    public String getStatus() {
        return status;
    }
}
