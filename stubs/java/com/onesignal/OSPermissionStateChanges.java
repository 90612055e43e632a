// Stand-in for the OneSignal push SDK's notification permission change (see OneSignal.java).
package com.onesignal;

public class OSPermissionStateChanges {
    private final boolean fromEnabled, toEnabled;

    OSPermissionStateChanges(boolean fromEnabled, boolean toEnabled) {
        this.fromEnabled = fromEnabled;
        this.toEnabled = toEnabled;
    }

    @Override
    public String toString() {
        return "{from={areNotificationsEnabled=" + fromEnabled + "}, to={areNotificationsEnabled=" + toEnabled + "}}";
    }
}
