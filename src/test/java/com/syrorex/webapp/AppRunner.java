package com.syrorex.webapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import com.syrorex.webapp.activity.LoadActivity;
import com.syrorex.webapp.activity.WebActivity;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Plays the phone's part in tests: starts each activity the app starts, answers permission prompts. */
public class AppRunner {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Idles the main looper until the condition holds (at most 10 s). */
    public static void idleUntil(BooleanSupplier condition) {
        // Uses a wall-clock deadline because background threads need real time to run. The looper
        // is idled between checks so that posted UI work runs.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(20);
        }
        // One final idle, so work posted just as the condition became true also runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the app started, waiting for it when a background thread starts it. */
    public static Intent nextStarted() {
        idleUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
        return shadowOf(app()).getNextStartedActivity();
    }

    /** The activity the app started last (null when none). */
    public static Intent lastStarted() {
        // Consumes the intent it returns; null when none is pending.
        return shadowOf(app()).getNextStartedActivity();
    }

    public static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** LoadActivity (with the given launch intent) -> Splash -> WebActivity, the user allowing permissions. */
    public static WebActivity startApp(Intent launchIntent) {
        if (launchIntent == null) {
            launchIntent = new Intent(Intent.ACTION_MAIN);
        }
        launchIntent.setClass(app(), LoadActivity.class);
        // Earlier starts are cleared so nextStarted() sees only this launch's chain.
        shadowOf(app()).clearNextStartedActivities();
        launch(LoadActivity.class, launchIntent);
        // Each screen is built from the intent the previous one sent, so extras such as a deep
        // link travel just as they do in the app.
        launch(com.syrorex.webapp.activity.Splash.class, nextStarted());
        WebActivity web = launch(WebActivity.class, nextStarted()).get();
        allowPermissions(web);
        return web;
    }

    /** The user taps Allow on the activity's pending permission request. */
    public static void allowPermissions(Activity activity) {
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        // Returns without doing anything when no request is pending or the activity started
        // something else. Either way, that pending start has now been consumed.
        if (prompt == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(prompt.intent.getAction())) return;
        String[] names = prompt.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf(app()).grantPermissions(names);
        // All-zero results mean every permission was granted, since PERMISSION_GRANTED is 0.
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
