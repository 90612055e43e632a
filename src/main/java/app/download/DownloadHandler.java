/*
 * Receives WebView download requests. Blob URLs are fetched through injected JavaScript; any other
 * URL needs the user to confirm the download. For those it picks a file name from the
 * Content-Disposition header, or else from the URL and MIME type, URL-decodes the name when
 * needed, and shows a dialog. The dialog's buttons pass the URL, name and user agent to
 * ConfirmDownloadListener or CancelDownloadListener. The activity and WebView given here are
 * shared with those listeners, which use the activity for toasts and resources.
 */
package app.download;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.syrorex.webview.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadHandler implements DownloadListener {
    public Activity activity;
    public WebView webView;

    public DownloadHandler(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public void onDownloadStart(String url,
                                String userAgent,
                                String contentDisposition,
                                String mimetype,
                                long contentLength) {

        // blob: URLs exist only inside the page, so the page itself reads the blob with
        // XMLHttpRequest, turns it into a base64 data URL with FileReader and passes it to
        // Android.getBase64FromBlobData, which must be available to the page under that name.
        if (url.startsWith("blob:")) {
            String js = "console.log('It is not a Blob URL');";
            if (url.startsWith("blob")) {
                js = "console.log('blob download');" +
                        " var xhr = new XMLHttpRequest();"
                        + "xhr.open('GET', '" + url +
                        "', true);"
                        + "xhr.setRequestHeader('Content-type','image/jpg');"
                        + "xhr.responseType = 'blob';"
                        + "xhr.onload = function(e) {"
                        + "    if (this.status == 200) {"
                        + "        var blobPdf = this.response;"
                        + "        var reader = new FileReader();"
                        + "        reader.readAsDataURL(blobPdf);"
                        + "        reader.onloadend = function() {"
                        + "            base64data = reader.result;"
                        + "            Android.getBase64FromBlobData(base64data);"
                        + "        }"
                        + "    }"
                        + "};"
                        + "xhr.send();";
            }

            Toast.makeText(activity.getApplicationContext(), "Downloading blob file to Downloads folder", Toast.LENGTH_SHORT).show();
            // The script's return value is not used; the data arrives through the Android callback
            // instead.
            webView.evaluateJavascript(js, new ValueCallback() {
                @Override
                public void onReceiveValue(Object value) {
                }
            });
        } else {

            Log.d("Download", "***** onDownloadStart()");
            Log.d("Download", "***** onDownloadStart() - url : " + url);
            Log.d("Download", "***** onDownloadStart() - userAgent : " + userAgent);
            Log.d("Download", "***** onDownloadStart() - contentDisposition : " + contentDisposition);
            Log.d("Download", "***** onDownloadStart() - mimeType : " + mimetype);
            String filename = null;

            // The name is the second capture group of the shared Content-Disposition pattern; if
            // matching throws IllegalStateException, the name stays null and is derived from the
            // URL instead.
            if (filename == null && contentDisposition != null) {
                Pattern p = ContentDispositionPatterns.filename;
                try {
                    Matcher m = p.matcher(contentDisposition);
                    if (m.find()) {
                        filename = m.group(2);
                    }
                } catch (IllegalStateException ex) {
                }
                // Keep only the last path segment of the suggested name
                if (filename != null) {
                    // Example: a suggested name of "dir/sub/report.pdf" gives index 8 and becomes
                    // "report.pdf"; a name with no slash gives index 0 and is kept as is.
                    int index = filename.lastIndexOf('/') + 1;
                    if (index > 0) {
                        filename = filename.substring(index);
                    }
                }
            }


            if (filename == null) {
                filename = findFilename(url, mimetype);
            }


            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("File Download");
            boolean isEncoded;
            try {
                // A name counts as encoded when decoding changes it, so "my%20file.pdf" becomes
                // "my file.pdf"; a '+' also decodes to a space, so such names count as encoded
                // too. Malformed escapes such as a lone '%' throw IllegalArgumentException, and
                // the name is kept as it is.
                isEncoded = !URLDecoder.decode(filename, "UTF-8").equals(filename);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("UTF-8 encoding is not supported", e);
            } catch (IllegalArgumentException e) {
                isEncoded = false;
            }
            if (isEncoded) {
                try {
                    filename = URLDecoder.decode(filename, "UTF-8");
                } catch (UnsupportedEncodingException e) {

                    e.printStackTrace();
                }
                // Keep only the last path segment of the decoded name
                int index = filename.lastIndexOf('/') + 1;
                if (index > 0) {
                    filename = filename.substring(index);
                }
            }
            builder.setMessage(activity.getResources().getString(R.string.download_confirm_msg) + " (" + filename + ")?");
            // isEncoded is what the confirm listener receives as its attachment flag.
            builder.setPositiveButton(activity.getResources().getString(R.string.yes), new ConfirmDownloadListener(this, url, isEncoded, filename, userAgent));
            builder.setNegativeButton(activity.getResources().getString(R.string.no), new CancelDownloadListener(this, filename));
            builder.show();
        }
    }

    /**
     * Derives a name from the URL path and makes its extension agree with the MIME type when
     * MimeTypeMap knows both.
     */
    private String findFilename(String url, String mimetype) {
        String filename = null;
        if (filename == null && url != null) {
            String decodedUrl = Uri.decode(url);
            if (decodedUrl != null) {
                int queryIndex = decodedUrl.indexOf('?');
                if (queryIndex > 0) {
                    decodedUrl = decodedUrl.substring(0, queryIndex);
                }
                if (!decodedUrl.endsWith("/")) {
                    int index = decodedUrl.lastIndexOf('/') + 1;
                    if (index > 0) {
                        filename = decodedUrl.substring(index);
                    }
                }
            }
        }
        if (filename == null) {
            filename = "downloadfile";
        }

        // Only the first dot splits base from extension, so "data.tar.gz" has base "data" and
        // extension ".tar.gz".
        int dotIndex = filename.indexOf('.');
        String extension = null;
        if (dotIndex < 0) {
            if (mimetype != null) {
                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                extension = mimeTypeMap.getExtensionFromMimeType(mimetype);
                if (extension != null) {
                    extension = "." + extension;
                }
            }
            // When MimeTypeMap has no extension, text/html gives ".html", other text/ types give
            // ".txt", and anything else, including a null MIME type, gives ".bin".
            if (extension == null) {
                if (mimetype != null && mimetype.toLowerCase(Locale.ROOT).startsWith("text/")) {
                    if (mimetype.equalsIgnoreCase("text/html")) {
                        extension = ".html";
                    } else {
                        extension = ".txt";
                    }
                } else {
                    extension = ".bin";
                }
            }
        } else {
            if (mimetype != null) {
                int lastDotIndex = filename.lastIndexOf('.');
                String typeFromExt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(filename.substring(lastDotIndex + 1));
                // The type is looked up from the part after the last dot. Only when that type is
                // known and differs from the reported MIME type is the MIME type's own extension
                // used, so "photo.png" served as image/jpeg takes MimeTypeMap's extension for
                // image/jpeg.
                if (typeFromExt != null && !typeFromExt.equalsIgnoreCase(mimetype)) {
                    extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimetype);
                    if (extension != null) {
                        extension = "." + extension;
                    }
                }
            }
            if (extension == null) {
                extension = filename.substring(dotIndex);
            }
            filename = filename.substring(0, dotIndex);
        }
        filename += extension;
        return filename;
    }

}
