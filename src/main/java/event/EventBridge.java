package event;

import android.app.Activity;
import android.view.View;

import java.util.HashMap;

import app.webchrome.WebViewCallback;

/** Passes the web views' events (URL overrides, ...) on to the activity; nothing is answered yet. */
public class EventBridge {
    public final Activity activity;

    public EventBridge(Activity activity) {
        this.activity = activity;
    }

    /**
     * Answers every event with a fresh default result.
     */
    public WebViewCallback.WebViewEventResult webViewEvent(Activity activity, View view, HashMap data, String event) {
        return new WebViewCallback.WebViewEventResult();
    }
}
