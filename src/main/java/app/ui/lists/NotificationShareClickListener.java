/*
 * Shares one notification from its list row: a click puts the notification's title as subject and
 * its url as text into a plain-text send intent, then opens the system chooser through the
 * adapter's context.
 */
package app.ui.lists;

import android.content.Intent;
import android.view.View;

import model.NotificationItem;

/**
 * Shares the notification's link through the system chooser.
 */
public class NotificationShareClickListener implements View.OnClickListener {

    public final NotificationAdapter adapter;
    public final NotificationItem notification;

    public NotificationShareClickListener(NotificationAdapter adapter, NotificationItem notification) {
        this.adapter = adapter;
        this.notification = notification;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, notification.title);
        intent.putExtra(Intent.EXTRA_TEXT, notification.url);
        // A null chooser title leaves the chooser with its default heading.
        adapter.context.startActivity(Intent.createChooser(intent, null));
    }
}
