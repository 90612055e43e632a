/*
 * Handles the body of a login request. It parses the JSON "result" field and updates the
 * activity's info text. On success it also stores the login id, marks settings for recreation and
 * closes the activity. On failure it shows the server's "reason".
 */
package app.webapp;

import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.syrorex.webapp.R;
import com.syrorex.webapp.activity.LoginActivity;
import com.syrorex.webapp.activity.Settings2;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginResponseListener implements Response.Listener<String> {

    public final LoginActivity activity;
    public final String loginId;
    public LoginResponseListener(LoginActivity activity, String loginId) {
        this.activity = activity;
        this.loginId = loginId;
    }

    @Override
    public void onResponse(String body) {
        Log.i("Ret:", body);

        try {
            JSONObject jsonResponse = new JSONObject(body);
            String loginResult = jsonResponse.getString("result");
            // This is a substring test, and it runs before the "false" test, so a result
            // containing both words counts as success. A result containing neither changes
            // nothing.
            if(loginResult.contains("true")) {
                activity.infoText.setTextColor(activity.getResources().getColor(R.color.login_success_color));
                activity.infoText.setText(R.string.login_success);

                // The login id is saved under LoginIdData only on success, so a failed attempt
                // keeps any earlier stored id.
                PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit().putString("LoginIdData", loginId).apply();

                // The flag is set before finish so that the settings screen sees it when it
                // resumes.
                Settings2.recreateOnResume = true;
                activity.finish();
                Toast.makeText(activity, "Login successful", Toast.LENGTH_SHORT).show();
            } else if(loginResult.contains("false")) {
                try {

                    // A failure without a "reason" field is caught by the inner handler and leaves
                    // the info text as it was.
                    String reason = jsonResponse.getString("reason");
                    activity.infoText.setTextColor(activity.getResources().getColor(R.color.login_error_color));
                    activity.infoText.setText(reason);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            // A body that is not JSON, or that has no "result" field, is only logged, and the
            // screen is left unchanged.
            e.printStackTrace();
        }
    }
}
