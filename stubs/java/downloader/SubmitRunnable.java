// Stand-in for the inlined download library the app uses (package downloader), which can't be had:
// a small replacement with only the members the app calls, that really downloads.
// SubmitRunnable: runs one download on the pool, then reports it (or its error) on the main thread.
package downloader;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;

public class SubmitRunnable implements Runnable {
    private final DownloadSubmitter submitter;
    private final DownloadSubmitter.SubmitTask submitTask;

    public SubmitRunnable(DownloadSubmitter submitter, DownloadSubmitter.SubmitTask submitTask) {
        this.submitter = submitter;
        this.submitTask = submitTask;
    }

    @Override
    public void run() {
        final DownloadTask task = submitTask.task;
        File saved = null;
        Throwable error = null;
        try {
            saved = submitTask.worker.download();
        } catch (Exception e) {
            error = e;
            Log.e(DownloadSubmitter.TAG, "download failed: " + task.url, e);
        } finally {
            if (task.url != null) {
                synchronized (submitter.lock) {
                    ExecutingTasks.Holder.INSTANCE.tasks.remove(task.url, submitTask.worker);
                }
            }
        }
        final DownloadCallback listener = task.downloadListener;
        if (listener != null) {
            final Uri path = saved != null ? Uri.fromFile(saved) : null;
            final Throwable failure = error;
            new Handler(Looper.getMainLooper()).post(
                    () -> listener.onDownloadComplete(failure, path, task.url, task));
        }
    }
}
