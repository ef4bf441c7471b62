package com.jalralin.driver.events;

/**
 * The info value of a bank card check, fixed when the object is constructed.
 */
public class CardCheckResultEvent {

    private String text;

    public CardCheckResultEvent(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
