package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's settings: server address, app id, device id and screen options; init loads the app
 * data (assets/app_data.json) into the session.
 */
public class AppConfig {
    // the backend's address; tests and the start command point it at a local replacement
    public static String server = "http://app-server.example";
    public static String appId = "YOUR_APP_ID";
    public static String tmpPassword = "@wd";
    // the app's own site; its home page
    public static String homeUrl = "http://www.webapp.example/";
    public static String uuid;
    public static String packageName;

    public static boolean hideBottomNav = false;
    public static boolean autoHideBottomNav = false;
    public static boolean showLoadingDialog = false;

    public static boolean firstRunPending = false;
    // a deep link's url=..., handed by LoadActivity through SplashThread to WebActivity
    public static String launchUrl;

    /**
     * Run at start. The device id persists across launches: it is generated and stored only when
     * none is saved. A missing or malformed app_data.json is only logged, and the session data is
     * left as it was.
     */
    public static void init(Context context) {
        packageName = context.getPackageName();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        uuid = prefs.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", uuid).apply();
        }
        try (InputStream in = context.getAssets().open("app_data.json")) {
            // The \A delimiter makes next() return the whole stream as a single token.
            AppSession.instance.data = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    /** An http(s) page of the app's own site (the home page's host): only these get the app's identity or open from a deep link. */
    public static boolean isOwnPage(String url) {
        // A null URL parses as empty, which has no scheme, so it never counts as an own page.
        Uri uri = Uri.parse(url == null ? "" : url);
        return ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
                && Uri.parse(homeUrl).getHost().equalsIgnoreCase(uri.getHost());
    }

    public static String getUrl(String path) {
        return server + path;
    }

    public static String apiUrl(String path) {
        // Adds a fixed API path segment, e.g. apiUrl("/login") gives server +
        // "/v2_2015_11_21/login".
        return server + "/v2_2015_11_21" + path;
    }
}
