/*
 * A field-less object; its class alone identifies the change it reports.
 */
package com.jalralin.driver.events;

public class OrderRouteChangedEvent {

    public OrderRouteChangedEvent() {
    }
}
