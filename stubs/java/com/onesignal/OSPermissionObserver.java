// Stand-in for the OneSignal push SDK's observer type (see OneSignal.java).
package com.onesignal;

public interface OSPermissionObserver {
    void onOSPermissionChanged(OSPermissionStateChanges stateChanges);
}
