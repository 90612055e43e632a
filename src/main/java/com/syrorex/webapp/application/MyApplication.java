package com.syrorex.webapp.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import app.server.ServerApi;

import appdata.AppConfig;
import appdata.AppSession;

import base.BaseApplication;

import com.onesignal.OSPermissionStateChanges;
import com.onesignal.OSSubscriptionStateChanges;

public class MyApplication extends BaseApplication implements Application.ActivityLifecycleCallbacks, LifecycleObserver {
    //Foreground tracking
    public boolean inForeground = false;
    public int activeActivityCount = 0;
    public Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();

        // Registered before AppConfig.init so activity callbacks are in place for any activity
        // started afterwards.
        registerActivityLifecycleCallbacks(this);

        // init app configurations
        AppConfig.init(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
        // Counts started but not yet stopped activities; rotating or switching between two
        // activities keeps it above zero, so the foreground flag does not flicker.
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
        // Every stop pairs with an earlier start, so the count stays at zero or above and reaches
        // zero only when no activity of this process is visible.
        activeActivityCount--;
        if (inForeground) {
            if (activeActivityCount == 0) {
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

    public void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges) {

        // Acts only on a transition: the previous state fails b() and the new state passes it, so
        // repeated events in the same state do not resend the token.
        if (!stateChanges.a().b() && stateChanges.b().b()) {
            // subscribed
            String playerId = stateChanges.b().a();
            // The session is updated before the server call so later code reads the new id even if
            // the request fails.
            AppSession.instance.setPlayerId(playerId);
            ServerApi.updateDeviceToken(playerId, getBaseContext());
        }
        Log.i("Debug", "onOSSubscriptionChanged: " + stateChanges);
    }

    public void onOSPermissionChanged(OSPermissionStateChanges stateChanges) {
        Log.i("Debug", "onOSPermissionChanged: " + stateChanges);
    }
}
