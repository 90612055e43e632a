/*
 * Callbacks for a web view's new page title and its loading progress.
 */
package chrome;

import android.webkit.WebView;

public interface ChromeListener {
    void onReceivedTitle(WebView view, String title);

    void onProgressChanged(WebView view, int newProgress);
}
