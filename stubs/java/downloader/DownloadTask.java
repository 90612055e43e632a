// Stand-in for the inlined download library the app uses (package downloader), which can't be had:
// a small replacement with only the members the app calls, that really downloads.
// DownloadTask: everything about one download (where from, where to, who to tell).
package downloader;

import android.content.Context;

import java.io.File;
import java.util.HashMap;

public class DownloadTask extends DownloadConfig implements Cloneable {
    public Context context;
    public String url;
    public File downloadDir;
    public String fileName;
    public boolean externalDir, enableIndicator, parallelDownload;
    public String contentDisposition;
    public DownloadCallback downloadListener, progressListener, statusListener;
    /** Milliseconds: whole download, opening the connection, one blocking read. */
    public long downloadTimeout, connectTimeout, blockMaxTime;
    public int notificationId;
    private boolean fileNameSpecified; // kept for the caller; the name rule only looks at fileName

    public void setFileNameSpecified(boolean specified) {
        fileNameSpecified = specified;
    }

    @Override
    public DownloadTask clone() {
        try {
            DownloadTask copy = (DownloadTask) super.clone();
            if (headers != null) {
                copy.headers = new HashMap<>(headers);
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
