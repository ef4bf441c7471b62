package com.jalralin.driver.events;

/**
 * Holds one string, fixed when the object is constructed.
 */
public class TextEvent {

    private String text;

    public TextEvent(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
