/*
 * Robolectric tests that launch the app through AppRunner from LoadActivity to WebActivity, then
 * call the page's bridge objects as page scripts would and check the screen, started activities,
 * preferences, web view loads and logs. Static settings in AppConfig and WebActivity are reset
 * around each test because they outlive it.
 */
package com.syrorex.webapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.syrorex.webapp.activity.WebActivity;
import com.syrorex.webapp.javascript.AnalyticsWebInterface;
import com.syrorex.webapp.javascript.SwingJavaScriptModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import app.core.AppConfig;
import appserver.AppServer;

/** Dynamic links, JavaScript bridges, ads: the page's calls as a WebView would make them. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * Same host as AppConfig.homeUrl, so its pages count as the app's own.
     */
    static final String SITE = "http://www.webapp.example/";
    WebActivity web;
    ShadowWebView page;
    SwingJavaScriptModule js;

    /**
     * Clears the deep-link URL and the restart flag so nothing from an earlier test carries into
     * this launch.
     */
    @Before
    public void start() {
        AppConfig.launchUrl = null;
        WebActivity.restartPending = false;
    }

    /**
     * One test sets hideBottomNav; restoring it keeps later tests on the default layout.
     */
    @After
    public void reset() {
        AppConfig.hideBottomNav = false;
    }

    /**
     * The bridge object is the one registered under the name page scripts use.
     */
    void startApp(Intent launch) {
        web = AppRunner.startApp(launch);
        page = shadowOf(web.mainWebView);
        js = (SwingJavaScriptModule) page.getJavascriptInterface("SwingJavascriptInterface");
    }

    /** The activity the app started last: its class, else its action and text. */
    String started() {
        Intent intent = shadowOf(AppRunner.app()).getNextStartedActivity();
        if (intent.getComponent() != null) return intent.getComponent().getShortClassName();
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        return intent.getAction() + " " + (inner == null ? "" : inner.getStringExtra(Intent.EXTRA_TEXT));
    }

    static String logs(String tag) {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) text.append(item.msg).append("; ");
        return text.toString();
    }

    @Test
    public void dynamicLinkOpensItsLink() {
        // A dynamic link whose link parameter is on the app's host opens that page.
        startApp(new Intent(Intent.ACTION_VIEW, Uri.parse("https://webapp.page.link/?link=" + Uri.encode(SITE + "dl") + "&apn=com.syrorex.webapp")));
        assertEquals(SITE + "dl", page.getLastLoadedUrl());
        // A link to another host is not opened; the home page loads instead.
        startApp(new Intent(Intent.ACTION_VIEW, Uri.parse("https://webapp.page.link/?link=" + Uri.encode("https://other.example/") + "&apn=com.syrorex.webapp")));
        assertEquals(SITE, page.getLastLoadedUrl());
    }

    @Test
    public void pageCallsRunTheScreensActions() {
        // Backend calls such as joinUser go to a local server for this test, and it is stopped in
        // finally.
        AppServer server = AppServer.start(0, null);
        AppConfig.server = server.baseUrl();
        try {
            startApp(null);
            js.showMenu();
            assertEquals(View.VISIBLE, web.menuLayout.getVisibility());
            // goHome loads the address set here and closes the open menu.
            js.setMainUrl(SITE + "main");
            js.goHome();
            assertEquals(SITE + "main", page.getLastLoadedUrl());
            assertEquals(View.GONE, web.menuLayout.getVisibility());
            js.HandleIntent(SITE + "a");
            assertEquals(SITE + "a", page.getLastLoadedUrl());
            // History entries are pushed on the shadow so goBack and goForward have pages to move
            // between.
            page.pushEntryToHistory(SITE + "a");
            page.pushEntryToHistory(SITE + "b");
            js.goBack();
            assertEquals(SITE + "a", web.mainWebView.getOriginalUrl());
            js.goForward();
            assertEquals(SITE + "b", web.mainWebView.getOriginalUrl());
            js.doBookmark();
            // The bookmark is stored as a JSON array of the current page address in the app's
            // named preferences.
            assertEquals("[\"" + SITE + "b\"]", web.getSharedPreferences("PREFERENCES_NAME", Context.MODE_PRIVATE).getString("links", null));

            js.goToBookmarkList();
            assertEquals(".activity.Bookmarks", started());
            js.goToNotificationList();
            assertEquals(".activity.NotificationList", started());
            js.goToSetting();
            assertEquals(".activity.Settings2", started());
            js.doShareWithUrl(SITE + "s");
            assertEquals(Intent.ACTION_CHOOSER + " " + SITE + "s", started());
            // Without an argument the share text is the main address set earlier, not the current
            // page.
            js.doShare();
            assertEquals(Intent.ACTION_CHOOSER + " " + SITE + "main", started());

            AppConfig.hideBottomNav = true;
            js.updateAppForUi();
            assertEquals(View.GONE, web.bottomNav.getVisibility());
            js.downloadUpdate("app.apk", SITE + "app.apk");
            DownloadManager downloads = (DownloadManager) web.getSystemService(Context.DOWNLOAD_SERVICE);
            assertEquals(1, shadowOf(downloads).getRequestCount());
            js.joinUser("lee", "Lee");
            // The user id is stored once the server has answered, so the looper is idled until it
            // appears.
            AppRunner.idleUntil(() -> "lee".equals(PreferenceManager.getDefaultSharedPreferences(web).getString("user_id", null)));
            js.restartActivityWithNewIntent();
            assertTrue(web.isFinishing());
            assertEquals(".activity.WebActivity", started());
        } finally {
            server.stop();
        }
    }

    @Test
    public void logicWebViewBroadcastPageScriptsAndAnalytics() {
        startApp(null);
        ShadowWebView logic = shadowOf(web.engineWebView);
        // The logic web view's HTML ends by assigning AppConfig.appId and AppConfig.tmpPassword
        // and calling onLoad.
        assertTrue(logic.getLastLoadData().data.startsWith("<!DOCTYPE html>"));
        assertTrue(logic.getLastLoadData().data.endsWith("var swingDeviceStart = window.swingDeviceStart || {};\n"
                + " swingDeviceStart.appId='YOUR_APP_ID';swingDeviceStart.TMP_PW='@wd';onLoad();</script>"));
        // Logic-module code is evaluated in the logic web view, not the page.
        js.runCodeForLogicModule("x = 1");
        assertEquals("x = 1", logic.getLastEvaluatedJavascript());
        // A broadcast with action javascript_run runs its data in the main page; idling once
        // delivers it.
        web.sendBroadcast(new Intent("com.syrorex.MAIN_ACTIVITY_ACTION").setPackage(web.getPackageName())
                .putExtra("action", "javascript_run").putExtra("data", "y = 2"));
        AppRunner.idleUntil(() -> true);
        assertEquals("y = 2", page.getLastEvaluatedJavascript());

        // the engine calls these as a page loads
        WebViewClient client = page.getWebViewClient();
        // On the app's own host, the scripts run at page start and page finish both end by
        // assigning AppConfig.appId and tmpPassword.
        client.onPageStarted(web.mainWebView, SITE, null);
        assertTrue(page.getLastEvaluatedJavascript().endsWith("var swingDeviceStart = window.swingDeviceStart || {};\n"
                + " swingDeviceStart.appId='YOUR_APP_ID';swingDeviceStart.TMP_PW='@wd';"));
        client.onPageFinished(web.mainWebView, SITE);
        assertTrue(page.getLastEvaluatedJavascript().contains("var swingDeviceScript = "));
        assertTrue(page.getLastEvaluatedJavascript().endsWith("};\n swingDeviceScript.appId='YOUR_APP_ID';swingDeviceScript.TMP_PW='@wd';"));
        // another site's pages get the scripts, not the app's identity
        client.onPageStarted(web.mainWebView, "https://other.example/", null);
        assertTrue(page.getLastEvaluatedJavascript().endsWith("var swingDeviceStart = window.swingDeviceStart || {};\n"));
        client.onPageFinished(web.mainWebView, "https://other.example/");
        assertTrue(page.getLastEvaluatedJavascript().endsWith("};\n"));

        AnalyticsWebInterface analytics = (AnalyticsWebInterface) page.getJavascriptInterface("AnalyticsWebInterface");
        // count 2 is logged as an int and price 1.5 as a double, as bundleFromJson converts them.
        analytics.logEvent("buy", "{\"item\":\"book\",\"count\":2,\"price\":1.5}");
        analytics.setUserProperty("level", "gold");
        assertEquals("event buy Bundle[{item=book, count=2, price=1.5}]; user property level=gold; ", logs("FirebaseAnalytics"));
    }

    @Test
    public void adsReachTheProviderThroughThePage() {
        startApp(null);
        ViewGroup banner = web.findViewById(R.id.admob_layout);
        // A second banner replaces the first, leaving one child in the ad layout.
        js.showBanner("b1");
        js.showBanner("b2");
        assertEquals(1, banner.getChildCount());
        js.closeBanner();
        assertEquals(0, banner.getChildCount());
        js.showInitAd("i");
        js.showRewardAds("r");
        js.showRewardInterstitial("ri");
        // The ad provider in use logs each call with its parameter under this tag, in call order.
        assertEquals("createBanner b1; createBanner b2; showInitAd i; showRewardAds r; showRewardInterstitial ri; ", logs("PlainAdProvider"));
    }
}
