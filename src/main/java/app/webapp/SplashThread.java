/*
 * Runs as a background thread that holds the splash screen for about one second and then opens the
 * web screen. The hand-off sits in finally, so it runs even if the wait is cut short. It saves the
 * home URL, marks first-run state and forwards the launch intent's data, a one-shot launch URL and
 * push data before finishing the splash.
 */
package app.webapp;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.syrorex.webapp.activity.Splash;
import com.syrorex.webapp.activity.WebActivity;

import app.core.AppConfig;

public class SplashThread extends Thread {
    public int elapsedMs = 0;
    public final Splash splash;

    public SplashThread(Splash splash, int elapsedMs) {
        this.splash = splash;
    }

    @Override
    public void run() {

        try {

            super.run();

            // Starting from zero, this loop makes ten 100 ms sleeps before elapsedMs reaches 1000.
            while (elapsedMs < 1000) {
                sleep(100);
                elapsedMs += 100;
            }

        } catch (Exception e) {
            // an interrupted wait still opens the main screen
        } finally {

            // On first run the home URL is also saved as firstRunUrl, and the pending flag is set
            // for later screens.
            if (splash.isFirstRun()) {
                AppConfig.firstRunPending = true;
                PreferenceManager.getDefaultSharedPreferences(splash.getApplicationContext()).edit()
                        .putString("firstRunUrl", AppConfig.homeUrl).apply();
            }
            PreferenceManager.getDefaultSharedPreferences(splash.getApplicationContext()).edit()
                    .putString("homeUrl", AppConfig.homeUrl).apply();

            Intent intent = new Intent(splash, WebActivity.class);
            if (splash.getIntent() != null && splash.getIntent().getData() != null)
                intent.setData(splash.getIntent().getData());

            // The launch URL is cleared once it is attached, so only one launch uses it.
            if (AppConfig.launchUrl!=null) {
                intent.putExtra("url", AppConfig.launchUrl);
                AppConfig.launchUrl = null;
            }

            // The push_data extra is copied even when it is absent, so WebActivity receives null
            // in that case.
            intent.putExtra("push_data", splash.getIntent().getStringExtra("push_data"));
            splash.startActivity(intent);
            splash.finish();
        }
    }
}
