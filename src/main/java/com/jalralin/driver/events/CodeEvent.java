/*
 * Wraps a single int code, set once in the constructor and never changed.
 */
package com.jalralin.driver.events;

public class CodeEvent {

    private int code;

    public CodeEvent(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
