/*
 * Handles the more button of a notification row. A non-null URL is broadcast locally as action
 * "handle_intent" with the URL in the "name" extra, and the hosting activity is finished. Then, if
 * acknowledged is null, ServerApi.updateReceiveMessage is called with the item's id, receiveId and
 * the adapter's context, whether or not a URL was sent.
 */
package app.ui.lists;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import model.NotificationItem;
import app.server.ServerApi;

public class NotificationActionClickListener implements View.OnClickListener {

    public final NotificationAdapter adapter;
    public final NotificationItem notification;

    public NotificationActionClickListener(NotificationAdapter adapter, NotificationItem notification) {
        this.adapter = adapter;
        this.notification = notification;
    }

    @Override
    public void onClick(View v) {
        String url = notification.url;

        if (url != null) {
            Intent intent = new Intent("handle_intent");
            intent.putExtra("name", url);
            LocalBroadcastManager.getInstance(adapter.context).sendBroadcast(intent);
            ((Activity) adapter.context).finish();
        }


        if (notification.acknowledged == null) {
            ServerApi.updateReceiveMessage(notification.id, notification.receiveId, adapter.context);
        }

    }
}
