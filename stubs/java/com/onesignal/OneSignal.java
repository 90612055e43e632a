// Stand-in for the OneSignal push SDK (a push service that needs its cloud and Google Play services):
// only the calls the app makes, plus two entry points a test or the start command uses to play the
// service's part. It never subscribes or opens a notification by itself.
package com.onesignal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class OneSignal {
    public interface OSNotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenedResult result);
    }

    static final List<OSSubscriptionObserver> subscriptionObservers = new ArrayList<>();
    static final List<OSPermissionObserver> permissionObservers = new ArrayList<>();
    static OSNotificationOpenedHandler openedHandler;
    static OSSubscriptionState subscription = new OSSubscriptionState(false, null);

    public static void addSubscriptionObserver(OSSubscriptionObserver observer) {
        subscriptionObservers.add(observer);
    }

    public static void addPermissionObserver(OSPermissionObserver observer) {
        permissionObservers.add(observer);
    }

    public static void setNotificationOpenedHandler(OSNotificationOpenedHandler handler) {
        openedHandler = handler;
    }

    /** The service's part: the device's subscription (and its permission) changes. */
    public static void changeSubscription(boolean subscribed, String userId) {
        OSSubscriptionStateChanges changes = new OSSubscriptionStateChanges(subscription, new OSSubscriptionState(subscribed, userId));
        // Permission follows subscription here. The real SDK reports them apart.
        OSPermissionStateChanges permissionChanges = new OSPermissionStateChanges(subscription.isSubscribed(), subscribed);
        subscription = changes.getTo();
        for (OSPermissionObserver observer : new ArrayList<>(permissionObservers)) {
            observer.onOSPermissionChanged(permissionChanges);
        }
        for (OSSubscriptionObserver observer : new ArrayList<>(subscriptionObservers)) {
            observer.onOSSubscriptionChanged(changes);
        }
    }

    /** The service's part: the user opens a notification. */
    public static void openNotification(String title, String body, JSONObject additionalData) {
        // Dropped without a handler. The real SDK holds it for one.
        if (openedHandler != null) {
            openedHandler.notificationOpened(new OSNotificationOpenedResult(new OSNotification(title, body, additionalData)));
        }
    }
}
