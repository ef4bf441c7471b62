/*
 * Wraps a single text string supplied when the object is constructed.
 */
package com.jalralin.driver.events;

public class TextHolder {

    private String text;

    public TextHolder(String text) {
        this.text = text;
    }
}
