package app.ui.lists;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syrorex.webapp.activity.WebActivity;

import model.NotificationItem;
import app.server.ServerApi;

/**
 * Opening a notification hands its URL to the web screen and marks it received on the server.
 */
public class NotificationItemClickListener implements View.OnClickListener {

    public final NotificationAdapter adapter;
    public final NotificationItem notification;

    public NotificationItemClickListener(NotificationAdapter adapter, NotificationItem notification) {
        this.adapter = adapter;
        this.notification = notification;
    }

    @Override
    public void onClick(View v) {
        // This intent is never used; navigation happens through the broadcast below.
        Intent intent = new Intent( adapter.context, WebActivity.class);
        String urlO = notification.url;

        // With no URL the activity stays open, but the acknowledgement below still runs.
        if (urlO == null || "".equals(urlO)) {
//                            do nothing
        } else if (urlO != null) {
            String urlOfNoti = urlO;
            Intent intent1 = new Intent("handle_intent");
            intent1.putExtra("name", urlOfNoti);
            LocalBroadcastManager.getInstance(adapter.context).sendBroadcast(intent1);
            ((Activity) adapter.context).finish();

        }
        // Only unacknowledged notifications are reported, so repeated taps do not resend it.
        if (notification.acknowledged == null) {
            ServerApi.updateReceiveMessage(this.notification.id, this.notification.type, adapter.context);
        }
    }
}
