// Stand-in for the OneSignal push SDK's notification (see OneSignal.java).
package com.onesignal;

import org.json.JSONObject;

public class OSNotification {
    private final String title, body;
    private final JSONObject additionalData;

    OSNotification(String title, String body, JSONObject additionalData) {
        this.title = title;
        this.body = body;
        this.additionalData = additionalData;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    /** The sender's custom data, or null. */
    public JSONObject getAdditionalData() {
        return additionalData;
    }
}
