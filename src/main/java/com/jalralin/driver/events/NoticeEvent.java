/*
 * Carries one notice string, set at construction and returned by getNotice.
 */
package com.jalralin.driver.events;

public class NoticeEvent {

    private String notice;

    public NoticeEvent(String notice) {
        this.notice = notice;
    }

    public String getNotice() {
        return notice;
    }
}
