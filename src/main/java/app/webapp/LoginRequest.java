package app.webapp;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

/** The login screen's request: id and password travel in the URL. */
public class LoginRequest extends StringRequest {
    /**
     * Passes method, URL and listeners to StringRequest; the response arrives as a string.
     */
    public LoginRequest(Context context, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }
}
