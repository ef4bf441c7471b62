package com.jalralin.driver.events;

/**
 * One incoming chat message as the chat client reports it: sender name, send time, sender role,
 * text, receiver type and whether it is new.
 */
public class ChatMessageEvent {

    private String senderName;
    private String senderTime;
    private String senderRole;
    private String message;
    private String receiverType;
    private boolean incoming;

    public ChatMessageEvent(String senderName, String senderTime, String senderRole, String message, String receiverType, boolean incoming) {
        this.senderName = senderName;
        this.senderTime = senderTime;
        this.senderRole = senderRole;
        this.message = message;
        this.receiverType = receiverType;
        this.incoming = incoming;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getSenderTime() {
        return senderTime;
    }

    public String getSenderRole() {
        return senderRole;
    }

    public String getMessage() {
        return message;
    }

    public String getReceiverType() {
        return receiverType;
    }
}
