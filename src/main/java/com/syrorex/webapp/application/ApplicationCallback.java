package com.syrorex.webapp.application;

import android.content.Intent;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OneSignal;
import com.syrorex.webapp.activity.Splash;
import com.syrorex.webapp.activity.WebActivity;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.AppSession;

/**
 * Holds a MyApplication reference for the OneSignal.OSNotificationOpenedHandler callback; it stays null until assigned by the
 * caller.
 * An opened push goes to the main screen: to the open WebActivity through setPushData, else
 * through Splash as the push_data extra; the screen then runs ServerApi.handleMessageLink.
 */
public class ApplicationCallback implements OneSignal.OSNotificationOpenedHandler {
    public MyApplication application;

    @Override
    public void notificationOpened(OSNotificationOpenedResult result) {
        OSNotification notification = result.getNotification();
        JSONObject data = new JSONObject();
        try {
            if (notification.getAdditionalData() != null) {
                data = new JSONObject(notification.getAdditionalData().toString());
            }
            data.put("title", notification.getTitle());
            data.put("body", notification.getBody());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        WebActivity activity = AppSession.instance.activity;
        Intent intent;
        if (activity != null && !activity.isFinishing()) {
            activity.setPushData(data);
            intent = new Intent(application, WebActivity.class);
        } else {
            intent = new Intent(application, Splash.class).putExtra("push_data", data.toString());
        }
        application.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
