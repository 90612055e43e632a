/*
 * Handles the negative button of the download confirmation dialog by closing the dialog and
 * showing a short toast with the cancel message followed by the file name.
 */
package app.download;

import android.content.DialogInterface;
import android.widget.Toast;

import com.syrorex.webview.R;

public class CancelDownloadListener implements DialogInterface.OnClickListener {
    public final DownloadHandler handler;
    public final String fileName;

    public CancelDownloadListener(DownloadHandler handler, String fileName) {
        this.handler = handler;
        this.fileName = fileName;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        Toast.makeText(handler.activity, handler.activity.getResources().getString(R.string.download_cancel_msg) + " " + fileName, Toast.LENGTH_SHORT).show();
    }
}
