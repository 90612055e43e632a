// Stand-in for the inlined download library the app uses (package downloader), which can't be had:
// a small replacement with only the members the app calls, that really downloads.
// DownloadConfig: settings common to every download (the request headers).
package downloader;

import java.util.Map;

public class DownloadConfig {
    /** Request headers; entries with a null value are not sent. */
    public Map<String, String> headers;
}
