/*
 * Application-wide setup and state. onCreate registers this object for activity lifecycle events,
 * initializes AppConfig, and subscribes to OneSignal subscription and permission changes. It also
 * installs an ApplicationCallback for opened notifications. Start and stop events keep a count of
 * started activities that drives inForeground, and start and resume events record currentActivity.
 * A new push subscription stores the OneSignal user id in AppSession and reports it through
 * ServerApi.updateDeviceToken.
 */
package com.syrorex.webapp.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import app.server.ServerApi;

import app.core.AppConfig;
import app.core.AppSession;

import com.onesignal.OSPermissionObserver;
import com.onesignal.OSPermissionStateChanges;
import com.onesignal.OSSubscriptionObserver;
import com.onesignal.OSSubscriptionStateChanges;
import com.onesignal.OneSignal;

public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks, LifecycleObserver, OSSubscriptionObserver, OSPermissionObserver {
    //Foreground tracking
    public boolean inForeground = false;
    /**
     * Counts activities that have started but not yet stopped. With one screen shown it is 1, and
     * a switch from A to B briefly reaches 2 because B starts before A stops.
     */
    public int activeActivityCount = 0;
    public Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();

        // Registered in onCreate, before any activity starts, so the start/stop counting sees
        // every activity from the first one.
        registerActivityLifecycleCallbacks(this);

        // init app configurations
        AppConfig.init(this);

        // push: report the device token when subscribed, hand opened notifications to the main screen
        OneSignal.addSubscriptionObserver(this);
        OneSignal.addPermissionObserver(this);
        ApplicationCallback callback = new ApplicationCallback();
        // The callback builds and starts intents from this field, which is null until assigned, so
        // it is set before the handler is installed.
        callback.application = this;
        OneSignal.setNotificationOpenedHandler(callback);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Not cleared on stop or destroy, so after every activity stops it still holds the last
        // one started or resumed.
        currentActivity = activity;
        activeActivityCount++;
        if (!inForeground) {
            if (activeActivityCount > 0) {
                inForeground = true;
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        System.out.println("onActivityPaused");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        System.out.println("onActivityStopped");
        activeActivityCount--;
        if (inForeground) {
            if (activeActivityCount == 0) {
                // Only the stop that brings the count to 0 clears the flag. During an A to B
                // switch the count goes 1, 2, then back to 1 when A stops, so the flag stays true.
                inForeground = false;
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        System.out.println("onActivitySaveInstanceState");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        System.out.println("onActivityDestroyed");
    }

    @Override
    public void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges) {

        // Acts only on a transition: from not subscribed to subscribed, so
        // repeated events in the same state do not resend the token.
        if (!stateChanges.getFrom().isSubscribed() && stateChanges.getTo().isSubscribed()) {
            // subscribed
            String playerId = stateChanges.getTo().getUserId();
            AppSession.instance.setPlayerId(playerId);
            ServerApi.updateDeviceToken(playerId, getBaseContext());
        }
        Log.i("Debug", "onOSSubscriptionChanged: " + stateChanges);
    }

    @Override
    public void onOSPermissionChanged(OSPermissionStateChanges stateChanges) {
        Log.i("Debug", "onOSPermissionChanged: " + stateChanges);
    }
}
