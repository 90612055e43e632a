// Stand-in for the inlined download library the app uses (package downloader), which can't be had:
// a small replacement with only the members the app calls, that really downloads.
// DownloadDefaults: the shared default task that each request clones.
package downloader;

public class DownloadDefaults {
    public static final DownloadDefaults INSTANCE = new DownloadDefaults();

    public DownloadTask defaultTask;

    public void initDefaultTask() {
        DownloadTask t = new DownloadTask();
        t.connectTimeout = 15_000L;         // ms to open the connection
        t.blockMaxTime = 60_000L;           // ms a read may block
        t.downloadTimeout = 60L * 60_000L;  // ms for the whole download
        t.parallelDownload = false;
        defaultTask = t;
    }
}
