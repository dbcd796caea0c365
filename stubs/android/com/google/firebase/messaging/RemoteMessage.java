// Stand-in for Firebase Cloud Messaging's RemoteMessage: a received push, built from its data map.
// The envelope values (sender, id, time, ...) are plain fields that stay null/0 unless set.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;
    String from;
    String to;
    String collapseKey;
    String messageId;
    String messageType;
    long sentTime;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getCollapseKey() {
        return collapseKey;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getMessageType() {
        return messageType;
    }

    public long getSentTime() {
        return sentTime;
    }
}
