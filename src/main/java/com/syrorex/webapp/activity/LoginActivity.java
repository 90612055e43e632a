/*
 * Sends the entered ID and password to the login endpoint as a Volley POST when the button is
 * pressed. Both values are placed into the query of loginUrl. The response goes to
 * LoginResponseListener, which also receives the ID, and errors go to LoginErrorListener.
 * RequestFinishListener is attached to the queue along with the activity.
 */
package com.syrorex.webapp.activity;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.syrorex.webapp.R;

import app.core.AppConfig;
import app.webapp.LoginErrorListener;
import app.webapp.LoginRequest;
import app.webapp.LoginResponseListener;
import app.webapp.RequestFinishListener;

public class LoginActivity extends AppCompatActivity {

    public Button loginButton;
    public EditText idInput, passwordInput;
    /**
     * user_name and pass_word are placeholders that each click replaces with the typed values; the
     * other query values are fixed.
     */
    public String loginUrl = AppConfig.apiUrl("/webview/login?app=YOUR_APP_ID&version_value=0.5&platform=IOS&user_id=user_name&password=pass_word");
    public TextView infoText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        setContentView(R.layout.activity_login);

        idInput = findViewById(R.id.EditTextID);
        passwordInput = findViewById(R.id.EditTextPASS);
        loginButton = findViewById(R.id.Login_Button);
        infoText = findViewById(R.id.ligin_info);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LoginActivity context = LoginActivity.this;
                String idText = idInput.getText().toString();
                String pwText = passwordInput.getText().toString();
                // Uri.encode keeps characters such as a space or & from breaking the query: an ID
                // of a b&c becomes a%20b%26c.
                String loginTemp = loginUrl.replace("user_name", Uri.encode(idText)).replace("pass_word", Uri.encode(pwText));

                LoginRequest post = new LoginRequest(

                        context
                        , Request.Method.POST
                        , loginTemp
                        , new LoginResponseListener(context, idText)
                        , new LoginErrorListener(context)


                );
                // A new queue is created on every press.
                RequestQueue queue = Volley.newRequestQueue(context);

                // The timeout is 20 seconds with one retry. Volley grows the timeout by itself
                // times the multiplier 1.0, so the retry waits up to 40 seconds.
                post.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
                queue.add(post);
                queue.addRequestFinishedListener(new RequestFinishListener(context, queue));
            }
        });
    }
}
