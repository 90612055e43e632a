/*
 * Robolectric tests for the main web screen's chrome. They cover popup windows and the back key,
 * page alert, confirm and SSL dialogs, full-screen video, the progress bar and loading dialog, the
 * error page, sending URLs to other apps, and the application's foreground tracking. Before each
 * test a WebActivity is started with AppConfig.launchUrl cleared, its WebView's shadow is kept,
 * and the chrome client is cast to SwingChromeClient. Robolectric's WebView loads no pages, so
 * each test calls the engine's callbacks by hand and reads the effects back from the shadow and
 * the activity's views.
 */
package com.syrorex.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.syrorex.webapp.activity.Bookmarks;
import com.syrorex.webapp.activity.WebActivity;
import com.syrorex.webapp.application.MyApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import app.core.AppConfig;
import app.core.AppSession;
import app.webchrome.SwingChromeClient;

@RunWith(RobolectricTestRunner.class)
public class PageChromeTest {
    WebActivity web;
    ShadowWebView page;
    SwingChromeClient chrome;

    @Before
    public void start() {
        // AppConfig is static and outlives a test, so it is reset before the activity starts.
        AppConfig.launchUrl = null;
        web = AppRunner.startApp(null);
        page = shadowOf(web.mainWebView);
        chrome = (SwingChromeClient) page.getWebChromeClient();
        // Clears intents started during startup so the URL test sees only its own.
        shadowOf(AppRunner.app()).clearNextStartedActivities();
    }

    /** The page calls window.open: the engine asks the chrome client for a window. */
    WebView openPopup() {
        // As in WebView's onCreateWindow contract, the client puts the new WebView into this
        // transport carried by the message. The helper reads that view back from the transport.
        WebView.WebViewTransport transport = web.mainWebView.new WebViewTransport();
        Message message = new Handler(Looper.getMainLooper()).obtainMessage(0, transport);
        // True means the client accepted the window.
        assertTrue(chrome.onCreateWindow(web.mainWebView, false, true, message));
        return transport.getWebView();
    }

    @Test
    public void popupsStackOverThePageAndBackClosesThem() {
        WebView first = openPopup();
        assertSame(web.popupWebView, first);
        assertEquals(View.VISIBLE, web.windowProgressBar.getVisibility());
        assertEquals(View.VISIBLE, web.overlay.getVisibility());
        assertEquals(View.GONE, web.bottomNav.getVisibility());
        WebView second = openPopup();
        // A second popup replaces the first in the container instead of adding to it.
        assertEquals(1, web.webContainer.getChildCount());
        // a dialog window asked for from a popup is refused with a notice
        assertFalse(shadowOf(second).getWebChromeClient().onCreateWindow(second, true, true, null));
        assertEquals("Too many windows", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // back goes back inside the popup while it can
        shadowOf(second).pushEntryToHistory("http://popup.example/1");
        shadowOf(second).pushEntryToHistory("http://popup.example/2");
        web.onBackPressed();
        assertEquals(1, shadowOf(second).getGoBackInvocations());
        assertEquals(0, page.getGoBackInvocations());

        // With no history left, back closes the top popup and brings the first back into the
        // container.
        shadowOf(second).setCanGoBack(false);
        web.onBackPressed();
        assertSame(first, web.webContainer.getChildAt(0));
        // Closing the last popup puts the progress bar, overlay and bottom bar back as they were.
        web.onBackPressed();
        assertEquals(View.GONE, web.windowProgressBar.getVisibility());
        assertEquals(View.GONE, web.overlay.getVisibility());
        assertEquals(View.VISIBLE, web.bottomNav.getVisibility());
    }

    @Test
    public void closeButtonClosesAllPopups() {
        openPopup();
        openPopup();
        web.findViewById(R.id.window_close).performClick();
        assertTrue(web.popupStack.isEmpty());
        assertEquals(0, web.webContainer.getChildCount());
        assertEquals(View.GONE, web.windowProgressBar.getVisibility());
        assertEquals(View.VISIBLE, web.bottomNav.getVisibility());
    }

    /**
     * Presses a button on the newest dialog, then idles with a condition that is already true
     * before the caller asserts.
     */
    void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        AppRunner.idleUntil(() -> true);
    }

