/*
 * Forwards each page call to the WebActivity method of the same name, except joinUser, which goes
 * to ServerApi with the screen as context. Wrapping every call in runOnUiThread runs the action at
 * once when the caller is already on the UI thread, as in tests, and otherwise queues it, so the
 * page call returns before the action has run. Arguments are captured by the lambdas and passed on
 * unchanged.
 */
package com.syrorex.webapp.javascript;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.syrorex.webapp.activity.WebActivity;

import app.server.ServerApi;

/**
 * The page's "SwingJavascriptInterface" object: lets page scripts run the main screen's actions.
 * JavaScript calls arrive on a background thread, so each action runs on the UI thread.
 */
public class SwingJavaScriptModule {
    /**
     * The screen whose methods every call drives and whose UI thread runs them.
     */
    public final WebActivity activity;
    public final WebView webView;

    public SwingJavaScriptModule(WebActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @JavascriptInterface
    public void HandleIntent(String command) { activity.runOnUiThread(() -> activity.HandleIntent(command)); }

    @JavascriptInterface
    public void showMenu() { activity.runOnUiThread(activity::showMenu); }

    @JavascriptInterface
    public void goBack() { activity.runOnUiThread(activity::goBack); }

    @JavascriptInterface
    public void goForward() { activity.runOnUiThread(activity::goForward); }

    @JavascriptInterface
    public void goHome() { activity.runOnUiThread(activity::goHome); }

    @JavascriptInterface
    public void goToBookmarkList() { activity.runOnUiThread(activity::goToBookmarkList); }

    @JavascriptInterface
    public void goToNotificationList() { activity.runOnUiThread(activity::goToNotificationList); }

    @JavascriptInterface
    public void goToSetting() { activity.runOnUiThread(activity::goToSetting); }

    /**
     * Shares with no address from the page; doShareWithUrl passes the one given.
     */
    @JavascriptInterface
    public void doShare() { activity.runOnUiThread(activity::doShare); }

    @JavascriptInterface
    public void doShareWithUrl(String url) { activity.runOnUiThread(() -> activity.doShareWithUrl(url)); }

    @JavascriptInterface
    public void doBookmark() { activity.runOnUiThread(activity::doBookmark); }

    @JavascriptInterface
    public void runCodeForLogicModule(String code) { activity.runOnUiThread(() -> activity.runCodeForLogicModule(code)); }

    @JavascriptInterface
    public void setMainUrl(String url) { activity.runOnUiThread(() -> activity.setMainUrl(url)); }

    @JavascriptInterface
    public void updateAppForUi() { activity.runOnUiThread(activity::updateAppForUi); }

    @JavascriptInterface
    public void restartActivityWithNewIntent() { activity.runOnUiThread(activity::restartActivityWithNewIntent); }

    /**
     * The screen also receives itself as the context for the download, along with the file name
     * and URL.
     */
    @JavascriptInterface
    public void downloadUpdate(String fileName, String url) { activity.runOnUiThread(() -> activity.downloadUpdate(activity, fileName, url)); }

    @JavascriptInterface
    public void showInitAd(String param) { activity.runOnUiThread(() -> activity.showInitAd(param)); }

    @JavascriptInterface
    public void showBanner(String param) { activity.runOnUiThread(() -> activity.showBanner(param)); }

    @JavascriptInterface
    public void closeBanner() { activity.runOnUiThread(activity::closeBanner); }

    @JavascriptInterface
    public void showRewardAds(String param) { activity.runOnUiThread(() -> activity.showRewardAds(param)); }

    @JavascriptInterface
    public void showRewardInterstitial(String param) { activity.runOnUiThread(() -> activity.showRewardInterstitial(param)); }

    /**
     * Unlike the other calls this reaches the server API rather than the screen; the screen is
     * passed as context and the trailing false is passed as given.
     */
    @JavascriptInterface
    public void joinUser(String userStringId, String userName) {
        activity.runOnUiThread(() -> ServerApi.joinUser(activity, userStringId, userName, false));
    }
}
