package com.jalralin.driver.events.chat;

/**
 * Whether the in-shift chat is open on screen.
 */
public class ChatVisibilityEvent {

    private boolean open;

    public ChatVisibilityEvent(boolean open) {
        this.open = open;
    }

    public boolean isOpen() {
        return open;
    }
}
