package com.jalralin.driver.events;

/**
 * Holds a text field that has only a getter.
 */
public class StringHolder {
    private String text;

    public StringHolder() {
    }

    public String getText() {
        return text;
    }
}
