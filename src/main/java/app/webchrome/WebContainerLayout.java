/*
 * Holds a page's web views, clients and host activity, and forwards each WebViewCallback event
 * unchanged to that activity when it implements the interface. The fields are public and set from
 * outside; the constructor assigns only the context, so activity stays null until a caller sets it
 * and every forwarder does nothing until then. Camera and video URIs and a chrome client for a
 * result are only stored and returned here.
 */
package app.webchrome;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.syrorex.lib.ui.control.webview.SwingWebView;

import java.util.HashMap;

public class WebContainerLayout extends LinearLayout implements WebViewCallback, View.OnClickListener {

    /**
     * Static, so one match-parent parameter object is shared by every container instance.
     */
    static FrameLayout.LayoutParams AbsLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    public SwingChromeClient currentWebChromeClientForResult;
    HashMap<View, SwingWebView> webViewHeap = new HashMap<View, SwingWebView>();
    public Activity activity;
    public Context context;
    public SwingWebView mainWebView;
    public SwingWebView currentWebView;
    public SwingChromeClient swingWebChromeClient;
    public SwingWebViewClient swingWebClient;
    public String homeUrl;

    public Activity getActivity() {
        return activity;
    }

    public Uri getVideoCaptureImageUri() {
        return videoCaptureImageUri;
    }

    public void setVideoCaptureImageUri(Uri videoCaptureImageUri) {
        this.videoCaptureImageUri = videoCaptureImageUri;
    }

    public Uri getCameraImageUri() {
        return cameraImageUri;
    }

    public void setCameraImageUri(Uri cameraImageUri) {
        this.cameraImageUri = cameraImageUri;
    }

    /**
     * Both URIs start null and hold whatever was last set, with no checks.
     */
    public Uri videoCaptureImageUri, cameraImageUri;

    public String getHomeUrl() {
        return homeUrl;
    }

    public void setHomeUrl(String homeUrl) {
        this.homeUrl = homeUrl;
    }

    public SwingWebViewClient getSwingWebClient() {
        return swingWebClient;
    }

    public void setSwingWebClient(SwingWebViewClient swingWebClient) {
        this.swingWebClient = swingWebClient;
    }

    public SwingChromeClient getSwingWebChromeClient() {
        return swingWebChromeClient;
    }

    public SwingWebView getCurrentWebView() {
        return currentWebView;
    }

    public SwingWebView getMainWebView() {
        return mainWebView;
    }



    /**
     * Only the context is stored; activity, web views and clients must be assigned by the caller
     * before events can reach the activity.
     */
    public WebContainerLayout(Context context) {
        super(context);
        this.context = context;

    }

    public SwingChromeClient getCurrentWebChromeClientForResult() {
        return currentWebChromeClientForResult;
    }

    public void setCurrentWebChromeClientForResult(SwingChromeClient val) {
        this.currentWebChromeClientForResult = val;
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void webViewChange(View view, String url, String event) {
        // Forwarding needs a non-null activity that implements WebViewCallback; in any other case
        // the event is dropped, and the same check guards every forwarder below.
        if (activity != null) {
            if (activity instanceof WebViewCallback) {
                WebViewCallback callback = (WebViewCallback) activity;
                callback.webViewChange(view, url, event);
            }
        }
    }

    @Override
    public WebViewEventResult webViewEvent(View view, HashMap param, String event) {
        if (activity != null) {
            if (activity instanceof WebViewCallback) {
                WebViewCallback callback = (WebViewCallback) activity;
                return callback.webViewEvent(view, param, event);
            }
        }
        return new WebViewEventResult();
    }

    @Override
    public void closeSubWebView() {
        if (activity != null) {
            if (activity instanceof WebViewCallback) {
                WebViewCallback callback = (WebViewCallback) activity;
                callback.closeSubWebView();
            }
        }
    }

    @Override
    public void createPopupWindow(WebView view, boolean userGesture, Message resultMsg) {
        if (activity != null) {
            if (activity instanceof WebViewCallback) {
                WebViewCallback callback = (WebViewCallback) activity;
                callback.createPopupWindow(view, userGesture, resultMsg);
            }
        }
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (activity != null) {
            if (activity instanceof WebViewCallback) {
                WebViewCallback callback = (WebViewCallback) activity;
                callback.onProgressChanged(view, newProgress);
            }
        }
    }
}
