// Stand-in for the OneSignal push SDK's subscription change (see OneSignal.java).
package com.onesignal;

public class OSSubscriptionStateChanges {
    private final OSSubscriptionState from, to;

    OSSubscriptionStateChanges(OSSubscriptionState from, OSSubscriptionState to) {
        this.from = from;
        this.to = to;
    }

    public OSSubscriptionState getFrom() {
        return from;
    }

    public OSSubscriptionState getTo() {
        return to;
    }

    @Override
    public String toString() {
        return "{from=" + from + ", to=" + to + "}";
    }
}
