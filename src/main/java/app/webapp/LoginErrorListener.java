/*
 * Acts as a Volley error listener for login requests. It takes the login activity but keeps
 * nothing, and every error response is ignored.
 */
package app.webapp;

import com.syrorex.webapp.activity.LoginActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class LoginErrorListener implements Response.ErrorListener {

    public LoginErrorListener(LoginActivity activity) {
    }

    @Override
    public void onErrorResponse(final VolleyError error) {
    }
}
