// Stand-in for the inlined download library the app uses (package downloader), which can't be had:
// a small replacement with only the members the app calls, that really downloads.
// DownloadSubmitter: the lock and background thread pool that downloads run on.
package downloader;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DownloadSubmitter {
    public static final String TAG = "Downloader";

    public final Object lock = new Object();
    public final Executor executor = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "downloader");
        t.setDaemon(true);
        return t;
    });

    public static class Holder {
        public static final DownloadSubmitter INSTANCE = new DownloadSubmitter();
    }

    /** A task paired with the worker that downloads it. */
    public class SubmitTask {
        public final DownloadTask task;
        public final DownloadWorker worker;

        public SubmitTask(DownloadTask task, DownloadWorker worker) {
            this.task = task;
            this.worker = worker;
        }
    }
}
