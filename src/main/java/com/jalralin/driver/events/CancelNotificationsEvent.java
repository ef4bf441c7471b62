package com.jalralin.driver.events;

/**
 * Carries no data; asks the service to clear all of its notifications.
 */
public class CancelNotificationsEvent {

    public CancelNotificationsEvent() {
    }
}
