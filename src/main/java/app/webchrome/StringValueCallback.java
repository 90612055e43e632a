package app.webchrome;

import android.webkit.ValueCallback;

public final class StringValueCallback implements ValueCallback {

    final public static StringValueCallback INSTANCE;

    @Override
    public final void onReceiveValue(Object value) {
        String result = (String) value;
        int flags = SwingWebViewClient.DEFAULT_STATE;
    }

    static {
        INSTANCE = new StringValueCallback();
    }
}
