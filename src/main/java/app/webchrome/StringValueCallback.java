/*
 * A stateless ValueCallback that ignores every value it receives, shared through one singleton
 * instance.
 */
package app.webchrome;

import android.webkit.ValueCallback;

public final class StringValueCallback implements ValueCallback {

    final public static StringValueCallback INSTANCE;

    @Override
    public final void onReceiveValue(Object value) {
    }

    static {
        INSTANCE = new StringValueCallback();
    }
}
