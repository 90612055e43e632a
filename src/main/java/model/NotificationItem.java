package model;

/**
 * A received message as kept for the notification list.
 */
public class NotificationItem {
    public String id;
    // the receive id the server gave this message
    public String receiveId;
    public String title;
    public String content;
    public String date;
    public String url;
    public String imageUrl;
    // when it was read; null while unread
    public Long acknowledged;
}
