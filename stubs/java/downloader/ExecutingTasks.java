// Stand-in for the inlined download library the app uses (package downloader), which can't be had:
// a small replacement with only the members the app calls, that really downloads.
// ExecutingTasks: the downloads now running, keyed by url.
package downloader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExecutingTasks {
    public final Map<String, DownloadWorker> tasks = new ConcurrentHashMap<>();

    public static class Holder {
        public static final ExecutingTasks INSTANCE = new ExecutingTasks();
    }
}
