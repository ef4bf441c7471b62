package com.jalralin.driver.events;

/**
 * The response must not be null, because WorkActivity.onEvent calls equals on it.
 */
public class ResponseEvent {
    // строка ответа, "OK" при успехе
    private String response;
    // конструктор класса
    public ResponseEvent(String response) {
        this.response = response;
    }
    // геттер получения сообщения
    public String getResponse() {
        return response;
    }
}
