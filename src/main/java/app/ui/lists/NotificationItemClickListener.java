/*
 * Handles a tap on a whole notification row. A null or empty URL sends nothing and leaves the
 * screen open. Any other URL is broadcast locally as action "handle_intent" with extra "name", and
 * the activity behind the adapter's context is finished.
 */
package app.ui.lists;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import model.NotificationItem;
import app.server.ServerApi;

public class NotificationItemClickListener implements View.OnClickListener {

    public final NotificationAdapter adapter;
    public final NotificationItem notification;

    public NotificationItemClickListener(NotificationAdapter adapter, NotificationItem notification) {
        this.adapter = adapter;
        this.notification = notification;
    }

    @Override
    public void onClick(View v) {
        String url = notification.url;

        if (url == null || "".equals(url)) {
//                            do nothing
        } else if (url != null) {
            Intent intent = new Intent("handle_intent");
            intent.putExtra("name", url);
            LocalBroadcastManager.getInstance(adapter.context).sendBroadcast(intent);
            ((Activity) adapter.context).finish();

        }
        // Runs on every tap, whether it navigates or not, so an opened notification without a URL
        // is still reported while acknowledged is null.
        if (notification.acknowledged == null) {
            ServerApi.updateReceiveMessage(this.notification.id, this.notification.receiveId, adapter.context);
        }
    }
}
