/*
 * Pairs an action string with an optional JSON payload. The one-argument constructor leaves data
 * null, so receivers must check getData before using it.
 */
package com.jalralin.driver.events;

import org.json.JSONObject;

public class JsonEvent {

    private String action;
    private JSONObject data;

    public JsonEvent(String action) {
        this.action = action;
    }

    public JsonEvent(String action, JSONObject data) {
        this.action = action;
        this.data = data;
    }

    public String getAction() {
        return action;
    }

    public JSONObject getData() {
        return data;
    }
}
