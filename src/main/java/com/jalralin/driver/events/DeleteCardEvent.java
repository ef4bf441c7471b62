package com.jalralin.driver.events;

/**
 * Asks to delete the bank card in the row's text.
 */
public class DeleteCardEvent {

    private String text;

    public DeleteCardEvent(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
