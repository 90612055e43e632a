package app.callback;

import java.util.Objects;

import a7.a_2;
import a7.b_2;

public final class FailingCallback
        implements b_2 {
    public static final FailingCallback instance = new FailingCallback();

    @Override
    public final void a(a_2 e) {
        Objects.requireNonNull(e);
        Objects.requireNonNull(null);
        throw null;
    }
}
