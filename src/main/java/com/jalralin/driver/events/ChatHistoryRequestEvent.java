package com.jalralin.driver.events;

import com.jalralin.driver.models.Driver;

/**
 * Asks for the chat messages older than lastTimestamp in one chat ("worker" or
 * "main_city_chat"). driver is stored without a getter.
 */
public class ChatHistoryRequestEvent {

    private String chatId;
    private long lastTimestamp;
    private Driver driver;

    public ChatHistoryRequestEvent(String chatId, long lastTimestamp, Driver driver) {
        this.chatId = chatId;
        this.lastTimestamp = lastTimestamp;
        this.driver = driver;
    }

    public String getChatId() {
        return chatId;
    }

    public long getLastTimestamp() {
        return lastTimestamp;
    }
}
