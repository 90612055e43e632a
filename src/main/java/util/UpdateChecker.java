/*
 * showUpdate builds a dialog on the given activity; its update button opens the app's store
 * listing by package name, and the later button just dismisses it.
 */
package util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.syrorex.webapp.R;

/** Tells the user a newer version is out; the button opens the app's store page. */
public class UpdateChecker {
    public final Activity activity;

    public UpdateChecker(Activity activity) {
        this.activity = activity;
    }

    /**
     * The activity passed in, not the field, builds the dialog and starts the store intents.
     */
    public void showUpdate(final Activity activity, String updateFlag) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.update_title)
                .setMessage(R.string.update_message)
                .setPositiveButton(R.string.update, (dialog, which) -> {
                    try {
                        // The market: scheme needs a store app; when none handles it, the same
                        // listing opens as a web page instead.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                    }
                })
                .setNegativeButton(R.string.later, null)
                .show();
    }
}
