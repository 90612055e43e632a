// Stand-in for the OneSignal push SDK's subscription state (see OneSignal.java).
package com.onesignal;

public class OSSubscriptionState {
    private final boolean subscribed;
    private final String userId;

    OSSubscriptionState(boolean subscribed, String userId) {
        this.subscribed = subscribed;
        this.userId = userId;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    /** The player id the service gave this device. */
    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return "{subscribed=" + subscribed + ", userId=" + userId + "}";
    }
}
