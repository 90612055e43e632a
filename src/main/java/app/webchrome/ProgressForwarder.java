/*
 * Relays page-load progress from the web handler's listener to the container's activity; URL
 * events are received and ignored.
 */
package app.webchrome;

import android.webkit.WebView;

import webhandler.ProgressListener;

public class ProgressForwarder implements ProgressListener {
    public final WebContainerLayout container;

    @Override
    public void onProgressChanged(WebView view, int progress) {
        // A null activity, or one that does not implement WebViewCallback, drops the progress
        // update silently.
        if (container.activity != null) {
            if (container.activity instanceof WebViewCallback) {
                WebViewCallback callback = (WebViewCallback) container.activity;
                callback.onProgressChanged(view, progress);
            }
        }
    }

    @Override
    public void onUrlEvent(WebView view, String address) {

    }

    public ProgressForwarder(WebContainerLayout container) {
        this.container = container;
    }
}
