package com.jalralin.driver.events;

/**
 * A chat message to send: the chat ("worker" or "main_city_chat") and its text.
 */
public class ChatPostEvent {

    private String chatId;
    private String text;

    public ChatPostEvent(String chatId, String text) {
        this.chatId = chatId;
        this.text = text;
    }

    public String getChatId() {
        return chatId;
    }

    public String getText() {
        return text;
    }
}
