/*
 * Reacts to the end of a download started from the confirm dialog. It removes the task's
 * notification, then either reports failure with a toast, or reports success and tries to open the
 * downloaded file in another app with an ACTION_VIEW intent.
 */
package app.download;

import android.content.Context;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.syrorex.webview.R;

import java.io.File;

import downloader.DownloadCallback;
import downloader.DownloadConfig;
import downloader.DownloadRequest;

public class DownloadCompleteHandler extends DownloadCallback {
    public final DownloadHandler downloadHandler;
    public final DownloadRequest request;

    public DownloadCompleteHandler(DownloadHandler handler, DownloadRequest request) {
        this.downloadHandler = handler;
        this.request = request;
    }

    @Override
    public boolean onDownloadComplete(Throwable error, Uri path, String url, DownloadConfig options) {
        NotificationManager notificationManager = (NotificationManager) downloadHandler.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is cancelled first so it disappears on both success and failure.
        notificationManager.cancel(request.task.notificationId);
        if (error != null) {
            Toast.makeText(downloadHandler.activity, downloadHandler.activity.getResources().getString(R.string.download_failed_msg), Toast.LENGTH_SHORT).show();
            return false;
        }
        Log.i("ContentValues", " path:" + path + " url:" + url + " length:" + new File(path.getPath()).length());
        Toast.makeText(downloadHandler.activity, downloadHandler.activity.getResources().getString(R.string.download_complete_msg), Toast.LENGTH_SHORT).show();
        File recentFile = new File(path.getPath());
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        Uri fileUri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileUri = FileProvider.getUriForFile(downloadHandler.activity, downloadHandler.activity.getPackageName() + ".fileprovider", recentFile);
            viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            fileUri = Uri.fromFile(recentFile);
        }
        viewIntent.setData(fileUri);
        if (viewIntent.resolveActivity(downloadHandler.activity.getPackageManager()) != null) {
            downloadHandler.activity.startActivity(viewIntent);
        } else {
            // When no activity resolves the intent, startActivity is still tried; the exception it
            // throws is caught and printed instead of crashing the app.
            try {
                downloadHandler.activity.startActivity(viewIntent);
            } catch (Exception e) {
                System.out.println(e);
            }
        }
        return false;
    }

}