    @Test
    public void pageDialogsAnswerThePage() {
        // The receiver does nothing. Each result is read back with getResult after its dialog is
        // answered.
        JsResult[] results = new JsResult[3];
        for (int i = 0; i < 3; i++) results[i] = new JsResult(result -> { });
        // Positive on a confirm gives true and negative gives false. The alert's positive button
        // also gives true.
        chrome.onJsConfirm(web.mainWebView, null, "sure?", results[0]);
        click(DialogInterface.BUTTON_POSITIVE);
        chrome.onJsConfirm(web.mainWebView, null, "sure?", results[1]);
        click(DialogInterface.BUTTON_NEGATIVE);
        chrome.onJsAlert(web.mainWebView, null, "hi", results[2]);
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(results[0].getResult());
        assertFalse(results[1].getResult());
        assertTrue(results[2].getResult());

        boolean[] proceeded = new boolean[2];
        // Records whether proceed or cancel was called. The same handler serves both SSL errors,
        // so cancel's flag stays set and the second check looks only at proceed.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { proceeded[0] = true; }
            @Override public void cancel() { proceeded[1] = true; }
        };
        SslError error = new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://bad.example/");
        WebViewClient client = page.getWebViewClient();
        client.onReceivedSslError(web.mainWebView, handler, error);
        // Negative cancels the load and positive proceeds.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(proceeded[1] && !proceeded[0]);
        client.onReceivedSslError(web.mainWebView, handler, error);
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(proceeded[0]);
    }

    @Test
    public void fullScreenVideoGoesFullScreenAndBack() throws Exception {
        // Set by the custom-view callback when the client asks the video view to hide.
        boolean[] hidden = {false};
        FrameLayout video = new FrameLayout(web);
        SurfaceView surface = new SurfaceView(web);
        surface.setFocusableInTouchMode(true);
        video.addView(surface);
        surface.requestFocus();
        // Handing over the video loads a script into the page that calls the bridge's
        // notifyVideoEnd.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertTrue(page.getLastLoadedUrl().contains("_VideoEnabledWebView.notifyVideoEnd();"));
        int flags = web.getWindow().getAttributes().flags;
        // Full-screen and keep-screen-on are both set while the video shows.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0 && (flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(video.isAttachedToWindow());
        // the video ends: the injected script calls the page's bridge, off the UI thread
        Object bridge = page.getJavascriptInterface("_VideoEnabledWebView");
        Method end = bridge.getClass().getMethod("notifyVideoEnd");
        assertTrue(end.isAnnotationPresent(JavascriptInterface.class));
        // The bridge is called from another thread, as the engine would call it. The test then
        // waits for the hide callback to run on the main thread.
        Thread engine = new Thread(() -> {
            try { end.invoke(bridge); } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
        });
        engine.start();
        engine.join();
        AppRunner.idleUntil(() -> hidden[0]);
        flags = web.getWindow().getAttributes().flags;
        // Both window flags are cleared and the video view is detached again.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0 && (flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);
        assertTrue(hidden[0]);
        assertFalse(video.isAttachedToWindow());
    }

    @Test
    public void progressShowsWhileLoadingAndPullReloads() throws Exception {
        // Below 100 the bar shows with the given progress. At 100 it hides.
        chrome.onProgressChanged(web.mainWebView, 40);
        assertEquals(View.VISIBLE, web.progressBar.getVisibility());
        assertEquals(40, web.progressBar.getProgress());
        chrome.onProgressChanged(web.mainWebView, 100);
        assertEquals(View.GONE, web.progressBar.getVisibility());

        // SwipeRefreshLayout has no getter for its listener, so the private field is read by
        // reflection to fire a pull-to-refresh.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(web.swipeRefresh)).onRefresh();
        assertEquals(1, page.getReloadInvocations());

        // configured to show a loading dialog instead of the bar
        AppConfig.showLoadingDialog = true;
        try {
            WebActivity dialogScreen = AppRunner.launch(WebActivity.class, new Intent(web, WebActivity.class)).get();
            WebChromeClient client = shadowOf(dialogScreen.mainWebView).getWebChromeClient();
            client.onProgressChanged(dialogScreen.mainWebView, 40);
            assertTrue(dialogScreen.loadingDialog.isShowing());
            assertEquals(View.GONE, dialogScreen.progressBar.getVisibility());
            client.onProgressChanged(dialogScreen.mainWebView, 100);
            assertFalse(dialogScreen.loadingDialog.isShowing());
        } finally {
            AppConfig.showLoadingDialog = false;
        }
    }

    /** The page answers the script the activity asked it to evaluate. */
    void pageAnswers(String value) {
        // Passes value to the callback of the last evaluateJavascript call, as the page would.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(value);
    }

    @Test
    public void backClosesMenuThenGoesBackThenExits() {
        // With the menu open, back only closes the menu.
        web.showMenu();
        web.onBackPressed();
        assertEquals(View.GONE, web.menuLayout.getVisibility());

        page.pushEntryToHistory("http://www.webapp.example/a");
        page.pushEntryToHistory("http://www.webapp.example/b");
        // With history, back first asks the page whether it defines a backEvent handler.
        web.onBackPressed();
        assertTrue(page.getLastEvaluatedJavascript().contains("['backEvent'] == 'function'"));
        // If the page answers "true", its handler is called and the WebView does not go back.
        pageAnswers("true");
        assertEquals("swingWebViewPlugin.eventStore['backEvent']();", page.getLastEvaluatedJavascript());
        web.onBackPressed();
        // If the page answers "false", the WebView goes back one step.
        pageAnswers("false");
        assertEquals(1, page.getGoBackInvocations());

        // With no history the same is done with backExitEvent. The handler keeps the screen open,
        // and without it the activity finishes.
        page.setCanGoBack(false);
        web.onBackPressed();
        assertTrue(page.getLastEvaluatedJavascript().contains("['backExitEvent'] == 'function'"));
        pageAnswers("true");
        assertEquals("swingWebViewPlugin.eventStore['backExitEvent']();", page.getLastEvaluatedJavascript());
        assertFalse(web.isFinishing());
        web.onBackPressed();
        pageAnswers("false");
        assertTrue(web.isFinishing());
    }

    @Test
    public void failedPageShowsErrorPageWhoseButtonsReloadGoHomeOrExit() {
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // a popup's failure leaves the main screen as it is
        WebView popup = openPopup();
        shadowOf(popup).getWebViewClient().onReceivedError(popup, request("http://popup.example/"), error);
        assertEquals(View.GONE, web.errorLayout.getVisibility());

        String broken = "http://www.webapp.example/broken";
        // A main-frame failure shows the error page with the engine's description. It loads
        // about:blank and closes any popups.
        page.getWebViewClient().onReceivedError(web.mainWebView, request(broken), error);
        assertEquals(View.VISIBLE, web.errorLayout.getVisibility());
        assertEquals("net::ERR_NAME_NOT_RESOLVED", web.errorInfoText.getText().toString());
        assertEquals("about:blank", page.getLastLoadedUrl());
        assertTrue(web.popupStack.isEmpty());
        // Reload loads the failed URL again and hides the error page.
        web.reloadButton.performClick();
        assertEquals(broken, page.getLastLoadedUrl());
        assertEquals(View.GONE, web.errorLayout.getVisibility());

        page.getWebViewClient().onReceivedError(web.mainWebView, request(broken), error);
        // Home loads the site root, and exit finishes the activity.
        web.findViewById(R.id.errorlayouHomeButton).performClick();
        assertEquals("http://www.webapp.example/", page.getLastLoadedUrl());
        assertEquals(View.GONE, web.errorLayout.getVisibility());
        web.findViewById(R.id.errorlayoutExitButton).performClick();
        assertTrue(web.isFinishing());
    }

    /**
     * Builds a main-frame GET with a user gesture and no headers, so only the URL differs between
     * calls.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void urlsGoToTheAppsForThem() {
        WebViewClient client = page.getWebViewClient();
        // mailto opens a chooser wrapping a SEND intent with the address in EXTRA_EMAIL.
        assertTrue(client.shouldOverrideUrlLoading(web.mainWebView, "mailto:info@webapp.example"));
        Intent mail = AppRunner.lastStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("info@webapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(client.shouldOverrideUrlLoading(web.mainWebView, "https://www.youtube.com/watch?v=1"));
        assertEquals("https://www.youtube.com/watch?v=1", AppRunner.lastStarted().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web.mainWebView, "https://play.google.com/store/apps/details?id=a.b"));
        assertEquals("market://details?id=a.b", AppRunner.lastStarted().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web.mainWebView, "tel:0123"));
        assertEquals("tel:0123", AppRunner.lastStarted().getDataString());
        // The site's own pages stay in the WebView and start nothing.
        assertFalse(client.shouldOverrideUrlLoading(web.mainWebView, "http://www.webapp.example/page"));
        assertEquals(null, AppRunner.lastStarted());

        // intent:// opens its app when one is installed, else its browser_fallback_url
        String scan = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;"
                + "S.browser_fallback_url=https%3A%2F%2Fscanner.example%2F;end";
        Intent app = new Intent(Intent.ACTION_VIEW, Uri.parse("zxing://scan/")).setPackage("com.example.scanner").addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.scanner";
        info.activityInfo.name = "Scanner";
        shadowOf(web.getPackageManager()).addResolveInfoForIntent(app, info);
        assertTrue(client.shouldOverrideUrlLoading(web.mainWebView, request(scan)));
        assertEquals("com.example.scanner", AppRunner.lastStarted().getPackage());
        shadowOf(web.getPackageManager()).removeResolveInfosForIntent(app, "com.example.scanner");
        // With checkActivities on, Robolectric throws when no activity matches. Without the
        // scanner, the fallback then loads in the page.
        shadowOf(AppRunner.app()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web.mainWebView, request(scan)));
        assertEquals("https://scanner.example/", page.getLastLoadedUrl());
        // with no store app a store link opens in the page
        assertFalse(client.shouldOverrideUrlLoading(web.mainWebView, "https://play.google.com/store/apps/details?id=a.b"));
        shadowOf(AppRunner.app()).checkActivities(false);

        // a link's #target decides where it opens
        web.mainWebView.loadUrl("http://www.webapp.example/x#target=_system");
        assertEquals("http://www.webapp.example/x#target=_system", AppRunner.lastStarted().getDataString());
        web.mainWebView.loadUrl("http://www.webapp.example/y#target=_blank");
        assertEquals("window.open(" + JSONObject.quote("http://www.webapp.example/y#target=_blank") + ")", page.getLastEvaluatedJavascript());
    }

    @Test
    public void applicationTracksForegroundAndKeepsDeviceId() {
        MyApplication app = (MyApplication) AppRunner.app();
        assertTrue(app.inForeground);
        // Launching and then stopping another activity lowers the active count by one. The app
        // stays in the foreground while others remain.
        ActivityController<Bookmarks> other = AppRunner.launch(Bookmarks.class, new Intent(app, Bookmarks.class));
        int open = app.activeActivityCount;
        other.pause().stop();
        assertEquals(open - 1, app.activeActivityCount);
        assertTrue(app.inForeground);
        // Sends a stop for each remaining active activity, so the count reaches zero and the app
        // leaves the foreground.
        for (int i = app.activeActivityCount; i > 0; i--) app.onActivityStopped(web);
        assertFalse(app.inForeground);

        String uuid = AppConfig.uuid;
        // Running init again keeps the stored device id and loads session data that has a
        // list_menu entry.
        AppConfig.init(app);
        assertEquals(uuid, AppConfig.uuid);
        assertTrue(AppSession.instance.data.has("list_menu"));
    }
}
