package com.jalralin.driver.events;

/**
 * A separate type from TextEvent, so code that dispatches on class treats the two as distinct.
 */
public class TextEvent2 {

    private String text;

    public TextEvent2(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
