package com.jalralin.driver.events;

/**
 * A page from the server (its HTML) with "OK", or "FAIL" and null.
 */
public class PageEvent {

    private String status;
    private String page;

    public PageEvent(String status, String page) {
        this.status = status;
        this.page = page;
    }

    public String getStatus() {
        return status;
    }

    public String getPage() {
        return page;
    }
}
