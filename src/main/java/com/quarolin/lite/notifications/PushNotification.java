/*
 * Holds one stored row: its database id, the raw JSON payload, and the receive time checked
 * against the 72-hour cutoff. Values are set once in the constructor and there are no setters.
 */
package com.quarolin.lite.notifications;

import java.util.Date;

public class PushNotification {
    private int id;
    private String notification;

    private Date receivedAt;

    public PushNotification(int id, String notification, Date receivedAt) {
        this.id = id;
        this.notification = notification;
        this.receivedAt = receivedAt;
    }

    public int getId() {
        return id;
    }

    public String getNotification() {
        return notification;
    }

    public Date getReceivedAt() {
        return receivedAt;
    }
}
