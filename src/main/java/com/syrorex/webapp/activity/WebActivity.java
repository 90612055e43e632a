/*
 * Runs the app's main screen: a web view that opens a start page chosen from the launch intent, a
 * push payload, a dynamic link, a one-time first-run URL or the stored home URL, with a bottom
 * toolbar and a side menu built from JSON in the app session. onCreate wires the views, the
 * JavaScript bridges and the web clients, then asks for media and camera permissions; loadApp
 * picks the first page either at once or after that permission result arrives. Popup windows stack
 * on popupStack above the main view, and file-chooser and page permission results are routed back
 * to the web chrome clients. Bookmarks persist as three parallel JSON lists whose state drives the
 * toolbar icons.
 */
package com.syrorex.webapp.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import app.download.BlobDownloader;
import app.download.DownloadHandler;
import app.server.ServerApi;
import app.ui.lists.MenuAdapter;
import app.ui.lists.ToolbarAdapter;
import app.webapp.AdActivity;
import app.webchrome.FullscreenToggle;
import app.webchrome.ProgressForwarder;
import app.webchrome.SwingChromeClient;
import app.webchrome.SwingWebViewClient;
import app.webchrome.WebContainerLayout;
import app.webchrome.WebViewCallback;
import app.ads.PlainAdProvider;
import app.core.AppConfig;
import app.core.AppSession;

import chrome.ChromeListener;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syrorex.lib.ui.control.webview.SwingWebView;
import com.syrorex.webapp.R;
import com.syrorex.webapp.javascript.AnalyticsWebInterface;
import com.syrorex.webapp.javascript.SwingJavaScriptModule;

import decoration.SpacingItemDecoration;

import event.EventBridge;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import media.ImageSaver;

import model.MenuItem;
import model.ToolbarItem;

import network.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import json.JsonUtils;
import util.UpdateChecker;

/**
 * Serves as the WebViewCallback for the main and popup web clients, and takes scroll callbacks
 * from the main web view to slide the bottom bar in and out.
 */
public class WebActivity extends AdActivity implements WebViewCallback, ObservableScrollViewCallbacks {

    /**
     * Read from the default preferences key "homeUrl" in onCreate, so it is empty when that key is
     * absent; goHome, doShare, the error-page home button and loadApp's last fallback all load or
     * share this value.
     */
    public String homeUrl;
    public SwingWebView mainWebView;

    public SwipeRefreshLayout swipeRefresh;

