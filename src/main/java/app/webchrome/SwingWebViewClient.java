/*
 * Drives a WebView's page lifecycle and navigation for an activity. On page start and finish it
 * injects a script read from assets, appending the app's identifiers only when AppConfig.isOwnPage
 * accepts the URL, and reports each stage to the optional callback; on finish it also persists
 * cookies. The two shouldOverrideUrlLoading overloads decide navigation, sending intent:, mailto:
 * and other non-http schemes to the system or to UrlHandler, and some http links to outside apps.
 * SSL errors are left to the user through a dialog. The activity must be set, since asset reads,
 * dialogs and launches all use it.
 */
package app.webchrome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syrorex.lib.ui.control.webview.SwingWebView;
import com.syrorex.webview.R;

import app.core.AppConfig;
import links.UrlHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.HashMap;

public class SwingWebViewClient extends WebViewClient {
    public static final int DEFAULT_STATE = 0;
    public String TAG = "WEB_CLIENT";
    public Activity activity;


    /**
     * Reads the whole asset into a string with the default charset, sizing the buffer from
     * available() and filling it with a single read; on IOException it returns the empty string,
     * so the injected script then holds only any appended assignments.
     */
    public String readAsset(String file) {
        String txt = "";
        try {
            InputStream is = activity.getAssets().open(file);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            txt = new String(buffer);
        } catch (IOException e) {

        }
        return txt;
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        super.onFormResubmission(view, dontResend, resend);
    }

