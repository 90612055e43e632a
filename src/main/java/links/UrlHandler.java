package links;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.List;

/**
 * Hands a URL of another app's scheme (tel:, sms:, market:, ...) to that app; the web view's own
 * schemes are left to it.
 */
public class UrlHandler {
    public static final List<String> WEB_SCHEMES = Arrays.asList("http", "https", "about", "javascript", "file", "data", "blob");

    public final Activity activity;

    public UrlHandler(Activity activity) {
        this.activity = activity;
    }

    /** Returns true when the URL was handed to another app and the web view must not load it. */
    public boolean handle(WebView view, String url) {
        String scheme = Uri.parse(url).getScheme();
        // A URL with no scheme, or with a web scheme, is left to the web view. The check ignores
        // case, so HTTPS also matches.
        if (scheme == null || WEB_SCHEMES.contains(scheme.toLowerCase())) {
            return false;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Log.w("UrlHandler", "no app for " + url);
        }
        // Returns true even when no app took the URL, so the web view never tries to load a scheme
        // it cannot show.
        return true;
    }
}
