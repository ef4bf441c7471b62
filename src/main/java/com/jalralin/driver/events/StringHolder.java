/*
 * Wraps an optional string; after the no-argument constructor, getText returns null.
 */
package com.jalralin.driver.events;

public class StringHolder {
    private String text;

    public StringHolder() {
    }

    public StringHolder(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
