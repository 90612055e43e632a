// Stand-in for the inlined download library the app uses (package downloader), which can't be had:
// a small replacement with only the members the app calls, that really downloads.
// DownloadCallback: told on the main thread when a download has finished.
package downloader;

import android.net.Uri;

public abstract class DownloadCallback {
    public boolean onDownloadComplete(Throwable error, Uri path, String url, DownloadConfig options) {
        return false;
    }
}
