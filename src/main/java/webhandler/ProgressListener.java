package webhandler;

import android.webkit.WebView;

import chrome.ChromeListener;

/** A ChromeListener that only follows progress and URL events. */
public interface ProgressListener extends ChromeListener {
    void onUrlEvent(WebView view, String address);

    /**
     * Titles are ignored by default, so implementers only need to handle progress and URL events.
     */
    @Override
    default void onReceivedTitle(WebView view, String title) {
    }
}
