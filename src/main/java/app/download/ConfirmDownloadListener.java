/*
 * Runs when the user confirms a download. It builds a download task from a copy of the shared
 * default task, points it at the public Downloads directory, adds the page's cookie and user
 * agent, and hands it to the downloader's submitter. One DownloadCompleteHandler is set as the
 * download, progress and status listener, so it receives the task's callbacks. Submission is keyed
 * by URL: a URL already in the executing-tasks map is logged and not started again.
 */
package app.download;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.File;
import java.util.HashMap;
import java.util.Objects;

import downloader.DownloadDefaults;
import downloader.DownloadRequest;
import downloader.DownloadSubmitter;
import downloader.DownloadTask;
import downloader.DownloadWorker;
import downloader.Downloader;
import downloader.ExecutingTasks;
import downloader.SubmitRunnable;

public class ConfirmDownloadListener implements DialogInterface.OnClickListener {

    public final DownloadHandler handler;
    public final String url;
    /**
     * When true, a Content-Disposition value naming fileName is set on the task; DownloadHandler
     * passes whether the name was URL-encoded into this flag.
     */
    public final boolean attachment;
    public final String fileName;
    public final String userAgent;

    public ConfirmDownloadListener(DownloadHandler handler, String url, boolean attachment,
                                   String fileName, String userAgent) {
        this.handler = handler;
        this.url = url;
        this.attachment = attachment;
        this.fileName = fileName;
        this.userAgent = userAgent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // getCookie returns null when no cookie is stored for the URL, so the Cookie header set
        // below may hold a null value.
        String cookie = CookieManager.getInstance().getCookie(url);

        Downloader.getInstance(handler.activity);
        Context appContext = Downloader.context;
        DownloadRequest request = new DownloadRequest<>();
        DownloadDefaults defaults = DownloadDefaults.INSTANCE;
        DownloadTask task;
        // The default task is created lazily and cloned under the defaults' lock, so each download
        // gets its own copy and concurrent confirmations don't initialise it twice.
        synchronized (defaults) {
            if (defaults.defaultTask == null) {
                defaults.initDefaultTask();
            }
            task = defaults.defaultTask.clone();
        }
        request.task = task;
        task.context = appContext.getApplicationContext();
        request.task.url = url;
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
        }

        task.downloadDir = downloadDir;
        // An empty name leaves fileNameSpecified false in the external branch below.
        task.fileName = "";
        // Directories inside the app cache are treated as internal storage
        String absolutePath = downloadDir.getAbsolutePath();
        File cacheDownloadDir = new File(task.context.getCacheDir(), "download");
        if (!cacheDownloadDir.exists()) {
            cacheDownloadDir.mkdirs();
        }
        // The public Downloads directory is compared against the app's cache/download path; only a
        // directory under that path counts as internal, and anything else is marked external.
        if (absolutePath.startsWith(cacheDownloadDir.getAbsolutePath())) {
            task.externalDir = false;
        } else {
            if (!TextUtils.isEmpty(task.fileName)) {
                task.setFileNameSpecified(true);
            } else {
                task.setFileNameSpecified(false);
            }
            task.externalDir = true;
        }

        // Enabling the indicator also makes the worker's notifyProgress true below, whether or not
        // a progress listener is set.
        request.task.enableIndicator = true;

        if (attachment) {
            String contentDisposition = "attachment;filename=\"" + fileName + "\"";
            request.task.contentDisposition = contentDisposition;
        }
        if (request.task.headers == null) {
            request.task.headers = new HashMap<>();
        }
        request.task.headers.put("Cookie", cookie);
        request.task.headers.put("User-Agent", userAgent);

        DownloadCompleteHandler downloadCompleteHandler = new DownloadCompleteHandler(handler, request);
        task.downloadListener = downloadCompleteHandler;
        task.progressListener = downloadCompleteHandler;
        task.statusListener = downloadCompleteHandler;

        Downloader.getInstance(task.context);
        DownloadTask submitted = request.task;
        // A missing context or an empty URL fails here with NullPointerException before anything
        // is queued.
        Objects.requireNonNull(submitted.context, "context can't be null .");
        if (TextUtils.isEmpty(submitted.url)) {
            throw new NullPointerException("url can't be empty .");
        }
        DownloadSubmitter submitter = DownloadSubmitter.Holder.INSTANCE;
        if (!TextUtils.isEmpty(submitted.url)) {
            // The lookup in the executing-tasks map and the insert happen under the submitter's
            // lock, so two confirmations for the same URL cannot both start a worker; the second
            // is only logged.
            synchronized (submitter.lock) {
                ExecutingTasks executingTasks = ExecutingTasks.Holder.INSTANCE;
                String taskUrl = submitted.url;
                if (!TextUtils.isEmpty(taskUrl) && executingTasks.tasks.get(taskUrl) != null) {
                    Log.e(DownloadSubmitter.TAG, "task exists:" + submitted.url);
                } else {
                    DownloadWorker worker = new DownloadWorker();
                    worker.task = submitted;
                    worker.downloadTimeout = submitted.downloadTimeout;
                    worker.connectTimeout = submitted.connectTimeout;
                    worker.blockMaxTime = submitted.blockMaxTime;
                    worker.parallelDownload = submitted.parallelDownload;
                    worker.notifyProgress = submitted.enableIndicator || submitted.progressListener != null;
                    String workerUrl = submitted.url;
                    if (workerUrl != null) {
                        // The worker is registered under its URL before it runs, so a repeat
                        // request for that URL is refused while the entry stays in the map.
                        executingTasks.tasks.put(workerUrl, worker);
                    }
                    DownloadSubmitter.SubmitTask submitTask = submitter.new SubmitTask(submitted, worker);
                    submitter.executor.execute(new SubmitRunnable(submitter, submitTask));
                }
            }
        }
    }
}
