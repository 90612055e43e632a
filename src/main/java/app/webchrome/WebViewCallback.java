/*
 * Declares the events a web container passes up to its host: page changes, map-based events
 * returning a result object, sub-view closing, popup creation and load progress.
 */
package app.webchrome;

import android.os.Message;
import android.view.View;
import android.webkit.WebView;

import java.util.HashMap;

public interface WebViewCallback {
    class WebViewEventResult {
    }

    void webViewChange(View view, String url, String event);

    WebViewEventResult webViewEvent(View view, HashMap param, String event);

    void closeSubWebView();

    void createPopupWindow(WebView view, boolean userGesture, Message resultMsg);

    void onProgressChanged(WebView view, int newProgress);
}