    public BroadcastReceiver mMessageReceiver;
    /**
     * Registered in onCreate as not exported, so only broadcasts sent from inside the app arrive
     * here; when the "action" extra is "javascript_run", the "data" extra runs as script in the
     * main web view and its result is ignored.
     */
    public BroadcastReceiver intentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.syrorex.MAIN_ACTIVITY_ACTION")) {
                String method = intent.getStringExtra("data");
                String type = intent.getStringExtra("action");
                if("javascript_run".equals(type)) {
                    mainWebView.evaluateJavascript(method,null);
                }
            }
        }
    };

    /**
     * Click handler that takes a View; it jumps the main page to the top and hides the floating
     * button layout at the same moment.
     */
    public void ScrollTop(View v) {
        mainWebView.scrollTo(0,0);
        fabLayout.setVisibility(View.GONE);
    }

    /**
     * Built in onCreate and given the main web view, its chrome and web clients, and the chrome
     * client used for file results; onActivityResult reads the pending file callback and the
     * camera and video capture URIs from it.
     */
    public WebContainerLayout swingWebViewControl;

    public WebContainerLayout getSwingWebViewControl() {
        return swingWebViewControl;
    }
    public void setSwingWebViewControl(WebContainerLayout swingWebViewControl) {
        this.swingWebViewControl = swingWebViewControl;
    }

    public String getMainUrl() {
        return this.homeUrl;
    }


    public SwingWebView getMainWebView() {
        return this.mainWebView;
    }

    /**
     * Static, so it is shared by every instance; when set, the next onResume finishes this screen,
     * starts it again with its current intent and clears the flag.
     */
    static public boolean restartPending = false;

    public void setPushData(JSONObject pushData) {
        this.pushData = pushData;
    }

    public JSONObject getPushData() {
        return pushData;
    }

    public void setMainUrl(String s) {
        this.homeUrl = s;
    }

    public Context appContext;
    public SharedPreferences prefs;

    /**
     * Filled by InitiatePermissions, which appends without clearing first.
     */
    public ArrayList<String> requiredPermissions = new ArrayList<>();
    /**
     * Set by saveBookmark and UpdateBookMarkIcon from the stored bookmark list; BuildToolBar reads
     * it to choose between the active and inactive bookmark icon.
     */
    public boolean isBookmarked;

    /**
     * True only when AppConfig asks for an auto-hiding bar and does not hide the bar outright;
     * onUpOrCancelMotionEvent returns early while it is false.
     */
    public Boolean bottomNavAutoHide = Boolean.FALSE;

    /**
     * Each webViewEvent goes to this bridge first, and its result is what the web client receives.
     */
    public EventBridge bridge = new EventBridge(this);

    // Web Components
    public WebView engineWebView;
    /**
     * The popup on top of popupStack while any popup is open; ClosePopupWindow moves it to the
     * next one down.
     */
    public WebView popupWebView;
    public RelativeLayout webContainer;
    /**
     * Holds the popup windows; onBackPressed treats VISIBLE as "a popup is open", so it must stay
     * in step with popupStack.
     */
    public RelativeLayout windowProgressBar;
    public ProgressBar windowProgressBarInner;
    /**
     * Each window the page opens is pushed here; only the top one is attached to webContainer at a
     * time.
     */
    public Stack<WebView> popupStack = new Stack<>();

    public Intent launchIntent;
    public Uri launchUri;
    public BottomNavigationView bottomNav;
    public LinearLayout menuLayout;
    /**
     * Set from outside and consumed once in onResume, which passes it to
     * ServerApi.handleMessageLink and then clears it.
     */
    public JSONObject pushData;
    // Page State variables
    public ProgressBar simpleProgressBar;
    public LinearLayout errorLayout;
    public TextView errorInfoText;
    public Button reloadButton;
    /**
     * Holds the last loader or bookmark dialog shown; each new one replaces the reference.
     */
    public Dialog currentDialog;
    // loading dialog
    public Dialog loadingDialog = null;
    // RecyclerList
    public RecyclerView menuRecycler;
    public MenuAdapter menuAdapter;
    public LinearLayoutManager menuLayoutManager;

    public RecyclerView bottomRecycler;
    public RecyclerView.Adapter bottomAdapter;
    public List<MenuItem> menuItems;
    public List<ToolbarItem> toolbarItems;



    public UpdateChecker updateChecker = new UpdateChecker(this);
    /**
     * 333 marks the startup permission request so onRequestPermissionsResult can tell it apart
     * from code 303, which carries permission requests raised by web pages.
     */
    public int permissionRequestCode = 333;

    /**
     * The PUSH_TOOLBAR entry kept from the session data, so RebuildToolbar can rebuild the icons
     * after navigation or bookmark changes.
     */
    public JSONObject toolbarJson;
    public LinearLayout fabLayout;
    public LinearLayout webViewLayout;
    public RelativeLayout overlay;
    public FrameLayout horizontalProgressFrame;
    public ProgressBar progressBar;

    /**
     * Set once a dynamic link or an http VIEW intent has loaded a page; loadApp then loads no
     * default page over it.
     */
    public boolean urlFromLinkLoaded = false;
    public boolean pullToRefreshEnabled = true;
    /**
     * When false, the horizontal progress frame is invisible and onProgressChanged leaves the bar
     * untouched.
     */
    public boolean progressVisible = true;

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility", "AddJavascriptInterface"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared first so the screen starts with the status bar shown; InitiatePreferences sets
        // fullscreen again when the "fullscreen" preference is on.
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Full setup runs only for a normal launch; a launch from the recents list goes to the
        // else branch, which restarts the app through Splash.
        if ((getIntent().getFlags () &
                Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

            setContentView(R.layout.webactivity_layout);

            // Looks up a public no-argument getCustomCommandInterfaceImpl on the runtime class;
            // when none exists, getMethod throws, the catch swallows it and lifecycleHook stays
            // null, so the create, resume and pause hooks never run.
            try{
                Method method = this.getClass().getMethod("getCustomCommandInterfaceImpl",new Class[]{});
                if(method != null) {
                    lifecycleHook = (LifecycleHook) method.invoke(this);
                    if(lifecycleHook != null) {
                        lifecycleHook.create(savedInstanceState);
                    }
                }
            } catch (Exception ew) {
            }


            // A failed check stops setup here, before any receiver is registered or any view is
            // wired; the check's own dialog then finishes the screen.
            if (!validationApps()) return;

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.syrorex.MAIN_ACTIVITY_ACTION");
            ContextCompat.registerReceiver(this, intentReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

            Log.d("Activity", "Normal - WebActivity Activity Start");

            // get session object
            AppSession session = AppSession.instance;
            // Publishes this instance through the session singleton so other code can reach the
            // live screen.
            session.activity = this;

            pullToRefreshEnabled = true;

            this.registerForActivityResult(new ActivityResultContracts.GetContent(), new ActivityResultCallback<Uri>() {
                @Override
                public void onActivityResult(Uri o) {
                    System.out.println("test");
                }
            });

            // Created before the views are looked up; its web view and client fields are filled
            // further down, once mainWebView exists.
            swingWebViewControl = new WebContainerLayout(this);

            // Local broadcasts with action "handle_intent" carry a command in the "name" extra,
            // and each one is dispatched through HandleIntent.
            mMessageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String name = intent.getStringExtra("name");
                    HandleIntent(name);
                }
            };
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    mMessageReceiver, new IntentFilter("handle_intent"));


            menuItems = new ArrayList<>();
            toolbarItems = new ArrayList<>();
            menuRecycler = findViewById(R.id.menu_recyclerview);
            bottomRecycler = findViewById(R.id.bottom_recyc);
            View toolbar_border_line = findViewById(R.id.toolbar_border_line);
            toolbar_border_line.setVisibility(View.GONE);
            menuRecycler.setHasFixedSize(true);
            // The menu list keeps a fixed size, but the toolbar list does not, because
            // BuildToolBar keeps adding and clearing its items.
            bottomRecycler.setHasFixedSize(false);
            menuAdapter = new MenuAdapter(this, menuItems);
            bottomAdapter = new ToolbarAdapter(this, toolbarItems);
            menuLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            LinearLayoutManager bottomLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            bottomRecycler.setLayoutManager(bottomLayoutManager);
            menuRecycler.setLayoutManager(menuLayoutManager);
            menuRecycler.setAdapter(menuAdapter);
            bottomRecycler.setAdapter(bottomAdapter);

            webViewLayout = findViewById(R.id.webview_layout);
            overlay = findViewById(R.id.overlay);
            horizontalProgressFrame = findViewById(R.id.frameLayoutHorizontalProgress);
            progressBar = findViewById(R.id.progressbar);
            fabLayout = findViewById(R.id.fab_layout);

            appContext = this;
            this.webContainer = findViewById(R.id.web_container);
            this.windowProgressBar = findViewById(R.id.window_container);
            windowProgressBarInner = findViewById(R.id.WindowProgressBar);

            // The launch intent's data URI; loadApp later loads it or hands it to
            // processDataByCustomUrl.
            launchUri = getIntent().getData();
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences sharedprefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            this.homeUrl = sharedprefs.getString("homeUrl", "");

            // app starts
            launchIntent = getIntent();

            simpleProgressBar = findViewById(R.id.SimpleProgressBar);
            reloadButton = findViewById(R.id.reloadButton);
            errorLayout = findViewById(R.id.errorLayout);
            errorInfoText = findViewById(R.id.errorinfo);
            mainWebView = findViewById(R.id.webview);
            swipeRefresh = findViewById(R.id.swipeLayout);

            this.bottomNav = findViewById(R.id.bottom_toolbar_container);
            menuLayout = findViewById(R.id.recycler_menu_layout);
            // Swipe refresh starts off; InitiateComponents turns it on, and the scroll listener
            // below then allows it only at the top of the page.
            swipeRefresh.setEnabled(false);
            swipeRefresh.setRefreshing(false);

            // Three cases: hidden bar with no auto-hide, visible bar that auto-hides on scroll, or
            // a bar that is always visible; updateAppForUi applies the same choice later.
            if(AppConfig.hideBottomNav) {
                bottomNavAutoHide = false;
                bottomNav.setVisibility(View.GONE);
            } else if(AppConfig.autoHideBottomNav) {
                bottomNav.setVisibility(View.VISIBLE);
                bottomNavAutoHide = true;
            } else {
                bottomNav.setVisibility(View.VISIBLE);
            }


            // A transparent, non-focusable dialog takes over the loading indicator, so the
            // horizontal progress bar is hidden for good.
            if (AppConfig.showLoadingDialog) {
                loadingDialog = new Dialog(this);
                loadingDialog.setContentView(R.layout.loading_dialog);
                loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                loadingDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                progressBar.setVisibility(View.GONE);
            }

            // Order matters: each of these uses views and prefs assigned above, and
            // InitLogicModule adds its web view into webViewLayout, which must already be found.
            InitiatePreferences();
            InitiateComponents();
            InitiateAds();
            InitLogicModule();


            SwingWebView webview = mainWebView;
            WebContainerLayout cont = swingWebViewControl;
            cont.activity = this;
            cont.mainWebView = webview;
            cont.currentWebView = webview;
            // Downloads started in the main page go to DownloadHandler with this web view.
            cont.mainWebView.setDownloadListener(new DownloadHandler(this,webview));
            // The chrome client forwards progress through ProgressForwarder, toggles fullscreen
            // through FullscreenToggle, is exposed to page script as "_VideoEnabledWebView" and is
            // registered as the client that receives file-chooser results.
            SwingChromeClient mainClient = new SwingChromeClient(cont, new ProgressForwarder(cont));
            cont.swingWebChromeClient = mainClient;
            cont.swingWebChromeClient.fullscreenListener = new FullscreenToggle(cont);
            cont.mainWebView.setWebChromeClient(cont.swingWebChromeClient);
            cont.mainWebView.addJavascriptInterface(cont.swingWebChromeClient, "_VideoEnabledWebView");
            cont.setCurrentWebChromeClientForResult(cont.swingWebChromeClient);

            // The web client reports its events to the control, which is its callback.
            SwingWebViewClient mainWebClient = new SwingWebViewClient((Activity)cont.context);
            cont.swingWebClient = mainWebClient;
            cont.swingWebClient.callback = cont;
            cont.mainWebView.setWebViewClient(cont.swingWebClient);


            // Exposes three script objects to the main page: "Android", "SwingJavascriptInterface"
            // and "AnalyticsWebInterface"; pages call native code through these names.
            mainWebView.addJavascriptInterface(new BlobDownloader(this),"Android");
            mainWebView.addJavascriptInterface(new SwingJavaScriptModule(this,mainWebView),"SwingJavascriptInterface");
            mainWebView.addJavascriptInterface(new AnalyticsWebInterface(this),"AnalyticsWebInterface");

            // Scroll gestures on the main page arrive in onUpOrCancelMotionEvent, which drives the
            // bottom bar.
            mainWebView.setScrollViewCallbacks(this);
            // A long press on an image, alone or inside a link, offers a single "save photo" item;
            // any other target returns false so the web view keeps its default long-press
            // behaviour.
            mainWebView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    //Get the webView HitTestResult
                    WebView.HitTestResult result = mainWebView.getHitTestResult();

                    //Check if the clicked item is a IMAGE or an IMAGE with URL
                    if (result.getType() == WebView.HitTestResult.IMAGE_TYPE ||
                            result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                        //Instantiate the Alert Dialog
                        androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(WebActivity.this);
                        alertDialog.setItems(new String[]{getResources().getString(R.string.save_photo)}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //When user click on the item, download the image to user phone
                                ImageSaver saver = new ImageSaver(WebActivity.this);
                                // Saves the image from the hit-test URL under "download_" plus an
                                // eight-digit date, an underscore, a six-digit time and ".jpg",
                                // taken from the device clock and locale.
                                saver.save(result.getExtra(),"download_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".jpg");

                            }
                        });
                        alertDialog.show();
                        return true;
                    }
                    return false;
                }
            });

            // Pull-to-refresh is enabled only while the page sits at scroll position 0, so a
            // downward drag in the middle of a page scrolls it rather than reloading.
            mainWebView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    if(pullToRefreshEnabled) {
                        if (mainWebView.getScrollY() == 0)
                            swipeRefresh.setEnabled(true);
                        else
                            swipeRefresh.setEnabled(false);

                    }
                }
            });


            // InitiatePermissions returns true when it has asked for permissions; loadApp then
            // waits for onRequestPermissionsResult with code 333, which calls it whatever the user
            // chose.
            if(!InitiatePermissions()){
                loadApp();
            }
        } else {
            // A launch from the recents list goes through Splash again instead of showing this
            // screen.
            Intent newIntent = new Intent(this, Splash.class);
            if ((getIntent().getFlags () &
                    Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
                Intent intent = getIntent();
                String action = intent.getAction();
                Uri data = intent.getData();
                if(
                        Intent.ACTION_VIEW.equals(action) && data != null) {
                    newIntent.putExtra("url",data.toString());
                }
            }
            startActivity(newIntent);
            finish();
        }
    }

    /**
     * Asks for media, storage and camera access in one request; Android 13 and later get the
     * separate READ_MEDIA_* permissions, earlier versions get read and write external storage.
     * Returns true only when something was missing and a request was sent.
     */
    private boolean InitiatePermissions(){
        boolean permitted = false;

        if(Build.VERSION_CODES.TIRAMISU <= Build.VERSION.SDK_INT){
            requiredPermissions.add(Manifest.permission.READ_MEDIA_AUDIO);
            requiredPermissions.add(Manifest.permission.READ_MEDIA_VIDEO);
            requiredPermissions.add(Manifest.permission.READ_MEDIA_IMAGES);
            requiredPermissions.add(Manifest.permission.CAMERA);
            requiredPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            requiredPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            requiredPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            requiredPermissions.add(Manifest.permission.CAMERA);
        }

        System.out.println("additional permission here");

        String[] permissions = requiredPermissions.toArray(new String[requiredPermissions.size()]);

        if (permissions.length >= 0) {
            // hasPermissions is false as soon as any one entry is not granted, so a single missing
            // permission makes the whole list be requested.
            if(!hasPermissions(this,permissions)){
                permitted = true;
                ActivityCompat.requestPermissions(this, permissions, permissionRequestCode);
            }
        }

        return permitted;
    }

    private void InitiateAds() {
        // Stores the ad provider in the session, where other code reads it.
        AppSession.instance.adProvider = new PlainAdProvider(this);
    }

    /**
     * Checks the app version, builds the menu and toolbar, then picks the first page in this
     * order: a push payload, an http "url" extra, the launch URI, a dynamic link that has already
     * loaded, the one-time first-run URL, and finally homeUrl.
     */
    private void loadApp() {
        checkVersion();
        CreateAPIrequestMenuToolBar();

        String push_data = getIntent().getStringExtra("push_data");
        // A push payload takes over page choice: a page is loaded only when handleMessageLink
        // returns true; if parsing fails or it returns false, this method loads nothing itself.
        if (push_data != null && !"".equals(push_data)) {
            HashMap data = null;
            try {
                data = JsonUtils.toMap(new JSONObject(push_data));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (data != null && ServerApi.handleMessageLink(data,this)) {
                if (getIntent().hasExtra("url")) {
                    mainWebView.loadUrl(getIntent().getStringExtra("url"));
                } else if (launchUri != null) {
                    mainWebView.loadUrl(launchUri.toString());
                } else {
                    String appFirstRunUrl = PreferenceManager.getDefaultSharedPreferences(appContext).getString("firstRunUrl", null);
                    if (appFirstRunUrl != null && !"".equals(appFirstRunUrl)) {
                        mainWebView.loadUrl(appFirstRunUrl);
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("firstRunUrl",null).apply();
                    } else {
                        mainWebView.loadUrl(homeUrl);
                    }
                }
            }
            // Removed so that the same push payload is not handled again when this intent is read
            // later.
            getIntent().removeExtra("push_data");

        } else if (getIntent().hasExtra("url") && getIntent().getStringExtra("url").startsWith("http")) {
            mainWebView.loadUrl(getIntent().getStringExtra("url"));
        } else if ((launchUri != null && processDataByCustomUrl(getIntent()))) {
        } else if (urlFromLinkLoaded) {
        } else {
            // The first-run URL is used once: writing null removes the key, so later launches fall
            // back to homeUrl.
            String appFirstRunUrl = PreferenceManager.getDefaultSharedPreferences(appContext).getString("firstRunUrl", null);
            if (appFirstRunUrl != null && !"".equals(appFirstRunUrl)) {
                mainWebView.loadUrl(appFirstRunUrl);
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("firstRunUrl",null).apply();
            } else {
                mainWebView.loadUrl(homeUrl);
            }
        }

        // launchIntent is the intent captured in onCreate; its "refresh" extra forces a reload of
        // whatever page was just chosen.
        if (launchIntent.hasExtra("refresh")) {
            mainWebView.reload();
        }
    }

    /**
     * getRealSize returns the full display size including system bars, so the width in pixels can
     * exceed the window's usable width.
     */
    public static int getScreenWidth(Activity context) {
        Display display = context.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        return size.x;
    }


    /**
     * Scans the session's "list_menu" array: PUSH_TOOLBAR entries build the toolbar at once, and
     * the last PUSH_MENU entry feeds the menu. Any exception, such as missing session data or a
     * missing "menuFlag", ends the scan silently and skips all later entries.
     */
    private void CreateAPIrequestMenuToolBar() {
        JSONObject misc_data = AppSession.instance.data;
        JSONObject menuJson = null;
        try {
            JSONArray menuList = misc_data.getJSONArray("list_menu");
            for (int i = 0; i < menuList.length(); i++) {
                JSONObject menuObj = menuList.getJSONObject(i);
                String menuFlag = menuObj.getString("menuFlag");
                if("PUSH_TOOLBAR".equals(menuFlag)) {
                    toolbarJson = menuList.getJSONObject(i);
                    BuildToolBar(toolbarJson);
                } else if("PUSH_MENU".equals(menuFlag)) {
                    menuJson = menuList.getJSONObject(i);
                }

            }
        } catch (Exception e) {}


        // With no PUSH_MENU entry, menuJson is null and the call throws; the exception is printed,
        // and the adapter is still notified so the menu shows whatever it already holds.
        try {
            menuAdapter.parseMenu(menuJson.getJSONArray("childList"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        menuAdapter.notifyDataSetChanged();
    }

    /**
     * Appends one ToolbarItem per child of "childList" without clearing the list first;
     * RebuildToolbar clears it. A missing "icon-type", "inactive-icon-type" or "linkUrl" throws,
     * which stops the loop and keeps the items added so far.
     */
    private void BuildToolBar(JSONObject json) {
        if(json != null) {
            JSONArray childList = null;
            int size = 0;
            try {
                childList = json.getJSONArray("childList");
                size = childList.length();
                for (int i = 0; i < childList.length(); i++) {
                    JSONObject list = (JSONObject) childList.get(i);
                    ToolbarItem item = new ToolbarItem();
                    String data = list.getString("linkMeta");
                    JSONObject linkMetaData = new JSONObject(data);

                    // "font-icon" takes its value from "icon-css" and "file-url" from "icon-url";
                    // any other type leaves the icon null.
                    String type = linkMetaData.getString("icon-type");
                    String iconUrl = null;
                    if("font-icon".equals(type)) {
                        if(linkMetaData.has("icon-css")) {
                            iconUrl = linkMetaData.getString("icon-css");
                        }
                    } else if("file-url".equals(type)) {
                        if(linkMetaData.has("icon-url")) {
                            iconUrl = linkMetaData.getString("icon-url");
                        }
                    }

                    // The inactive icon uses "inactive-icon-css" for font icons and the key
                    // "file-url" for file icons.
                    type = linkMetaData.getString("inactive-icon-type");
                    String iconInactiveUrl = null;
                    if ("font-icon".equals(type)) {
                        if (linkMetaData.has("inactive-icon-css")) {
                            iconInactiveUrl = linkMetaData.getString("inactive-icon-css");
                        }
                    }else if("file-url".equals(type)) {
                        if(linkMetaData.has("file-url")) {
                            iconInactiveUrl = linkMetaData.getString("file-url");
                        }
                    }

                    String linkUrl = list.getString("linkUrl");

                    item.url = linkUrl;
                    String currentPackageString = getPackageName();

                    if (iconUrl != null && !iconUrl.startsWith("http://") && !iconUrl.startsWith("https://")) {
                        try {
                            iconUrl = Uri.parse("android.resource://" + currentPackageString + "/" + getResource(iconUrl, WebActivity.this)).toString();
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    if (iconInactiveUrl != null && !iconInactiveUrl.startsWith("http://") && !iconInactiveUrl.startsWith("https://")) {
                        try {
                            iconInactiveUrl = Uri.parse("android.resource://" + currentPackageString + "/" + getResource(iconInactiveUrl, WebActivity.this)).toString();
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }


                    // The back icon looks active when the web view can go back, except when
                    // history has at least two entries, the current index is 1 and index 0 is
                    // about:blank, which the back handling elsewhere does not count as a page.
                    if ("back".equals(linkUrl)) {
                        if (mainWebView.canGoBack()) {
                            WebBackForwardList history = mainWebView.copyBackForwardList();
                            if (history.getSize() >= 2 &&
                                    history.getCurrentIndex() == 1 && "about:blank".equals(history.getItemAtIndex(0).getOriginalUrl())) {
                                item.icon = iconInactiveUrl;
                            } else {
                                item.icon = iconUrl;
                            }
                        } else {
                            if (!mainWebView.canGoBack()) {
                                if (iconInactiveUrl == null) {
                                    item.icon = iconUrl;
                                } else {
                                    item.icon = iconInactiveUrl;
                                }
                            }
                        }
                    } else if ("forward".equals(linkUrl)) {
                        if (mainWebView.canGoForward()) {
                            item.icon = iconUrl;
                        } else {
                            if (!mainWebView.canGoForward()) {
                                if (iconInactiveUrl == null) {
                                    item.icon = iconUrl;
                                } else {
                                    item.icon = iconInactiveUrl;
                                }
                            }
                        }
                    } else if ("bookmark".equals(linkUrl)) {
                        if (!isBookmarked) {
                            if (!isBookmarked) {
                                if (iconInactiveUrl != null) {
                                    item.icon = iconInactiveUrl;
                                } else {
                                    item.icon = iconUrl;
                                }
                            }
                        } else {
                            item.icon = iconUrl;
                        }
                    } else {
                        item.icon = iconUrl;
                    }
                    toolbarItems.add(item);

                    bottomAdapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Spreads the icons evenly: with a 1080-pixel screen and a density of 3, each 54 dp
            // icon is 162 px; five icons take 810, and the spare 270 split over six gaps gives 45
            // px. When the icons do not fit, the gap stays 0.
            int screenWidth = getScreenWidth(this);
            int divisor = 0;
            int iconSize = ConvertDPtoPX(54);
            if(screenWidth > size * (iconSize)) {
                divisor = (screenWidth - (size * (iconSize)))/(size +1);
            }
            // Removes the earlier spacing decoration so that rebuilding does not stack gaps.
            if(bottomRecycler.getItemDecorationCount() > 0) {
                bottomRecycler.removeItemDecoration(bottomRecycler.getItemDecorationAt(0));
            }
            SpacingItemDecoration decoration = new SpacingItemDecoration(divisor);
            bottomRecycler.addItemDecoration(decoration);
        }
    }

    /**
     * Asks the page whether it registered a function under backExitEvent in
     * swingWebViewPlugin.eventStore. The script result arrives as JSON text, so true comes back as
     * the string "true"; the page's handler then runs and the screen stays, otherwise the screen
     * finishes. Either way the decision happens later, in the callback.
     */
    private void checkAppExit() {
        mainWebView.evaluateJavascript("( window.swingWebViewPlugin == null ) ? false : (typeof swingWebViewPlugin.eventStore['backExitEvent'] == 'function')",
                new ValueCallback() {
                    @Override
                    public void onReceiveValue(Object s) {
                        if( "true".equals(s) ) {
                            mainWebView.evaluateJavascript("swingWebViewPlugin.eventStore['backExitEvent']();", null);
                        } else {
                            finish();
                        }
                    }
                });
    }


    private void InitiateComponents() {

        // INVISIBLE rather than GONE keeps the frame's space in the layout when progress is
        // hidden.
        if(progressVisible) {
            horizontalProgressFrame.setVisibility(View.VISIBLE);
        } else {
            horizontalProgressFrame.setVisibility(View.INVISIBLE);
        }

        if(pullToRefreshEnabled) {
            swipeRefresh.setEnabled(true);
            swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.colorAccent));

            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Reloads and stops the spinner at once, so the spinner does not track the
                    // page load.
                    mainWebView.reload();
                    swipeRefresh.setRefreshing(false);
                }
            });
        } else {
            // With refresh turned off, a very large trigger distance keeps the gesture from
            // firing, and the listener turns itself off if it ever does fire.
            swipeRefresh.setDistanceToTriggerSync(9999999);
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    swipeRefresh.setRefreshing(false);
                    swipeRefresh.setEnabled(false);
                }
            });
        }

        // Asks Firebase Dynamic Links for a link in the launch intent; the result arrives
        // asynchronously, and success may carry null data when there is no link.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        // Get deep link from result (may be null if no link is found)
                        Uri deepLink = null;
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.getLink();
                        }

                        // as with other deep links, only a page of the app's own site opens
                        if (deepLink != null && AppConfig.isOwnPage(deepLink.toString())) {
                            try {
                                Log.w("WebActivity", "getDynamicLink:onSuccess : " + deepLink.toString());

                                mainWebView.loadUrl(deepLink.toString());
                                // Marks the page as loaded from a link; if this happens before
                                // loadApp chooses a page, loadApp then loads no default page.
                                urlFromLinkLoaded = true;

                            } catch (Exception e) {

                            }
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.w("WebActivity", "getDynamicLink:onFailure", e);
                    }
                });
    }


    /**
     * The positive button calls System.exit, which ends the whole process rather than just
     * finishing this screen.
     */
    private void ShowExitDialogue() {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(getString(R.string.exit_title))
                .setMessage(getString(R.string.exit_message))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        System.exit(0);
                    }
                })
                .setNegativeButton(getString(R.string.no), null)
                .show();
    }


    /**
     * Applies the user's settings to the main web view and window: forced dark rendering when
     * supported (the error layout takes the web view's background), geolocation with its database
     * in the app files directory, and fullscreen.
     */
    private void InitiatePreferences() {
        String adBanner = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getString("ad_banner_data","");
        String adInterstitial = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getString("ad_interstitial_data","");

        if(prefs.getBoolean("nightmode", false)) {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                WebSettingsCompat.setForceDark(mainWebView.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
                errorLayout.setBackground(mainWebView.getBackground());
            }
        }

        boolean value = prefs.getBoolean("geolocation", false);
        if(value) {
            mainWebView.getSettings().setGeolocationEnabled(true);
            mainWebView.getSettings().setGeolocationDatabasePath(appContext.getFilesDir().getPath());
        }

        value = prefs.getBoolean("fullscreen", false);
        if(value) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                 WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }



    public void showMenu() {
        if(menuLayout.getVisibility() == View.VISIBLE) {
            menuLayout.setVisibility(View.GONE);
        } else {
            menuLayout.setVisibility(View.VISIBLE);
        }
    }

    private void hideMenu(View view) {
        view.setVisibility(View.GONE);
    }


    /**
     * Reads an asset into a string, sizing the buffer from available() and reading once; an
     * IOException yields the empty string, and the bytes are decoded with the platform's default
     * charset.
     */
    private String LoadData(String inFile) {
        String tContents = "";

        try {
            InputStream stream = getAssets().open(inFile);

            int size = stream.available();
            byte[] buffer = new byte[size];
            stream.read(buffer);
            stream.close();
            tContents = new String(buffer);

        } catch (IOException e) {
        }

        return tContents;
    }

    /**
     * Example: 54 dp at a density of 2.75 is 148.5, which Math.round turns into 149 px.
     */
    public int ConvertDPtoPX(int dp) {
        float px = dp * getResources().getDisplayMetrics().density;
        return Math.round(px);
    }

    /**
     * Builds a second web view that runs the app's engine script: engine_logic.html followed by
     * one script block with embed_code_start.js, two swingDeviceStart values taken from AppConfig,
     * and a call to onLoad(). It has its own SwingJavaScriptModule and is added to webViewLayout;
     * runCodeForLogicModule sends code to it.
     */
    private void InitLogicModule() {
        this.engineWebView = new WebView(this);

        this.engineWebView.addJavascriptInterface(new SwingJavaScriptModule(this,this.engineWebView),"SwingJavascriptInterface");
        String injectHtml = LoadData("engine_logic.html");
        String injectCode = LoadData("embed_code_start.js");
        injectCode = "<script>" + injectCode;
        injectCode += " swingDeviceStart.appId='" + AppConfig.appId + "';swingDeviceStart.TMP_PW='" + AppConfig.tmpPassword + "';";
        injectCode += "onLoad();";

        injectCode += "</script>";

        // JavaScript must be enabled before loadData, or the appended script block would not run.
        this.engineWebView.getSettings().setJavaScriptEnabled(true);
        this.engineWebView.loadData(injectHtml + injectCode, "text/html", "UTF-8");
        this.webViewLayout.addView(engineWebView);
    }

    /**
     * Clears the items and rebuilds from the saved toolbarJson; when that is null, BuildToolBar
     * does nothing and the toolbar stays empty.
     */
    public void RebuildToolbar() {
        try {
            toolbarItems.clear();
            BuildToolBar(toolbarJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs code in the engine web view and ignores the result.
     */
    public void runCodeForLogicModule(String code) {
        this.engineWebView.evaluateJavascript(code, new ValueCallback() {
            @Override
            public void onReceiveValue(Object s) {
            }
        });
    }


    public void doShareWithUrl(String url){
        Intent intent=new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, url);
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, null));
    }
    /**
     * Shares homeUrl, not the current page; HandleIntent's "share" command shares the current URL
     * instead.
     */
    public void doShare(){
        Intent intent=new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, homeUrl);
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, null));
    }


    /**
     * Toggles the current page in the bookmark store: three Gson-encoded lists under "links",
     * "title" and "webhost" in the "PREFERENCES_NAME" file, where the same index describes one
     * bookmark. When any list is missing, all three start fresh with just this page.
     */
    private void saveBookmark() {
        final String currentUrl = mainWebView.getUrl();

        SharedPreferences sharedPreferences = getSharedPreferences("PREFERENCES_NAME", Context.MODE_PRIVATE);
        String stored = sharedPreferences.getString("links", null);
        String storedTitle = sharedPreferences.getString("title", null);
        String storedHost = sharedPreferences.getString("webhost", null);
        if (stored != null && storedTitle != null && storedHost != null) {

            Gson gson = new Gson();
            ArrayList<String> urls = gson.fromJson(stored, new TypeToken<ArrayList<String>>() {}.getType());
            ArrayList<String> titleArray = gson.fromJson(storedTitle, new TypeToken<ArrayList<String>>() {}.getType());
            ArrayList<String> webhostArray = gson.fromJson(storedHost, new TypeToken<ArrayList<String>>() {}.getType());
            if (urls.contains(currentUrl)) {
                // Runs before the removal and reads the old lists, so isBookmarked is true here;
                // the second call after apply sees the shortened list, because apply updates the
                // in-memory preferences at once, and sets it to false.
                UpdateBookMarkIcon();
                // the three lists are parallel: remove the bookmark's own index from each
                int index = urls.indexOf(currentUrl);
                urls.remove(index);
                titleArray.remove(index);
                webhostArray.remove(index);

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("links", new Gson().toJson(urls));
                editor.putString("title", new Gson().toJson(titleArray));
                editor.putString("webhost", new Gson().toJson(webhostArray));
                editor.apply();
                UpdateBookMarkIcon();
            } else {
                urls.add(currentUrl);

                titleArray.add(mainWebView.getTitle().trim());
                try {
                    // Stores the host followed by "/favicon.ico", without a scheme; a URL whose
                    // host is null gives "null/favicon.ico", and an unparsable URL stores null to
                    // keep the three lists the same length.
                    webhostArray.add(new URI(mainWebView.getUrl()).getHost() + "/favicon.ico");
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    webhostArray.add(null);
                }

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("links", new Gson().toJson(urls));
                editor.putString("title", new Gson().toJson(titleArray));
                editor.putString("webhost", new Gson().toJson(webhostArray));
                editor.apply();
                isBookmarked = true;
                UpdateBookMarkIcon();
                ShowBookmarkDialogue();
            }
        } else {
            ArrayList<String> urls = new ArrayList<>();
            ArrayList<String> titleArray = new ArrayList<>();
            ArrayList<String> webhostArray = new ArrayList<>();

            urls.add(currentUrl);
            titleArray.add(mainWebView.getTitle());
            try {
                webhostArray.add(new URI(mainWebView.getUrl()).getHost() + "/favicon.ico");
            } catch (URISyntaxException e) {
                e.printStackTrace();
                webhostArray.add(null);
            }
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("links", new Gson().toJson(urls));
            editor.putString("title", new Gson().toJson(titleArray));
            editor.putString("webhost", new Gson().toJson(webhostArray));
            editor.apply();
            isBookmarked = true;
            UpdateBookMarkIcon();
            ShowBookmarkDialogue();
        }
    }

    /**
     * Finds the entry by url alone and removes the same index from all three lists; the lists are
     * written back even when the url is not found.
     */
    private void DeleteBookMark(String title, String url, String host) {
        SharedPreferences sharedPreferences = getSharedPreferences("PREFERENCES_NAME", Context.MODE_PRIVATE);
        String stored = sharedPreferences.getString("links", null);
        String storedTitle = sharedPreferences.getString("title", null);
        String storedHost = sharedPreferences.getString("webhost", null);
        if (stored != null && storedTitle != null && storedHost != null) {
            Gson gson = new Gson();
            ArrayList<String> urls = gson.fromJson(stored, new TypeToken<ArrayList<String>>() {}.getType());
            ArrayList<String> titleArray = gson.fromJson(storedTitle, new TypeToken<ArrayList<String>>() {}.getType());
            ArrayList<String> webhostArray = gson.fromJson(storedHost, new TypeToken<ArrayList<String>>() {}.getType());
            int index = urls.indexOf(url);
            if (index >= 0) {
                urls.remove(index);
                titleArray.remove(index);
                webhostArray.remove(index);
            }

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("links", new Gson().toJson(urls));
            editor.putString("title", new Gson().toJson(titleArray));
            editor.putString("webhost", new Gson().toJson(webhostArray));
            editor.apply();
        }
    }

    /**
     * Returns true when bookmark data exists, not whether the page is bookmarked; in that case it
     * also updates isBookmarked and rebuilds the toolbar. With no data it returns false and leaves
     * isBookmarked as it was.
     */
    public boolean UpdateBookMarkIcon() {
        final String currentUrl = mainWebView.getUrl();
        SharedPreferences sharedPreferences = getSharedPreferences("PREFERENCES_NAME", Context.MODE_PRIVATE);
        String stored = sharedPreferences.getString("links", null);
        String storedTitle = sharedPreferences.getString("title", null);
        String storedHost = sharedPreferences.getString("webhost", null);
        if (stored != null && storedTitle != null && storedHost != null) {

            Gson gson = new Gson();
            ArrayList<String> urls = gson.fromJson(stored, new TypeToken<ArrayList<String>>() {
            }.getType());

            if (urls.contains(currentUrl)) {
                isBookmarked = true;
            } else if (!urls.contains(currentUrl)) {
                isBookmarked = false;
            }
            RebuildToolbar();
            return  true;
        }
        return  false;
    }


    /**
     * Returns file-chooser results to the chrome client that asked for them: request code 1 is a
     * plain picker, code 2 a picker that may also have taken a photo or video. Each path answers
     * filePathCallback once and clears it, so a later chooser can install its own.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        SwingChromeClient chromeClient = swingWebViewControl.getCurrentWebChromeClientForResult();
        if(resultCode == RESULT_OK) {
            if (requestCode == 1) {
                if (chromeClient.filePathCallback == null) {
                    return;
                }
                Uri[] results = null;
                String data;
                // Check that the response is a good one
                if (intent != null) {
                    // A single pick arrives as the data string; a multi-select arrives as ClipData
                    // with one URI per item.
                    if((data = intent.getDataString()) != null) {
                        results = new Uri[]{Uri.parse(data)};
                    }
                    else if(intent.getClipData() != null) {
                        int numSelectedFiles = intent.getClipData().getItemCount();
                        results = new Uri[numSelectedFiles];

                        for(int i = 0 ; i < numSelectedFiles ; i++) {
                            results[i] = intent.getClipData().getItemAt(i).getUri();
                        }
                    }
                }
                // results stays null when the intent is null or carries neither, which the page
                // sees as no file chosen.
                chromeClient.filePathCallback.onReceiveValue(results);
                chromeClient.filePathCallback = null;
                return;
            }

            if(requestCode != 2) return;

            if (chromeClient.filePathCallback == null) {
                return;
            }
            Uri[] results = null;

            // Camera capture is used only when the picker returned no data of its own
            if((intent == null || (intent.getData() == null && intent.getClipData() == null)) &&
                       swingWebViewControl.getCameraImageUri() != null &&
                       DocumentFile.fromSingleUri(this,swingWebViewControl.getCameraImageUri()).exists() &&
                       DocumentFile.fromSingleUri(this,swingWebViewControl.getCameraImageUri()).length() > 0){
                if(intent == null) {
                    intent = new Intent();
                }
                if(intent.getData() == null) {
                    intent.setData(swingWebViewControl.getCameraImageUri());
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                    chromeClient.filePathCallback.onReceiveValue(results);
                }
                chromeClient.filePathCallback = null;
                // Clears the capture URI so that a later empty result cannot pick up the same file
                // again.
                swingWebViewControl.setCameraImageUri(null);
            } else if((intent == null || (intent.getData() == null && intent.getClipData() == null)) &&
                      swingWebViewControl.getVideoCaptureImageUri() != null &&
                      DocumentFile.fromSingleUri(this,swingWebViewControl.getVideoCaptureImageUri()).exists() &&
                      DocumentFile.fromSingleUri(this,swingWebViewControl.getVideoCaptureImageUri()).length() > 0) {
                if(intent == null) {
                    intent = new Intent();
                }
                if(intent.getData() == null) {
                    intent.setData(swingWebViewControl.getVideoCaptureImageUri());
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                    chromeClient.filePathCallback.onReceiveValue(results);
                }
                chromeClient.filePathCallback = null;
                swingWebViewControl.setVideoCaptureImageUri(null);
            } else if(intent != null && intent.getClipData() != null) {
                results = new Uri[intent.getClipData().getItemCount()];
                for (int i = 0; i < intent.getClipData().getItemCount(); i++) {
                    results[i] = intent.getClipData().getItemAt(i).getUri();
                }
                chromeClient.filePathCallback.onReceiveValue(results);
                chromeClient.filePathCallback = null;
            } else {
                Uri lastUri = null;
                if(intent == null) {
                    // With no intent at all, the camera file is preferred over the video file; if
                    // neither exists with content, the method returns here.
                    if(DocumentFile.fromSingleUri(this,swingWebViewControl.getCameraImageUri()).exists() &&
                            DocumentFile.fromSingleUri(this,swingWebViewControl.getCameraImageUri()).length() > 0){
                        lastUri = swingWebViewControl.getCameraImageUri();
                    } else if (DocumentFile.fromSingleUri(this,swingWebViewControl.getVideoCaptureImageUri()).exists() &&
                            DocumentFile.fromSingleUri(this,swingWebViewControl.getVideoCaptureImageUri()).length() > 0) {
                        lastUri = swingWebViewControl.getVideoCaptureImageUri();
                    }
                    if(lastUri == null) return;
                    results = new Uri[]{lastUri};
                } else {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    } else if(intent.getClipData() != null) {
                        int numSelectedFiles = intent.getClipData().getItemCount();
                        results = new Uri[numSelectedFiles];

                        for (int i = 0; i < numSelectedFiles; i++) {
                            results[i] = intent.getClipData().getItemAt(i).getUri();
                        }
                    }

                }
                chromeClient.filePathCallback.onReceiveValue(results);
                chromeClient.filePathCallback = null;
            }
        } else {
            // A cancelled or failed pick answers the callback with null, so the page's file input
            // resets and the web view accepts another chooser.
            if (chromeClient.filePathCallback != null) {
                chromeClient.filePathCallback.onReceiveValue(null);
                chromeClient.filePathCallback = null;
            }
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Code 303 settles permission requests raised by web pages, 333 resumes startup, and every
     * other code goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (303 == requestCode) {
            // A waiting file chooser receives the raw grant results and is then cleared.
            if (SwingChromeClient.pendingFileChooser != null) {
                SwingChromeClient.pendingFileChooser.onPermissionResult(grantResults);
                SwingChromeClient.pendingFileChooser = null;
            }
            // Only the first grant result decides. A pending PermissionRequest is granted every
            // resource it asked for; a HashMap of type "location" holds a geolocation origin and
            // callback, invoked with retain set to false so the choice is not remembered.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    Object pendingRequest = SwingChromeClient.pendingPermissionRequest;
                    if (pendingRequest != null) {
                        if (pendingRequest instanceof PermissionRequest) {
                            PermissionRequest request = (PermissionRequest) pendingRequest;
                            request.grant(request.getResources());
                        } else if (pendingRequest instanceof HashMap) {
                            HashMap map = (HashMap) pendingRequest;
                            if ("location".equals(map.get("type"))) {
                                String origin = (String) map.get("origin");
                                ((GeolocationPermissions.Callback) map.get("callback")).invoke(origin, true, false);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Object pendingRequest = SwingChromeClient.pendingPermissionRequest;
                if (pendingRequest instanceof PermissionRequest) {
                    ((PermissionRequest) pendingRequest).deny();
                } else if (pendingRequest instanceof HashMap) {
                    HashMap map = (HashMap) pendingRequest;
                    if ("location".equals(map.get("type"))) {
                        String origin = (String) map.get("origin");
                        ((GeolocationPermissions.Callback) map.get("callback")).invoke(origin, false, false);
                    }
                }
            }
            // Cleared in both outcomes, so each request is answered once.
            SwingChromeClient.pendingPermissionRequest = null;
        } else if (requestCode == permissionRequestCode) {
            // Startup continues whether or not the user granted anything.
            loadApp();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Back closes the side menu first, then steps back inside an open popup or closes it; a popup
     * container that is INVISIBLE swallows the press; otherwise the main page goes back or the
     * exit check runs.
     */
    @Override
    public void onBackPressed() {
        if (menuLayout.isShown()) {
            menuLayout.setVisibility(View.GONE);
        } else if (this.windowProgressBar.getVisibility() == View.VISIBLE) {
            if (!popupWebView.canGoBack()) {
                ClosePopupWindow();
            } else {
                popupWebView.goBack();
            }
        } else if (this.windowProgressBar.getVisibility() != View.GONE) {

        } else {
            if (!mainWebView.canGoBack()) {
                checkAppExit();
            } else {
                WebBackForwardList history = mainWebView.copyBackForwardList();
                // When the only earlier entry is not about:blank, the page simply goes back; when
                // it is about:blank, left by ShowErrorPage, history is cleared and the exit check
                // runs instead of returning to the blank page.
                if(history.getSize() >= 2 && history.getCurrentIndex() == 1 ) {
                    if( ! "about:blank".equals(history.getItemAtIndex(0).getOriginalUrl()) ) {
                        goBackForWebView();
                    } else {
                        mainWebView.clearHistory();
                        checkAppExit();
                    }
                } else {
                    goBackForWebView();
                    // After going back, an offline device gets a toast and the error layout is
                    // left as it is; online, the error layout is hidden.
                    if (NetworkUtils.isOffline(this.appContext)) {
                        Toast.makeText(getApplicationContext(), "No Internet!", Toast.LENGTH_SHORT).show();
                    } else {
                        errorLayout.setVisibility(View.GONE);
                    }
                }
            }
        }

    }

    public void goBack() {
        if (mainWebView.canGoBack()) {
            mainWebView.goBack();
        }
    }

    public void goForward() {
        if (mainWebView.canGoForward()) {
            mainWebView.goForward();
        }
    }

    public void goHome() {
        mainWebView.loadUrl(homeUrl);
        menuLayout.setVisibility(View.GONE);
    }

    public void goToBookmarkList() {
        final Intent intent = new Intent(this, Bookmarks.class);
        startActivity(intent);
    }

    public void goToNotificationList() {
        final Intent intent = new Intent(this, NotificationList.class);
        startActivity(intent);
    }

    public void goToSetting() {
        final Intent intent = new Intent(this, Settings2.class);
        startActivity(intent);
    }

    /**
     * Click handler taking a View; opens the bookmark list just as goToBookmarkList does.
     */
    public void OpenBookmark(View view) {
        startActivity(new Intent(this, Bookmarks.class));
    }


    /**
     * On UP, the bar slides down by its own height and fades out over 150 ms, then becomes GONE;
     * on DOWN it slides back and fades in over 200 ms. Both do nothing unless bottomNavAutoHide is
     * set.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if(!bottomNavAutoHide) {
                return;
            }
            bottomNav.animate()
                    .translationY(bottomNav.getHeight())
                    .alpha(0f)
                    .setDuration(150)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            bottomNav.setVisibility(View.GONE);
                        }
                    });
        } else if(scrollState == ScrollState.DOWN) {
            if(!bottomNavAutoHide) {
                return;
            }
            bottomNav.animate()
                    .translationY(0)
                    .alpha(1f)
                    .setDuration(200)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            bottomNav.setVisibility(View.VISIBLE);
                        }
                    });
        }
    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    @Override
    public void finish() {
        // Swaps in an empty intent before finishing, so whatever reads getIntent afterwards no
        // longer sees the launch extras.
        Intent data = new Intent();
        setIntent(data);
        super.finish();
    }

    /**
     * Resolves a drawable name to its id in this package; getIdentifier returns 0 when no drawable
     * has that name.
     */
    private int getResource(String resourceName, Context context)
            throws PackageManager.NameNotFoundException {
        Context remotePackageContext = context.createPackageContext(context.getPackageName(), 0);
        return remotePackageContext.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
    }

    @Override
    public void createPopupWindow(WebView view, boolean isDialog, Message resultMsg) {
        if (view == null) {
            return;
        }
        // Points the shared prefs field at this screen's private preferences; onProgressChanged
        // reads "proshow" through the same field, so it sees this flag from now on.
        prefs = this.getPreferences(MODE_PRIVATE);
        prefs.edit().putString("proshow", "show").apply();
        this.windowProgressBar.setVisibility(View.VISIBLE);
        mainWebView.setAlpha(0.0f);
        overlay.setVisibility(View.VISIBLE);
        bottomNav.setVisibility(View.GONE);
        // The previous popup is only detached, not destroyed; it stays on the stack so
        // ClosePopupWindow can attach it again.
        if (this.popupWebView != null)
            this.webContainer.removeView(this.popupWebView);
        this.popupWebView = new SwingWebView(appContext, false);
        ((SwingWebView) this.popupWebView).setSubWebView(true);
        popupStack.push(this.popupWebView);
        WebSettings settings = this.popupWebView.getSettings();
        // The popup may itself open further windows, which come back through this method and nest
        // on the stack.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        final CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(popupWebView, true);
        }
        popupWebView.setHorizontalScrollBarEnabled(false);
        popupWebView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        popupWebView.addJavascriptInterface(new BlobDownloader(WebActivity.this),"Android");

        SwingWebViewClient wClient = new SwingWebViewClient(WebActivity.this);
        wClient.callback = this;
        this.popupWebView.setWebViewClient(wClient);
        // The popup's chrome client ignores titles and forwards progress to this screen's
        // onProgressChanged.
        SwingChromeClient popupClient = new SwingChromeClient(this,this.swingWebViewControl,new ChromeListener() {
            @Override
            public void onReceivedTitle(WebView view, String title) {

            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                try{
                    WebActivity.this.onProgressChanged(view, newProgress);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        this.popupWebView.setWebChromeClient(popupClient);
        this.popupWebView.addJavascriptInterface(popupClient, "_VideoEnabledWebView");

        this.popupWebView.setDownloadListener(new DownloadHandler(this,popupWebView));
        popupWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                //Get the webView HitTestResult
                WebView.HitTestResult result = ((WebView) view).getHitTestResult();

                //Check if the clicked item is a IMAGE or an IMAGE with URL
                if (result.getType() == WebView.HitTestResult.IMAGE_TYPE ||
                        result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    //Instantiate the Alert Dialog
                    androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(WebActivity.this);
                    alertDialog.setItems(new String[]{getResources().getString(R.string.save_photo)}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            //When user click on the item, download the image to user phone
                            ImageSaver saver = new ImageSaver(WebActivity.this);
                            saver.save(result.getExtra(),"download_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".jpg");

                        }
                    });
                    alertDialog.show();
                    return true;
                }
                return false;
            }
        });
        // The view is attached and configured before the transport hands it over, so the new
        // window loads into a fully set-up web view.
        this.webContainer.addView(this.popupWebView);
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(this.popupWebView);
        resultMsg.sendToTarget();
    }

    @Override
    public void closeSubWebView() {
        ClosePopupWindow();
    }
    /**
     * Closes one popup level. With [A, B] on the stack, B is destroyed and A is attached again;
     * closing once more destroys A, restores the main view and the bottom bar, resets "proshow"
     * and empties the container.
     */
    public void ClosePopupWindow() {
        if (popupStack.isEmpty()) {
            return;
        }

        if (popupStack.size() > 1) {
            popupStack.pop();
            popupWebView.destroy();
            webContainer.removeView(popupWebView);
            popupWebView = popupStack.peek();
            webContainer.addView(popupWebView);
        } else {
            mainWebView.setAlpha(10.0f);
            overlay.setVisibility(View.GONE);
            if(!AppConfig.hideBottomNav) {
                bottomNav.setVisibility(View.VISIBLE);
            }
            windowProgressBarInner.setVisibility(View.GONE);
            simpleProgressBar.setVisibility(View.GONE);
            prefs = this.getPreferences(MODE_PRIVATE);
            prefs.edit().putString("proshow", "noshow").apply();
            this.webContainer.removeAllViews();
            this.windowProgressBar.setVisibility(View.GONE);

            popupWebView.destroy();

            popupStack.clear();
        }

    }

    /**
     * Dispatches a command string from a broadcast, the menu or the toolbar: http(s) URLs, named
     * actions such as home, share, bookmark, menu, back and forward, and anything else as an
     * ACTION_VIEW intent. Any exception, such as no app handling that intent, ends in a toast with
     * its message.
     */
    public void HandleIntent(String command) {
        try {
            if (command.equals("refresh")) {
                mainWebView.reload();
            } else if (command.startsWith("http://") | command.startsWith("https://")) {
                // A URL ending in "#target=_blank" opens through window.open in the page, and
                // "#target=_system" goes to an outside app; any other target loads the full
                // string, suffix included.
                int targetIndex = command.lastIndexOf("#target");
                if (targetIndex >= 0) {
                    // the target name follows "#target" and one separator character
                    String target = command.substring(targetIndex + "#target".length() + 1);
                    String url = command.substring(0, targetIndex);
                    if ("_blank".equals(target)) {
                        mainWebView.evaluateJavascript("window.open('" + url + "')", new ValueCallback() {
                            @Override
                            public void onReceiveValue(Object s) {
                            }
                        });
                    } else if ("_system".equals(target)) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } else {
                        mainWebView.loadUrl(command);
                    }
                } else {
                    mainWebView.loadUrl(command);
                }
                menuLayout.setVisibility(View.GONE);
            } else if (command.equals("home")) {
                mainWebView.loadUrl(homeUrl);
                menuLayout.setVisibility(View.GONE);
            } else if (command.equals("notification")) {
                startActivity(new Intent(this, NotificationList.class));
            } else if (command.equals("bookmark-list")) {
                startActivity(new Intent(this, Bookmarks.class));
            } else if (command.equals("share")) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, mainWebView.getUrl());
                intent.setType("text/plain");
                startActivity(Intent.createChooser(intent, null));
            } else if (command.equals("setting")) {
                startActivity(new Intent(this, Settings2.class));
            } else if (command.equals("bookmark")) {
                saveBookmark();
            } else if (command.equals("menu")) {
                if (menuLayout.getVisibility() != View.VISIBLE) {
                    menuLayout.setVisibility(View.VISIBLE);
                } else {
                    menuLayout.setVisibility(View.GONE);
                }
            } else if (command.equals("back")) {
                if (mainWebView.canGoBack()) {
                    WebBackForwardList history = mainWebView.copyBackForwardList();
                    // Refuses to go back onto a leading about:blank entry, matching the back icon
                    // logic in BuildToolBar.
                    if (history.getSize() >= 2 && history.getCurrentIndex() == 1
                            && "about:blank".equals(history.getItemAtIndex(0).getOriginalUrl())) {
                        return;
                    }
                    mainWebView.goBack();
                }
            } else if (command.equals("forward")) {
                if (mainWebView.canGoForward()) {
                    mainWebView.goForward();
                }
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(command));
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(appContext, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Both orientations fall through with no work beyond the superclass call.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                break;

        }
    }

    /**
     * Closes every popup at once, destroying each on the stack, then restores the main view
     * exactly as the last-popup branch of ClosePopupWindow does.
     */
    public void onClickButtonClosePopupWindow(View view) {
        if (popupStack.empty()) {
            popupWebView.destroy();
        } else {
            while (!popupStack.empty()) {
                WebView wv = popupStack.pop();
                wv.destroy();
            }
        }
        popupStack.clear();

        mainWebView.setAlpha(10.0f);
        overlay.setVisibility(View.GONE);
        if(!AppConfig.hideBottomNav) {
            bottomNav.setVisibility(View.VISIBLE);
        }
        windowProgressBarInner.setVisibility(View.GONE);
        simpleProgressBar.setVisibility(View.GONE);
        prefs = this.getPreferences(MODE_PRIVATE);
        prefs.edit().putString("proshow", "noshow").apply();

        this.webContainer.removeAllViews();
        this.windowProgressBar.setVisibility(View.GONE);
    }

    /**
     * Serves both the main page and the popups. At 100 it hides the loading dialog, or else the
     * popup spinner and the horizontal bar; below 100 it shows them. The popup spinner follows
     * progress only while "proshow" is "show", that is, while a popup is open.
     */
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        String show_progress = prefs.getString("proshow", "");
        if(progressVisible) {
            progressBar.setProgress(newProgress);
        }
        if (newProgress == 100) {
            // The dialog is used only when it was built in onCreate and AppConfig still asks for
            // it.
            if(loadingDialog != null && AppConfig.showLoadingDialog) {
                loadingDialog.hide();
            } else {
                if (show_progress.equals("show")) {
                    windowProgressBarInner.setVisibility(View.GONE);
                }
                try {
                    if(progressVisible) {
                        progressBar.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else {
            if(loadingDialog != null && AppConfig.showLoadingDialog) {
                // when show dialog, don't show progress bar
                loadingDialog.show();
            } else {
                if (show_progress.equals("show")) {
                    windowProgressBarInner.setVisibility(View.VISIBLE);
                }
                try {
                    if(progressVisible) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the new one.
        setIntent(intent);
        processDataByCustomUrl(intent);
        String push_data =  getIntent().getStringExtra("push_data");

        if(push_data != null && !"".equals(push_data)) {
            HashMap data = null;
            try {
                data = JsonUtils.toMap(new JSONObject(push_data));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (data != null) {
                // Unlike loadApp, the result of handleMessageLink is ignored here, so no fallback
                // page is loaded.
                ServerApi.handleMessageLink(data,this);
            }

            intent.removeExtra("push_data");
        }

    }

    /**
     * Acts on a data URI. An http or https VIEW link loads and sets urlFromLinkLoaded but returns
     * false. A "function=command" query passes "linkUrl" to swingDeviceScript.handleCommand,
     * quoted by JSONObject.quote; for example linkUrl=home becomes handleCommand("home"). An
     * own-site "url" parameter loads that page. Returns true only in the last two cases.
     */
    private boolean processDataByCustomUrl(Intent intent) {
        String action = intent.getAction();

        Uri data = intent.getData();
        if(intent.getData() != null) {
            if (Intent.ACTION_VIEW.equals(action) && data != null && data.getScheme().indexOf("http") >= 0) {
                urlFromLinkLoaded = true;
                getMainWebView().loadUrl(data.toString());
            } else if ("command".equals(intent.getData().getQueryParameter("function"))) {
                String linkUrl = intent.getData().getQueryParameter("linkUrl");
                getMainWebView().evaluateJavascript("swingDeviceScript.handleCommand(" + JSONObject.quote(String.valueOf(linkUrl)) + ")",null);
                return true;
            } else if (AppConfig.isOwnPage(intent.getData().getQueryParameter("url"))) {
                String url = intent.getData().getQueryParameter("url");
                getMainWebView().loadUrl(url);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onResume() {
        // A pending push payload is handled once and cleared before the screen resumes.
        if (getPushData() != null) {
            HashMap data = null;
            try {
                data = JsonUtils.toMap(getPushData());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (data != null) {
                ServerApi.handleMessageLink(data, this);
            }
            setPushData(null);
        }
        if (restartPending) {
            // finish() replaces the intent with an empty one: restart with the one this screen had
            Intent restartIntent = getIntent();
            // Zero-duration transitions around finish and start make the restart look instant.
            overridePendingTransition(0, 0);
            finish();
            overridePendingTransition(0, 0);
            startActivity(restartIntent);
            overridePendingTransition(0, 0);
            restartPending = false;
        }
        // The lifecycle hook's resume runs after the superclass has resumed.
        super.onResume();

        if(lifecycleHook != null) {
            lifecycleHook.resume();
        }
    }

    @Override
    public void onPause() {
       super.onPause();
       if(lifecycleHook != null) {
            lifecycleHook.pause();
       }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        // Wrapped because unregistering a receiver that was never registered throws, which happens
        // when onCreate stopped before registering it.
        try {
            unregisterReceiver(intentReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Starts a fresh instance with a new, empty intent, unlike the restartPending path, which
     * keeps the current one.
     */
    public void restartActivityWithNewIntent() {
        Intent intent = new Intent(this, WebActivity.class);
        finish();
        startActivity(intent);
    }

    @Override
    public WebViewCallback.WebViewEventResult webViewEvent(View view, HashMap data, String event) {
        // The bridge's result is returned unchanged; of all events, only a load error in the main
        // web view adds work here, showing the error page, while popup errors do not.
        WebViewCallback.WebViewEventResult result = bridge.webViewEvent(this,view,data,event);
        if("shouldOverrideUrlLoading".equals(event)) {

        } else if("shouldOverrideUrlLoading-request".equals(event)) {

        } else if("onReceivedError".equals(event) && view == mainWebView) {
            ShowErrorPage((String) data.get("url"), (String) data.get("description"));
        }
        return result;
    }

    @Override
    public void webViewChange(View view, String url, String event) {
        if("onPageStarted".equals(event)) {
            // The local variable hides the field. Whichever way UpdateBookMarkIcon returns, the
            // toolbar is rebuilt, so every page start refreshes the back, forward and bookmark
            // icons.
            boolean isBookmarked = false;
            try {
               isBookmarked =  UpdateBookMarkIcon();
               if(!isBookmarked) {
                   RebuildToolbar();
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
        }
    }

    public void goHomeOnError(View view) {
        if (NetworkUtils.isOffline(appContext)) {
            Toast.makeText(getApplicationContext(), getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
        } else {
            mainWebView.loadUrl(homeUrl);
            errorLayout.setVisibility(View.GONE);
        }
    }

    /**
     * finishAffinity also closes the activities below this one in the task that share its
     * affinity.
     */
    public void ExitOnError(View view) {
        this.finishAffinity();
    }

    /**
     * Returns false, after showing a dialog whose OK finishes the screen, when running "su" starts
     * without an exception. With a debugger attached it resolves a fixed address on a background
     * thread and exits the process unless the reverse lookup returns one fixed host name.
     * Otherwise it returns true.
     */
    private boolean validationApps() {
        boolean isRooted = false;
        try {
            Runtime.getRuntime().exec("su");
            isRooted = true;
        } catch (Exception e) {
        }
        if(isRooted) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.setMessage("rooting alert");
            builder.show();
            return  false;
        } else if(Debug.isDebuggerConnected()) {
           final InetAddress inetAddress;
            try {
                // getByName on a numeric address parses it without a network lookup; the slow
                // reverse lookup runs on the thread below.
                inetAddress = InetAddress.getByName("192.168.1.1");
            } catch (UnknownHostException e) {
                throw new RuntimeException(e);
            }
            Thread thread = new Thread() {
                public void run() {
                    String hostname = inetAddress.getCanonicalHostName();
                    if(!"router.asus.com".equals(hostname)){
                        System.exit(0);
                    }
                    System.out.println(hostname);
                }
            };

            thread.start();

           return true;
        } else {
            return true;
        }
    }

    private void showProgress() {

        // A non-cancelable loader dialog, kept in currentDialog so it can be reached later.
        currentDialog = new Dialog(this);
        currentDialog.setContentView(R.layout.loader_layout);
        currentDialog.setCancelable(false);
        currentDialog.show();
    }

    private void ShowBookmarkDialogue() {
        currentDialog = new Dialog(this);
        currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        currentDialog.setContentView(R.layout.bookmark_prompt);
        currentDialog.show();
    }



    public void Ratenow(View v) {
        throw null;
    }

    public void RatingNotnow(View v) {
        throw null;
    }

    /**
     * Re-applies AppConfig's bottom bar choice at runtime; unlike onCreate, the always-visible
     * case also resets bottomNavAutoHide to false.
     */
    public void updateAppForUi() {
        if(AppConfig.hideBottomNav) {
            bottomNavAutoHide = false;
            bottomNav.setVisibility(View.GONE);
        } else if(AppConfig.autoHideBottomNav){
            bottomNav.setVisibility(View.VISIBLE);
            bottomNavAutoHide = true;
        } else {
            bottomNavAutoHide = false;
            bottomNav.setVisibility(View.VISIBLE);
        }
    }

    // interface
    public LifecycleHook lifecycleHook;
    /**
     * Optional hooks supplied by getCustomCommandInterfaceImpl: create runs in onCreate before the
     * app checks, resume after super.onResume and pause after super.onPause.
     */
    public interface LifecycleHook {
        public void resume();
        public void pause();
        public void create(Bundle savedInstanceState);
    }


    /**
     * Returns true when context or permissions is null, or when the list is empty, because nothing
     * is checked; otherwise it returns false at the first permission not granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Compares the server's "version_value" with the installed versionName as doubles: "2.1"
     * against "2.0" offers an update unless "update_flag" is "I". Missing keys or a non-numeric
     * version are caught and printed.
     */
    private void checkVersion() {
        try {
            JSONObject misc_data = AppSession.instance.data;
            if (misc_data == null) return;
            JSONObject versionInfo = misc_data.getJSONObject("version_info");
            String versionId = versionInfo.getString("version_id");
            String version_value = versionInfo.getString("version_value");
            String update_flag = versionInfo.getString("update_flag");
            String marketStat = versionInfo.getString("and_market_stat");

            PackageInfo pInfo = null;
            try {
                pInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            String version = pInfo.versionName;

            if(Double.valueOf(version_value) > Double.valueOf(version)) {
                if(!"I".equals(update_flag)) {
                    updateChecker.showUpdate(this,update_flag);
                }
            }
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
    }

    public void doBookmark() {
        saveBookmark();
    }

    /**
     * Reads the "_data" column of the first row for the content URI and always closes the cursor,
     * even on failure.
     */
    public String getPathFromUri(Uri uri) {
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        try {
            //Cursor Move To Next First Row
            cursor.moveToNext();

            String path = cursor.getString(cursor.getColumnIndex("_data"));

            return path;
        } finally {
            //Cursor Close
            cursor.close();
        }
    }

    /**
     * createTempFile adds its own random digits between the timestamped prefix and ".jpg", so
     * files created in the same second do not collide.
     */
    private File createImageFile() throws IOException {
        return File.createTempFile("img_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_",
                ".jpg", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
    }

    /**
     * Deletes any file already at the target in public Downloads, queues the download, and
     * registers a receiver that opens the installer when this download completes.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void downloadUpdate(final Context caller, String fileName, String url) {
        //set downloadmanager
        final String destination = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+ "/";
        DownloadManager downloadmanager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(url);
        //set filepath
        final String outputPath = destination + fileName;
        //set the download destination
        final Uri destinationUri = Uri.parse("file://" + outputPath);
        final File outputFile = new File(outputPath);

        if(outputFile.exists()) {
            outputFile.delete();
        }

        //set download request
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setDestinationUri(destinationUri);
        //enqueue download
        final long downloadId = downloadmanager.enqueue(request);


        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // only this download
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) return;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                    Uri file = FileProvider.getUriForFile(context,caller.getPackageName()+".fileprovider",outputFile);
                    Intent promptInstall = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(file, downloadmanager.getMimeTypeForDownloadedFile(downloadId));
                    promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    WebActivity.this.startActivity(promptInstall);
                } else {
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    install.setDataAndType(destinationUri,
                            "application/vnd.android.package-archive");
                    WebActivity.this.startActivity(install);
                }
                // The receiver removes itself after handling its own download, so it fires once.
                unregisterReceiver(this);
            }
        };

        //register receiver for when .apk download is complete
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

    }

    /**
     * Same check as checkAppExit, but for backEvent: a page that registered a handler does its own
     * back navigation, otherwise the web view goes back.
     */
    private void goBackForWebView() {
        mainWebView.evaluateJavascript("( window.swingWebViewPlugin == null ) ? false : (typeof swingWebViewPlugin.eventStore['backEvent'] == 'function')",
                new ValueCallback() {
                    @Override
                    public void onReceiveValue(Object s) {
                        if( "true".equals(s) ) {
                            mainWebView.evaluateJavascript("swingWebViewPlugin.eventStore['backEvent']();", null);
                        } else {
                            mainWebView.goBack();
                        }
                    }
                });
    }


    private void ShowErrorPage(String url,String description) {
        // Blanks the page so the failed content is not shown; this leaves the about:blank history
        // entry that the back logic skips.
        mainWebView.loadUrl("about:blank");
        try {
            ClosePopupWindow();
        } catch (Exception e) {
            e.printStackTrace();
        }
        errorLayout.setVisibility(View.VISIBLE);
        errorInfoText.setText(description);
        // The listener is replaced on each error so Reload retries the URL that failed last;
        // offline, it only shows a toast and the error layout stays.
        reloadButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (NetworkUtils.isOffline(appContext)) {
                            Toast.makeText(getApplicationContext(), getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
                        } else {
                            mainWebView.loadUrl(url);
                            errorLayout.setVisibility(View.GONE);
                        }
                    }
                });
    }



    // share feature
    private void ShareItem(String url, String title, String chooserTitle) {
        // The title goes in as the message subject, and chooserTitle heads the system chooser.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, url);
        startActivity(Intent.createChooser(intent, chooserTitle));
    }
}
