package app.webapp;

import com.syrorex.webapp.activity.LoginActivity;

import k2.p_2;
import k2.t_2;

public class LoginErrorListener implements p_2.a_2 {

    public LoginErrorListener(LoginActivity LoginActivity) {
    }

    @Override
    public void onErrorResponse(final t_2 error) {
    }
}
