package com.jalralin.driver.events;

import com.jalralin.driver.models.Driver;

/**
 * A chat message the driver sends: the chat ("worker" or "main_city_chat") and its text. driver
 * is stored without a getter.
 */
public class ChatSendEvent {

    private String chatId;
    private String text;
    private Driver driver;

    public ChatSendEvent(String chatId, String text, Driver driver) {
        this.chatId = chatId;
        this.text = text;
        this.driver = driver;
    }

    public String getChatId() {
        return chatId;
    }

    public String getText() {
        return text;
    }
}
