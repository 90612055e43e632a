/*
 * Routes a WebView's browser-side events into Android UI: JavaScript alert and confirm dialogs,
 * console logging, popup windows, fullscreen video, file uploads and geolocation or
 * camera/microphone requests. Requests that need a runtime permission the app lacks call
 * ActivityCompat.requestPermissions with code 303 and park their state in the static
 * pendingPermissionRequest or pendingFileChooser fields, so whoever handles the permission result
 * must read those fields and finish the request. File uploads keep the WebView's callback in
 * filePathCallback, write camera output URIs into the host, and start the chooser activity with
 * request code 2. Fullscreen video sits in a black FullscreenContainer on the window's decor view
 * until onHideCustomView removes it and restores the system UI flags.
 */
package app.webchrome;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import chrome.ChromeListener;

import com.syrorex.lib.ui.control.webview.SwingWebView;
import com.syrorex.webview.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Title and progress events go to the ChromeListener when one is set; most other events are
 * handled here rather than passed to WebChromeClient.
 */
public class SwingChromeClient extends WebChromeClient implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public Activity activity;
    public ChromeListener chromeListener;

    /**
     * Holds either a HashMap with "type", "origin" and "callback" keys for geolocation, or a
     * PermissionRequest for media, so readers must check which it is; a newer request overwrites
     * an older one.
     */
    static public Object pendingPermissionRequest;
    /**
     * Set only while storage or camera permission is being requested for a file chooser; its
     * onPermissionResult must be called with the grant results to open the chooser or cancel the
     * upload.
     */
    static public PermissionResultListener pendingFileChooser;

    /**
     * Builds a name such as img_20240101_120000_.jpeg in the app's external pictures directory and
     * wraps it in a content URI; FileProvider.getUriForFile throws if the authority
     * "<package>.fileprovider" or that path is not configured, and two calls in the same second
     * give the same name.
     */
    public final Uri createImageUri() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageName = "img_" + timeStamp + "_" + ".jpeg";
        File fileDir = this.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File tempFile = new File(fileDir, imageName);
        String authority = activity.getPackageName() + ".fileprovider";
        return FileProvider.getUriForFile(activity, authority, tempFile);
    }

    /**
     * Same naming scheme as createImageUri with a video_ prefix and .mp4 extension, but the file
     * sits in the shared public pictures directory.
     */
    public final Uri createVideoUri() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageName = "video_" + timeStamp + "_" + ".mp4";
        File fileDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File tempFile = new File(fileDir, imageName);
        String authority = activity.getPackageName() + ".fileprovider";
        return FileProvider.getUriForFile(activity, authority, tempFile);
    }

    public WebContainerLayout host;

    /**
     * Takes the activity from the host, so host.getActivity() must already be non-null here or
     * later uses of activity fail.
     */
    public SwingChromeClient(WebContainerLayout host, ChromeListener chromeListener) {
        this.activity = host.getActivity();
        this.host = host;
        this.chromeListener = chromeListener;
    }

    /**
     * Lets the caller supply the activity separately from the host; other methods still call
     * host.getActivity() for dialogs, permission requests and starting activities.
     */
    public SwingChromeClient(Activity activity, WebContainerLayout host, ChromeListener chromeListener) {
        this.activity = activity;
        this.host = host;
        this.chromeListener = chromeListener;
    }

    @Override public Bitmap getDefaultVideoPoster() {
        return super.getDefaultVideoPoster();
    }

    @Override public View getVideoLoadingProgressView() {
        return super.getVideoLoadingProgressView();
    }

    @Override public void getVisitedHistory(ValueCallback<String[]> callback) {
        super.getVisitedHistory(callback);
    }

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota,
                                        long estimatedDatabaseSize,
                                        long totalQuota,
                                        WebStorage.QuotaUpdater quotaUpdater) {
        super.onExceededDatabaseQuota(url, databaseIdentifier, quota,
            estimatedDatabaseSize, totalQuota, quotaUpdater);
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        super.onGeolocationPermissionsHidePrompt();
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin,
                                                   GeolocationPermissions.Callback callback) {
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        // Without location permission the origin and callback are stored and the system prompt is
        // shown; with it, the user is asked per origin and the answer goes to callback.invoke
        // without being remembered (retain=false).
        if (!hasPermissions(activity, permissions)) {
            // 保留当前 相关 信息
            HashMap<String, Object> pendingPermissionHashMap = new HashMap<>();
            pendingPermissionHashMap.put("type", "location");
            pendingPermissionHashMap.put("origin", origin);
            pendingPermissionHashMap.put("callback", callback);
            pendingPermissionRequest = pendingPermissionHashMap;

            // 触发 权限请求
            ActivityCompat.requestPermissions(activity, permissions, 303);
        } else {
            // 询问 用户, 不保留
            askUser(origin, R.string.web_location_question, new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean allowed) {
                    callback.invoke(origin, allowed, false);
                }
            });
        }

        // Runs on both paths, after any stored request or dialog has been set up.
        super.onGeolocationPermissionsShowPrompt(origin, callback);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        // A set listener replaces the default handling instead of adding to it.
        if (chromeListener != null)
            chromeListener.onReceivedTitle(view, title);
        else
            super.onReceivedTitle(view, title);
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        if (chromeListener != null)
            chromeListener.onProgressChanged(view, progress);
        else
            super.onProgressChanged(view, progress);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        // Returning true tells the WebView this dialog owns the JsResult; because it is not
        // cancelable, the page waits until Yes calls confirm or No calls cancel.
        new AlertDialog.Builder(view.getContext(), R.style.MyAlertDialogStyle)
            .setTitle(view.getContext().getString(R.string.alert))
            .setMessage(message)
            .setPositiveButton(view.getContext().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        result.confirm();
                    }
                })
            .setNegativeButton(view.getContext().getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        result.cancel();
                    }
                })
            .setCancelable(false).create().show();

        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // Same pattern as onJsConfirm with a single OK button, so every dismissal confirms the
        // result.
        new AlertDialog.Builder(view.getContext(), R.style.MyAlertDialogStyle)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        result.confirm();
                    }
                })
            .setCancelable(false).create().show();
        return true;
    }

    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        return super.onJsBeforeUnload(view, url, message, result);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        return super.onJsPrompt(view, url, message, defaultValue, result);
    }


    @Override
    public void onCloseWindow(WebView window) {
        super.onCloseWindow(window);
        // Only activities implementing WebViewCallback are told to close the sub-WebView; any
        // other activity gets just the default handling.
        Activity activity = host.getActivity();
        if (activity != null && activity instanceof WebViewCallback) {
            ((WebViewCallback) activity).closeSubWebView();
        }
    }

    @Override public boolean onCreateWindow(final WebView view, boolean isDialog,
                                            boolean isUserGesture, Message resultMsg) {
        // Only a SwingWebView can mark itself as a sub-window; any other WebView counts as a
        // top-level one.
        boolean subWindow = false;
        if(view instanceof SwingWebView){
            subWindow = ((SwingWebView)view).subWebView;
        }
        // A dialog window opened from a page that is already a sub-window is refused with a
        // notice, and returning false tells the WebView no window was created.
        if(isDialog && activity != null && subWindow){
            new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
                .setTitle(R.string.too_many_subwindows_dialog_title)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setMessage(R.string.too_many_subwindows_dialog_message)
                .setPositiveButton(R.string.confirm, null)
                .show();
            return false;
        }
        // Both branches return true even when the activity does not implement WebViewCallback; the
        // user-gesture branch passes the opener view while the automatic branch passes null,
        // letting createPopupWindow tell them apart.
        if (isUserGesture) {
            // click 弹窗
            Activity activity = host.getActivity();
            if (activity != null && activity instanceof WebViewCallback) {
                ((WebViewCallback) activity).createPopupWindow(view, isDialog, resultMsg);
            }
            return true;
        } else {
            // 自动 弹窗
            Activity activity = host.getActivity();
            if (activity != null && activity instanceof WebViewCallback) {
                ((WebViewCallback) activity).createPopupWindow(null, isDialog, resultMsg);
            }

            return true;
        }
    }

    @Override public void onHideCustomView() {

        SwingWebView currentWebView = host.getCurrentWebView();

        // Tear-down runs only if onShowCustomView installed a container, so calling this twice or
        // after a non-FrameLayout view skips straight to clearing focus and resetting window
        // flags.
        if (inCustomView) {
            FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
            decor.removeView(customContainer);
            customContainer = null;
            // The hidden callback is not invoked when its class name contains ".chromium."; every
            // other callback is told the view is gone before the fields are cleared.
            if (customViewCallback != null && !customViewCallback.getClass().getName().contains(".chromium.")) {
                customViewCallback.onCustomViewHidden();
            }
            inCustomView = false;
            customView = null;
            customViewCallback = null;

            if (fullscreenListener != null) {
                fullscreenListener.setFullscreen(false);
            }
        }

        // Assumes the host still has a current WebView; a null return would throw here.
        currentWebView.clearFocus();

        super.onHideCustomView();

        // FLAG_FULLSCREEN is cleared here and again in whichever branch below runs.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // 退出全屏状态
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On Android R and later the light status bar flag is set along with layout-stable;
            // older versions get layout-stable only.
            activity.getWindow().setDecorFitsSystemWindows(false);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            View decorView = activity.getWindow().getDecorView();
            int flags = 0;
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decorView.setSystemUiVisibility(flags);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            View decorView = activity.getWindow().getDecorView();
            int flags = 0;
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(flags);
        }
    }

    @Override public void onShowCustomView(View view, int requestedOrientation,
                                           CustomViewCallback callback) {
        // The requested orientation is ignored; both overloads share the same handling.
        onShowCustomView(view, callback);
    }

    @Override public void onShowCustomView(View view, CustomViewCallback callback) {
        SwingWebView currentWebView = host.getCurrentWebView();

        // 设置全屏模式
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Only a FrameLayout is taken over; any other view leaves the window with just
        // FLAG_FULLSCREEN added and no container, so onHideCustomView will not remove anything.
        if (view instanceof FrameLayout) {
            FrameLayout frameLayout = (FrameLayout) view;
            View focusedChild = frameLayout.getFocusedChild();

            // inCustomView, customView, customViewCallback and customContainer are all set
            // together here and cleared together in onHideCustomView.
            inCustomView = true;
            customView = frameLayout;
            customViewCallback = callback;
            FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
            customContainer = new FullscreenContainer(activity);
            customContainer.addView(customView, fullscreenParams);
            decor.addView(customContainer, fullscreenParams);
            // A native VideoView reports completion through onCompletion, which leaves fullscreen
            // when playback ends.
            if (focusedChild instanceof VideoView) {
                VideoView video = (VideoView) focusedChild;
                video.setOnPreparedListener(this);
                video.setOnCompletionListener(this);
                video.setOnErrorListener(this);
            } else {
                // For a SurfaceView the end of playback is caught in the page instead, so
                // JavaScript must be enabled on the current WebView.
                if (currentWebView != null && currentWebView.getSettings().getJavaScriptEnabled()
                    && focusedChild instanceof SurfaceView) {
                    // The injected script finds the first video element and adds an ended listener
                    // that calls notifyVideoEnd on the page object named _VideoEnabledWebView; the
                    // global _ytrp_html5_video_last keeps its value across injections, so the same
                    // element gets its listener only once.
                    String s = "javascript:";
                    s += "var _ytrp_html5_video_last;";
                    s += "var _ytrp_html5_video = document.getElementsByTagName('video')[0];";
                    s += "if (_ytrp_html5_video != undefined && _ytrp_html5_video != _ytrp_html5_video_last) {";
                    s += "_ytrp_html5_video_last = _ytrp_html5_video;";

                    s += "function _ytrp_html5_video_ended() {";
                    s += "_VideoEnabledWebView.notifyVideoEnd();";
                    s += "}";

                    s += "_ytrp_html5_video.addEventListener('ended', _ytrp_html5_video_ended);";
                    s += "}";

                    currentWebView.loadUrl(s);
                }
            }

            if (fullscreenListener != null) {
                fullscreenListener.setFullscreen(true);
            }

            // Hides status and navigation bars in immersive mode; the flags are reset in
            // onHideCustomView.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                activity.getWindow().setDecorFitsSystemWindows(true);
            }
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView,
                                     final ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        Log.d("MainActivity", "5.0+");
        // Read before the callback is stored because it decides later whether the camera is
        // launched directly instead of the chooser.
        boolean captureEnabled = fileChooserParams.isCaptureEnabled();
        // Any still-unanswered callback from an earlier chooser is answered with null before being
        // replaced, so the WebView never has two open upload requests.
        if (this.filePathCallback != null) {
            this.filePathCallback.onReceiveValue(null);
            this.filePathCallback = null;
        }
        this.filePathCallback = filePathCallback;
        boolean multipleSelection = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)
                multipleSelection = true;
        }
        // 类型为 null 时由 mimeTypes 决定
        String acceptType = null;
        String type = "*/*";
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ||
                fileChooserParams.getAcceptTypes().length <= 0 ||
                (fileChooserParams.getAcceptTypes()[0].trim().length() == 0 &&
                    fileChooserParams.getAcceptTypes().length == 1)) {

                acceptType = "*/*";
            }
            if (acceptType == null || acceptType.trim().length() != 0) {
                type = acceptType;
            }
        } catch (Exception e) {

        }

        // 权限检测
        ArrayList<String> list = new ArrayList<>();
        // Android 13 and later use the per-media read permissions; earlier versions use the
        // external storage pair. CAMERA is needed on every version.
        if (Build.VERSION_CODES.TIRAMISU <= Build.VERSION.SDK_INT) {
            list.add(Manifest.permission.READ_MEDIA_AUDIO);
            list.add(Manifest.permission.READ_MEDIA_VIDEO);
            list.add(Manifest.permission.READ_MEDIA_IMAGES);
        } else {
            list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        list.add(Manifest.permission.CAMERA);
        String[] permissions = list.toArray(new String[list.size()]);

        // The permission prompt is started first and the chooser state is captured in
        // pendingFileChooser for when the result comes back.
        if (!hasPermissions(activity, permissions)) {
            // 触发 权限请求
            ActivityCompat.requestPermissions(activity, permissions, 303);

            // 保留当前 相关 信息
            final boolean multiple = multipleSelection;
            final String acceptType2 = type;
            pendingFileChooser = new PermissionResultListener() {
                @Override
                public void onPermissionResult(int[] grantResults) {
                    // Only the first grant result is checked, which is the first media or storage
                    // permission in the list; a denial answers the stored callback with null.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        openFileChooser(captureEnabled, multiple, acceptType2, fileChooserParams.getAcceptTypes());
                    } else {
                        SwingChromeClient.this.filePathCallback.onReceiveValue(null);
                        SwingChromeClient.this.filePathCallback = null;
                    }
                }
            };
        } else {
            openFileChooser(captureEnabled, multipleSelection, type, fileChooserParams.getAcceptTypes());
        }

        // Always true, meaning this client has taken the callback and will answer it, either with
        // results or with null.
        return true;
    }

    // 询问 用户 是否 允许 该 网页 来源
    public void askUser(String origin, int message, final ValueCallback<Boolean> answer) {
        // Non-cancelable, so answer is called exactly once, with true for Allow or false for Deny.
        new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
            .setTitle(origin)
            .setMessage(message)
            .setPositiveButton(R.string.allow,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        answer.onReceiveValue(true);
                    }
                })
            .setNegativeButton(R.string.deny,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        answer.onReceiveValue(false);
                    }
                })
            .setCancelable(false).create().show();
    }

    /**
     * Returns false at the first permission not granted; a null context, null array or empty array
     * all count as granted.
     */
    public boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public final void openFileChooser(boolean isCapturePhoto, boolean isMultipleSelection,
                                      String acceptType, String[] mimeTypes) {
        // The camera and video URIs are reset in the host first, so if creating a URI throws, no
        // stale URI from an earlier upload stays behind.
        Intent image = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri tempImageUri = null;
        host.setCameraImageUri(tempImageUri);
        host.setVideoCaptureImageUri(null);
        try {
            tempImageUri = createImageUri();
            host.setCameraImageUri(tempImageUri);
            image.putExtra(MediaStore.EXTRA_OUTPUT, tempImageUri);
            Intent video = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            Uri tempVideoUri = createVideoUri();
            host.setVideoCaptureImageUri(tempVideoUri);
            video.putExtra(MediaStore.EXTRA_OUTPUT, tempVideoUri);
            // When capture is requested the camera opens directly with request code 2; otherwise a
            // chooser is shown that also offers camera and video capture.
            if (isCapturePhoto) {
                host.getActivity().startActivityForResult(image, 2);
            } else {
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                if (acceptType == null && mimeTypes != null && mimeTypes.length > 0) {
                    //设置多种选择文件类型
                    i.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                    if (mimeTypes.length > 1) {
                        //当有多个选择类型时，MIME表示需要设置为"*/*".
                        i.setType("*/*");
                    } else {
                        acceptType = mimeTypes[0];
                        i.setType(acceptType);
                    }
                } else if (acceptType != null && !"".equals(acceptType)) {
                    i.setType(acceptType);
                } else {
                    i.setType("*/*");
                }
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, isMultipleSelection);

                String title = host.getActivity().getString(R.string.choose_an_action);
                // On API 22 and later the chooser is given an IntentSender from this immutable
                // broadcast PendingIntent.
                Intent intent = new Intent(activity, SwingChromeClient.class);
                intent.putExtra("test", "test");
                PendingIntent pi = PendingIntent.getBroadcast(
                    activity, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                Intent chooser;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    chooser = Intent.createChooser(i, title, pi.getIntentSender());
                } else {
                    chooser = Intent.createChooser(i, title);
                }
                //增加InitialIntents
                Parcelable[] intentList = new Parcelable[]{image, video};
                // The image and video capture intents are listed in the chooser beside the file
                // pickers.
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList);
                host.getActivity().startActivityForResult(chooser, 2);
            }
            // Runs only after an activity has been started without throwing, linking the result
            // for request code 2 back to this client through the host.
            host.setCurrentWebChromeClientForResult(this);
        } catch (Exception e) {
            System.out.println(e);
            // Any failure, such as a FileProvider error, answers the upload with null so the page
            // is not left waiting.
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
        }
    }

    @Override public void onCompletion(MediaPlayer mp) {
        // Native VideoView playback ending leaves fullscreen the same way the back action does.
        onHideCustomView();
    }

    // _VideoEnabledWebView.notifyVideoEnd() of the script onShowCustomView injects
    @JavascriptInterface public void notifyVideoEnd() {
        // JavaScript interface methods are not called on the UI thread, so the view changes are
        // posted to it.
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                onHideCustomView();
            }
        });
    }

    @Override public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false lets MediaPlayer carry on with its default error handling, which then
        // calls onCompletion.
        return false;
    }

    @Override public void onPrepared(MediaPlayer mp) {
    }

    @Override public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        String msg = "Console: " + consoleMessage.message() + " " + consoleMessage.sourceId() +
            ":" + consoleMessage.lineNumber();
        // Each ConsoleMessage level maps to a matching Log priority under the "browser" tag;
        // returning true marks the message as handled.
        switch (consoleMessage.messageLevel()) {
            case DEBUG:
                Log.d("browser", msg);
                break;
            case ERROR:
                Log.e("browser", msg);
                break;
            case LOG:
                Log.i("browser", msg);
                break;
            case TIP:
                Log.v("browser", msg);
                break;
            case WARNING:
                Log.w("browser", msg);
                break;
        }
        return true;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 获取要申请的权限资源类型
            try {
                // Only video and audio capture map to runtime permissions; other resources are
                // dropped. Example: [VIDEO_CAPTURE, PROTECTED_MEDIA_ID] gives permissions [CAMERA,
                // RECORD_AUDIO] and grants only VIDEO_CAPTURE. Requesting both video and audio
                // lists RECORD_AUDIO twice.
                ArrayList<String> list = new ArrayList<>();
                // 只 授予 有 对应 权限 的 资源
                final ArrayList<String> resources = new ArrayList<>();
                for (String resource : request.getResources()) {
                    if (resource.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                        list.add(Manifest.permission.CAMERA);
                        list.add(Manifest.permission.RECORD_AUDIO);
                        resources.add(resource);
                    } else if (resource.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                        list.add(Manifest.permission.RECORD_AUDIO);
                        resources.add(resource);
                    }
                }
                String[] permissions = list.toArray(new String[0]);

                // A request with no supported resource is denied at once so the page gets an
                // answer.
                if (resources.isEmpty()) {
                    request.deny();
                } else if (!hasPermissions(host.getActivity(), permissions)) {
                    // 触发 权限请求
                    ActivityCompat.requestPermissions(host.getActivity(), permissions, 303);
                    // The PermissionRequest is kept for whoever handles the code 303 result,
                    // replacing any location request stored there.
                    pendingPermissionRequest = request;
                } else {
                    // With permissions already granted, the user still confirms per origin, and
                    // only the supported resources are granted.
                    askUser(request.getOrigin().toString(), R.string.web_media_question, new ValueCallback<Boolean>() {
                        @Override
                        public void onReceiveValue(Boolean allowed) {
                            if (allowed) {
                                request.grant(resources.toArray(new String[0]));
                            } else {
                                request.deny();
                            }
                        }
                    });
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        // Cancellation is only logged; a request stored in pendingPermissionRequest is not
        // cleared.
        System.out.println("onPermissionRequestCanceled");
    }

    public ValueCallback<Uri> fileCallback;
    /**
     * Holds the WebView's upload callback between onShowFileChooser and the activity result; it is
     * set to null whenever it is answered, so a non-null value means an upload is still pending.
     */
    public ValueCallback<Uri[]> filePathCallback;
    public FrameLayout customView;
    public FullscreenContainer customContainer;
    public CustomViewCallback customViewCallback;
    public static final FrameLayout.LayoutParams fullscreenParams = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    /**
     * True only between onShowCustomView taking a FrameLayout and onHideCustomView removing it.
     */
    public boolean inCustomView;

    /**
     * Told true when fullscreen video starts and false when it ends; a null listener is skipped.
     */
    public FullscreenListener fullscreenListener;

    public interface PermissionResultListener {
        void onPermissionResult(int[] grantResults);
    }

    /**
     * Black backdrop that holds the fullscreen video view on top of the window's decor view.
     */
    public static class FullscreenContainer extends FrameLayout {
        public FullscreenContainer(Context context) {
            super(context);
            setBackgroundColor(context.getResources().getColor(android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Every touch is consumed so none reach the page underneath while the video is shown.
            return true;
        }
    }

    public interface FullscreenListener {
        void setFullscreen(boolean status);
    }
}
