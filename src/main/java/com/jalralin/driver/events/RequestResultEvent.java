package com.jalralin.driver.events;

import org.json.JSONObject;

/**
 * The late result of an order request that was answered with set_result 1, as it comes over the
 * chat socket: the request id it answers, info, set_result and cost_data (null when absent).
 */
public class RequestResultEvent {

    private String requestId;
    private String status;
    private int code;
    private JSONObject result;

    public RequestResultEvent(String requestId, String status, int code, JSONObject result) {
        this.requestId = requestId;
        this.status = status;
        this.code = code;
        this.result = result;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getStatus() {
        return status;
    }

    public String getInfo() {
        return status;
    }

    public int getCode() {
        return code;
    }

    public JSONObject getResult() {
        return result;
    }
}
