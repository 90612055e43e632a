/*
 * save downloads on its own thread with the web view's cookies for the URL, streams the body into
 * the output from open, and reports success or failure in a toast on the UI thread. open uses
 * MediaStore from Android 10 on and a plain file in the public Pictures folder before that.
 */
package media;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.syrorex.webapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Saves a page's image into the Pictures folder in the background, then tells the user. */
public class ImageSaver {
    public final Activity activity;

    public ImageSaver(Activity activity) {
        this.activity = activity;
    }

    public void save(final String url, final String fileName) {
        new Thread(() -> {
            boolean saved = false;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Cookies the WebView holds for this URL; when there are none the request goes
                // without a Cookie header.
                String cookie = CookieManager.getInstance().getCookie(url);
                if (cookie != null) {
                    connection.setRequestProperty("Cookie", cookie);
                }
                try (InputStream in = connection.getInputStream(); OutputStream out = open(fileName)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                saved = true;
            } catch (IOException | RuntimeException e) {
                Log.e("ImageSaver", "saving " + url, e);
            }
            final int message = saved ? R.string.image_saved : R.string.image_save_failed;
            // Toasts need the UI thread, so the result is posted back to it.
            activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
        }).start();
    }

    private OutputStream open(String fileName) throws IOException {
        // A MediaStore row in Pictures under the given name, typed image/jpeg, supplies the output
        // stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            return activity.getContentResolver().openOutputStream(uri);
        }
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        return new FileOutputStream(new File(dir, fileName));
    }
}
