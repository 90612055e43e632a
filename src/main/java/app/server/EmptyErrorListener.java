/*
 * Volley error listener that ignores every failure, so callers get no error callback.
 */
package app.server;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class EmptyErrorListener implements Response.ErrorListener {
    @Override
    public void onErrorResponse(VolleyError error) {
    }
}
