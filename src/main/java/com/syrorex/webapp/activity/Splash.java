package com.syrorex.webapp.activity;

import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.syrorex.webapp.R;

import app.webapp.SplashThread;

/** Shows the start screen while SplashThread waits, then SplashThread opens the main screen. */
public class Splash extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        // The thread does the waiting and starts the main screen, so onCreate returns at once.
        new SplashThread(this, 0).start();
    }

    /** True on the app's first launch only. */
    public boolean isFirstRun() {
        // The flag is cleared on the first call, so any later call, even in the same launch,
        // returns false.
        boolean firstRun = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("firstRun", true);
        if (firstRun) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("firstRun", false).apply();
        }
        return firstRun;
    }
}
