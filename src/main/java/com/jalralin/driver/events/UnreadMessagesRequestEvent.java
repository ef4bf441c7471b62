package com.jalralin.driver.events;

/**
 * Carries no data; asks the chat for the driver's unread messages.
 */
public class UnreadMessagesRequestEvent {

    public UnreadMessagesRequestEvent() {
    }
}