    /**
     * Every subresource load, not only the page itself, is reported as an onLoadResource change,
     * so the callback can see many events per page.
     */
    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
        if (callback != null) {
            callback.webViewChange(view, url, "onLoadResource");
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // On a SwingWebView's first finished load the firstLoad flag is cleared and the view
        // shown; on later loads it is shown only if INVISIBLE, so a GONE view stays GONE.
        if (view instanceof SwingWebView) {
            SwingWebView sw = (SwingWebView) view;
            if (sw.firstLoad) {
                sw.setFirstLoadForBlank(false);
                view.setVisibility(View.VISIBLE);
            } else {
                if (view.getVisibility() == View.INVISIBLE) {
                    view.setVisibility(View.VISIBLE);
                }
            }
        }
        // For an own page with appId demo, the end script gets swingDeviceScript.appId='demo';
        // appended, followed by the TMP_PW assignment; other pages get the asset text alone.
        String script = readAsset("embed_code_end.js");
        // the app's identity goes only to its own site's pages
        if (AppConfig.isOwnPage(url))
            script += " swingDeviceScript.appId='" + AppConfig.appId
                + "';swingDeviceScript.TMP_PW='" + AppConfig.tmpPassword + "';";
        view.evaluateJavascript(script, StringValueCallback.INSTANCE);

        super.onPageFinished(view, url);
        CookieManager.getInstance().getCookie(url);
        if (callback != null) {
            callback.webViewChange(view, url, "onPageFinished");
        }
        // Persists cookies to storage, using the sync manager below Lollipop and
        // CookieManager.flush from Lollipop on; any exception is swallowed so finishing the page
        // is never interrupted.
        try {
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.getInstance().sync();
            } else {
                CookieManager.getInstance().flush();
            }
        } catch (Exception exception) {
        }

    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap bitmap) {
        // The start script is evaluated before the callback hears of the page start, under the
        // same own-page rule for appending identifiers.
        String script = readAsset("embed_code_start.js");
        if (AppConfig.isOwnPage(url))
            script += " swingDeviceStart.appId='" + AppConfig.appId
                + "';swingDeviceStart.TMP_PW='" + AppConfig.tmpPassword + "';";
        view.evaluateJavascript(script, StringValueCallback.INSTANCE);

        super.onPageStarted(view, url, bitmap);
        if (callback != null) {
            callback.webViewChange(view, url, "onPageStarted");
        }

    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        super.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {

        super.onReceivedLoginRequest(view, realm, account, args);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

        // The dialog uses the activity as its context; the load waits on the user, with the
        // positive button calling proceed and the negative one calling cancel.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        error.getPrimaryError();

        builder.setTitle("SSL Certificate Error");
        builder.setMessage(view.getContext().getString(R.string.ssl_cert));
        builder.setPositiveButton(view.getContext().getString(R.string.conti), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                handler.proceed();
            }
        });

        builder.setNegativeButton(view.getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                handler.cancel();
            }
        });

        builder.create().show();
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return super.shouldInterceptRequest(view, url);
    }

    /**
     * Optional listener; every use below checks it for null, so events simply go unreported when
     * it is unset.
     */
    public WebViewCallback callback;

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Reports the error as a map with keys url and description under the event name
        // onReceivedError; the returned result is ignored.
        if (callback != null) {
            HashMap params = new HashMap();
            params.put("url", failingUrl);
            params.put("description", description);
            callback.webViewEvent(view, params, "onReceivedError");
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The callback is notified first but cannot change the outcome, since its result is
        // discarded.
        if (callback != null) {
            HashMap params = new HashMap();
            params.put("request", request);
            callback.webViewEvent(view, params, "shouldOverrideUrlLoading-request");
        }
        // Only intent: URLs are handled here, and only from Lollipop on; everything else reaches
        // the default result at the end.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Context context = view.getContext();
            PackageManager pm = context.getPackageManager();
            if (request.getUrl().getScheme().equals("intent")) {
                Intent intentToSend = null;
                try {
                    // Parsing with URI_INTENT_SCHEME turns the URL into an Intent; adding
                    // BROWSABLE and clearing component and selector means resolution cannot be
                    // steered to a component named in the URL.
                    intentToSend = Intent.parseUri(request.getUrl().toString(), Intent.URI_INTENT_SCHEME);
                    intentToSend.addCategory(Intent.CATEGORY_BROWSABLE);
                    intentToSend.setComponent(null);
                    intentToSend.setSelector(null);
                    ComponentName info = intentToSend.resolveActivity(pm);

                    // A resolved activity is launched and true stops the WebView from loading the
                    // URL.
                    if (info != null) {
                        view.getContext().startActivity(intentToSend);
                        Log.d(TAG, "ACTIVITY: " + intentToSend.getPackage());

                        return true;
                    } else {
                        try {
                            // Since && binds tighter than ||, the launch is tried when either the
                            // scheme or the package is non-empty; with neither, false lets the
                            // WebView load the URL itself.
                            if (intentToSend.getScheme() != null && !"".equals(intentToSend.getScheme()) || intentToSend.getPackage() != null && !"".equals(intentToSend.getPackage())) {
                                view.getContext().startActivity(intentToSend);
                            } else {
                                return false;
                            }
                        } catch (ActivityNotFoundException exception) {

                            String fallbackUrl = intentToSend.getStringExtra("browser_fallback_url");

                            if (fallbackUrl != null) {
                                view.loadUrl(fallbackUrl);
                                Log.d(TAG, "FALLBACK: " + fallbackUrl);
                            } else {
                                String url = request.getUrl().toString();
                                String packageName = null;
                                String[] parts = url.split(";");

                                for (String part : parts) {
                                    if (part.indexOf("package=") >= 0) {
                                        packageName = part.replace("package=", "");
                                    }
                                }
                                if (packageName != null) {
                                    String market = "market://details?id=" + packageName;
                                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(market)));
                                }
                            }
                            // True is returned after any fallback, even when no package was found
                            // and nothing was opened.
                            return true;
                        } catch (Exception e) {
                            // Any other exception, including one from the market launch, is
                            // printed and control falls through to the default result.
                            System.out.println(e);
                        }
                    }
                } catch (URISyntaxException e) {
                    // An unparsable intent URL also ends at the default result.
                    e.printStackTrace();
                }
            }
        }
        return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (callback != null) {
            HashMap params = new HashMap();
            params.put("url", url);
            callback.webViewEvent(view, params, "shouldOverrideUrlLoading");
        }

        // URLs with this prefix are never loaded: the callback gets them as a change event, and
        // true is returned whether or not a callback exists.
        if (url.startsWith("swing2adconfig")) {
            if (callback != null)
                callback.webViewChange(view, url, "shouldOverrideUrlLoading");
            return true;
        }

        // Any URL not starting with http, which also covers https, takes this branch.
        if (!url.startsWith("http") && !url.startsWith("https")) {
            // For form links, a parsed scheme of http or https loads the fallback URL in the view;
            // otherwise a resolved activity is started, or the fallback is opened with
            // ACTION_VIEW. Any exception ends at return false, letting the WebView load the URL.
            if (url.startsWith("intent://forms.gle")) {

                try {
                    Context context = activity;

                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    if (intent != null) {
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        PackageManager packageManager = context.getPackageManager();
                        // MATCH_DEFAULT_ONLY limits resolution to activities accepting
                        // CATEGORY_DEFAULT, the ones startActivity can pick.
                        ResolveInfo info = packageManager.resolveActivity(intent,
                                PackageManager.MATCH_DEFAULT_ONLY);
                        if ("https".equals(intent.getScheme()) || "http".equals(intent.getScheme())) {
                            view.loadUrl(intent.getStringExtra("browser_fallback_url"));
                            return true;
                        } else {
                            if (info != null) {

                                context.startActivity(intent);
                            } else {
                                String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                                intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(fallbackUrl));
                                context.startActivity(intent);

                            }
                            return true;
                        }
                    }
                } catch (Exception e) {
                }
                return false;
            }
            if (url.startsWith("mailto:")) {
                // Only the recipient from MailTo.getTo is passed on in EXTRA_EMAIL; fields such as
                // subject or body are not copied into the send intent.
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("plain/text");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{MailTo.parse(url).getTo()});
                activity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                return true;
            }
            // Every remaining non-http scheme goes to UrlHandler, whose return value becomes the
            // result.
            UrlHandler urlHandler = new UrlHandler(activity);
            return urlHandler.handle(view, url);
        } else {

            // Links containing this host are opened by an outside app through ACTION_VIEW and
            // never loaded in the view.
            if (url.indexOf("www.youtube.com") >= 0) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }

            if (url.indexOf("play.google.com/store/apps/details") >= 0) {
                String market = url.replaceAll("https:", "market:").replaceAll("http:", "market:").replaceAll("play.google.com/store/apps/details", "details");
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                intent.setData(Uri.parse(market));
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // no store app: the page opens here
                    return false;
                }
                return true;
            }

        }

        // Other http and https URLs return false so the WebView loads them itself.
        return false;
    }

    public SwingWebViewClient(Activity activity) {
        this.activity = activity;
    }
}
