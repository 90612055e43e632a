/*
 * A WebView built on ObservableWebView that configures itself when constructed, checks every URL
 * before loading it, and cooperates with a SwipeRefreshLayout parent and a saved scroll offset.
 * Both constructors store the context and call initSettings, which may first request about:blank
 * and then sets up WebSettings, cookies and a database path. Both loadUrl overloads ask handleUrl
 * first, which passes http(s) URLs and offers any other scheme to UrlHandler when the context is
 * an Activity. A touch-down disables the parent's pull-to-refresh, an edge over-scroll re-enables
 * it, and onScrollChanged uses lastPositionY, set from outside, to jump back to a stored offset.
 */
package com.syrorex.lib.ui.control.webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.ksoichiro.android.observablescrollview.ObservableWebView;

import links.UrlHandler;

import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

public class SwingWebView extends ObservableWebView {

    /**
     * When true, initSettings requests about:blank before applying any settings and sets
     * firstLoad. The AttributeSet constructor keeps this default, while the other constructor
     * assigns the caller's value before initSettings runs.
     */
    public boolean 			blankOnStart 	= true;

    public boolean 			firstLoad 		= false;

    @SuppressWarnings("unused")
    public boolean 			subWebView 		= false;

    public boolean                fadingEdgeEnabled = true;

    /**
     * -1 means there is nothing to restore. A positive value is the offset that onScrollChanged
     * scrolls back to when the page reports the top. A 0 is cleared to -1 on the next scroll
     * change, and other negative values are left alone and do nothing.
     */
    public int 				lastPositionY 	= -1;
    public Context             context;

    public SwingWebView(Context context, boolean blankOnStart) {
        super(context);
        this.context 		= context;
        this.blankOnStart 	= blankOnStart;
        initSettings();
    }

