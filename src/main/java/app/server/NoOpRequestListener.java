/*
 * Request-finished listener that does nothing when a queued Volley request completes.
 */
package app.server;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

public class NoOpRequestListener implements RequestQueue.RequestFinishedListener<Object> {
    @Override
    public void onRequestFinished(Request<Object> request) {
    }
}
