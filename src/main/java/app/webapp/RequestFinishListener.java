/*
 * Acts as a Volley finish listener that clears the whole cache of its request queue after every
 * finished request, so later requests cannot be answered from it.
 */
package app.webapp;

import com.syrorex.webapp.activity.LoginActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

public class RequestFinishListener implements RequestQueue.RequestFinishedListener<Object> {
    public final RequestQueue requestQueue;

    public RequestFinishListener(LoginActivity loginActivity, RequestQueue requestQueue) {
        this.requestQueue = requestQueue;
    }

    @Override
    public void onRequestFinished(Request<Object> request) {
        requestQueue.getCache().clear();
    }
}
