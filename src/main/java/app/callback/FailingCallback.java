/*
 * Supplies one shared event handler whose handle method first requires a non-null event and then
 * always throws a NullPointerException.
 */
package app.callback;

import java.util.Objects;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

public final class FailingCallback
        implements EventHandler {
    public static final FailingCallback instance = new FailingCallback();

    @Override
    public final void handle(Event e) {
        Objects.requireNonNull(e);
        Objects.requireNonNull(null);
        throw null;
    }
}
