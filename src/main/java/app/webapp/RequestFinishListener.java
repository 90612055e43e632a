package app.webapp;

import com.syrorex.webapp.activity.LoginActivity;

import k2.n_2;
import k2.o_2;

import l2.c_2;

public class RequestFinishListener implements o_2.b_2<Object> {
    public final o_2 requestQueue;

    public RequestFinishListener(LoginActivity loginActivity, o_2 requestQueue) {
        this.requestQueue = requestQueue;
    }

    @Override
    public void onRequestFinished(n_2<Object> request) {
        c_2 j = (c_2) requestQueue.e;
        j.a();
    }
}
