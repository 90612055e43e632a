// Stand-in for the inlined download library the app uses (package downloader), which can't be had:
// a small replacement with only the members the app calls, that really downloads.
// DownloadRequest: holds the task being built for one download.
package downloader;

public class DownloadRequest<T> {
    public DownloadTask task;
}