    public SwingWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initSettings();
    }

    // Returns true when the URL should be loaded by this web view.
    public final boolean handleUrl(String url) {
        // Any URL starting with http, which covers https too, is loaded directly; a null url
        // throws here.
        if(url.startsWith("http") || url.startsWith("https")) {
            return true;
        } else if (context instanceof Activity) {
            UrlHandler urlHandler = new UrlHandler((Activity) context);
            return !urlHandler.handle(this, url);
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public final void initSettings() {
        // about:blank does not start with http, so with an Activity context it passes through
        // UrlHandler first and is loaded only if the handler declines it. It is requested before
        // any of the settings below are applied.
        if(blankOnStart) {
        	firstLoad = true;
            loadUrl("about:blank");
        }

        String label = "";

        try {
            PackageInfo pInfo = context.getApplicationContext().getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0);
            label = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if ((0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // A fixed token is appended to the platform's default user agent, so every request from
        // this view carries it.
        getSettings().setUserAgentString(getSettings().getUserAgentString() + "/SWING2APP/v191128");
        setScrollbarFadingEnabled(false);

        getSettings().setGeolocationDatabasePath(context.getFilesDir().getPath());
        getSettings().setDatabaseEnabled(true);
        getSettings().setGeolocationEnabled(true);

        setSaveEnabled(true);

        getSettings().setTextSize(WebSettings.TextSize.NORMAL);
        getSettings().setTextZoom(100);

        setScrollbarFadingEnabled(true);

        getSettings().setJavaScriptEnabled(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        getSettings().setNeedInitialFocus(false);
        getSettings().setSupportMultipleWindows(true);

        getSettings().setEnableSmoothTransition(true);

        getSettings().setDisplayZoomControls(false);

        getSettings().setUseWideViewPort(true);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setRendererPriorityPolicy(RENDERER_PRIORITY_IMPORTANT, false);
        }

        // CookieManager is a process-wide singleton, so accepting cookies here applies to every
        // WebView in the app.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // These calls need Lollipop APIs. With MIXED_CONTENT_NEVER_ALLOW an https page cannot load
        // http subresources, and media may start without a user gesture.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(SwingWebView.this, true);
            getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        getSettings().setBuiltInZoomControls(true);
        getSettings().setDomStorageEnabled(true);

        getSettings().setSupportZoom(true);
        getSettings().setSaveFormData(true);
        getSettings().setSavePassword(true);

        getSettings().setAllowUniversalAccessFromFileURLs(false);
        getSettings().setAllowFileAccessFromFileURLs(false);
        getSettings().setAllowContentAccess(true);

        getSettings().setLoadWithOverviewMode(true);

        getSettings().setPluginState(WebSettings.PluginState.ON);
        getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);

        getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);

        getSettings().setJavaScriptEnabled(true);

        getSettings().setAllowFileAccessFromFileURLs(false);
        getSettings().setAllowUniversalAccessFromFileURLs(false);
        getSettings().setAllowContentAccess(true);
        getSettings().setAllowFileAccess(true);

        getSettings().setDatabaseEnabled(true);
        getSettings().setMediaPlaybackRequiresUserGesture(false);
        getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Makes the player field of the legacy HTML5 fullscreen video view accessible.
        try {
            final Class<?> viewVideoSurfaceClassMain = Class.forName("android.webkit.HTML5VideoFullScreen$VideoSurfaceView");
            final Field fieldVideoView = viewVideoSurfaceClassMain.getDeclaredField("this$0");
            fieldVideoView.setAccessible(true);
            final Class<?> viewVideoSurfaceClassSuper = fieldVideoView.getType().getSuperclass();
            final Field fieldPlayer = viewVideoSurfaceClassSuper.getDeclaredField("mPlayer");
            fieldPlayer.setAccessible(true);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        try {
            // getExternalFilesDir may return null when shared storage is unavailable. Any
            // exception in this block is rethrown as a RuntimeException and fails construction of
            // the view.
            File filesDir = context.getExternalFilesDir(null);
            File databaseDir = new File(filesDir, "SomeFolder");
            if (!databaseDir.exists())
                databaseDir.mkdirs();
            getSettings().setDatabasePath(databaseDir.getAbsolutePath());
        } catch (Exception e) {
            throw new RuntimeException("Failed to mkdir dirs, " + e.getMessage(), e);
        }
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    public float getBottomFadingEdgeStrength() {
        return super.getBottomFadingEdgeStrength();
    }

    @Override
    public String[] getHttpAuthUsernamePassword(String host, String realm) {
        return super.getHttpAuthUsernamePassword(host, realm);
    }

    public int getLastPositionY() {
        return lastPositionY;
    }

    /**
     * Returns display width over view width as a percentage: a 1080-pixel display and a 540-pixel
     * view give 2.0, returned as 200. Before layout the width is 0, the double division gives
     * Infinity and the cast yields Integer.MAX_VALUE.
     */
    public int getScaleValue() {
        int webViewWidth = getRight() - getLeft();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int deviceWidth = wm.getDefaultDisplay().getWidth();
        double scale = (double) deviceWidth / webViewWidth;
        return (int) (scale * 100);
    }

    @Override
    public void loadData(String data, String mimeType, String encoding) {
        super.loadData(data, mimeType, encoding);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    /**
     * Only URLs that handleUrl accepts are loaded, and a #target= marker can redirect them first.
     */
    @Override
    public void loadUrl(String url) {
        if(handleUrl(url)) {
            if (url.indexOf("#target=") >= 0) {
                String targetValue = url.substring(url.indexOf("#target="));
                if ("#target=_system".equals(targetValue)) {
                    // The whole URL, fragment included, goes to whatever app handles ACTION_VIEW.
                    // If no app does, startActivity throws ActivityNotFoundException, and in
                    // either case nothing is loaded here.
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    getContext().startActivity(intent);
                    return;
                } else if ("#target=_blank".equals(targetValue)) {
                    // JSONObject.quote escapes the URL into a valid JavaScript string literal, so
                    // quotes or backslashes in it cannot break the script that calls window.open.
                    evaluateJavascript("window.open(" + JSONObject.quote(url) + ")", null);
                    return;
                }
            }
            super.loadUrl(url);
        }
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if(handleUrl(url)) {
            super.loadUrl(url, additionalHttpHeaders);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        if(clampedY || clampedX){
            ViewParent viewParent = getParent();
            if (viewParent instanceof SwipeRefreshLayout) {
                ((SwipeRefreshLayout) viewParent).setEnabled(true);
            }
        }
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        Log.d("Move", "pos y : " + t);
        // Restores the saved position once the page has scrolled back to the top.
        if(lastPositionY > 0 && t == 0) {
            Log.d("Test", "pos y : " + t);
            scrollTo(0, lastPositionY);
        } else if(lastPositionY == 0 || (lastPositionY > 0 && lastPositionY != t && t != 0)) {
            lastPositionY = -1;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The WebView's own handling runs first and its result is returned unchanged; the parent
        // is disabled only on the down event.
        boolean result = super.onTouchEvent(ev);
        if(ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            ViewParent viewParent = getParent();
            if(viewParent instanceof SwipeRefreshLayout) {
                ((SwipeRefreshLayout) viewParent).setEnabled(false);
            }
        }
        return result;
    }

    @Override
    public void postUrl(String url, byte[] postData) {
        super.postUrl(url, postData);
    }

    @Override
    public void savePassword(String host, String username, String password) {
        super.savePassword(host, username, password);
    }


    @Override
    public void scrollTo(int x, int y) {
        Log.d("Scroll To", "pos y : " + y);
        super.scrollTo(x, y);
    }

    public void setFirstLoadForBlank(boolean value) {
        firstLoad = value;
    }


    @Override
    public void setHttpAuthUsernamePassword(String host, String realm, String username, String password) {
        super.setHttpAuthUsernamePassword(host, realm, username, password);
    }

    public void setLastPositionY(int lastPositionY) {
        this.lastPositionY = lastPositionY;
    }

    public void setSubWebView(boolean value) {
        subWebView = value;
    }

}
