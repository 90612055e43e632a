package com.syrorex.webapp.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.syrorex.webapp.R;

/**
 * Settings: night mode, location and full screen switches, stored in the default preferences that
 * WebActivity reads when it starts (a change restarts it), and the way to the login screen.
 */
public class Settings2 extends AppCompatActivity {

    // set when the screen must be rebuilt on its next resume (after a login)
    public static boolean recreateOnResume = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        bindSwitch(prefs, R.id.switch_nightmode, "nightmode");
        bindSwitch(prefs, R.id.switch_geolocation, "geolocation");
        bindSwitch(prefs, R.id.switch_fullscreen, "fullscreen");
        // Shows who is signed in when a login id is stored; otherwise the layout's text stays.
        String loginId = prefs.getString("LoginIdData", null);
        TextView login = findViewById(R.id.settings_login);
        if (loginId != null) {
            login.setText(getString(R.string.logged_in_as, loginId));
        }
        login.setOnClickListener(v -> startActivity(new Intent(this, LoginActivity.class)));
    }

    /**
     * Each switch mirrors a boolean preference that defaults to off. A change is saved at once and
     * marks WebActivity for a restart so it rereads its settings.
     */
    private void bindSwitch(final SharedPreferences prefs, int id, final String key) {
        Switch view = findViewById(id);
        view.setChecked(prefs.getBoolean(key, false));
        view.setOnCheckedChangeListener((button, checked) -> {
            prefs.edit().putBoolean(key, checked).apply();
            WebActivity.restartPending = true;
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before recreate() so the rebuilt screen does not recreate again on
        // its own resume.
        if (recreateOnResume) {
            recreateOnResume = false;
            recreate();
        }
    }
}
