package com.jalralin.driver.events;

/**
 * One incoming chat message as the chat client reports it: sender name, send time, sender role,
 * text, receiver type and whether it is new.
 */
public class ChatMessageEvent {

    private String senderName;
    private String senderTime;
    private String senderId;
    private String message;
    private String receiverType;
    private boolean incoming;

    public ChatMessageEvent(String senderName, String senderTime, String senderId, String message, String receiverType, boolean incoming) {
        this.senderName = senderName;
        this.senderTime = senderTime;
        this.senderId = senderId;
        this.message = message;
        this.receiverType = receiverType;
        this.incoming = incoming;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getUser() {
        return senderName;
    }

    public String getSenderTime() {
        return senderTime;
    }

    public String getTime() {
        return senderTime;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getSource() {
        return senderId;
    }

    public String getMessage() {
        return message;
    }

    public String getReceiverType() {
        return receiverType;
    }
}
