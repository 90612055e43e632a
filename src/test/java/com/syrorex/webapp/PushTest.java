package com.syrorex.webapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.onesignal.OneSignal;
import com.syrorex.webapp.activity.Splash;
import com.syrorex.webapp.activity.WebActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import app.core.AppConfig;
import app.core.AppSession;
import app.server.ServerApi;
import appserver.AppServer;
import model.UserInfo;

/** Push subscription and opened pushes, the OneSignal stand-in playing the push service. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    static final String SITE = "http://www.webapp.example/";
    /**
     * Link prefix whose function parameter picks the action: app_page opens the page given as
     * linkUrl, and command runs linkUrl as a command.
     */
    static final String NAVI = "https://cdn.example/public_src/html/api/menu_navi.html?function=";
    AppServer server;

    @Before
    public void start() {
        // Each test gets its own server, and its base URL becomes AppConfig.server so the app's
        // requests reach it.
        server = AppServer.start(0, null);
        AppConfig.server = server.baseUrl();
        // Static values a previous test may have set are reset, so each test starts from the same
        // state.
        AppConfig.launchUrl = null;
        WebActivity.restartPending = false;
        AppSession.instance.userInfo = null;
    }

    @After
    public void stop() {
        server.stop();
        // Clears the user so a later subscription change does not post a key for it.
        AppSession.instance.userInfo = null;
    }

    /** token>user_db_id of each device key posted; each app object of this JVM still observes the stand-in, so each posts. */
    Set<String> posted() {
        // The TreeSet sorts the keys and drops the duplicates from several app objects, so the
        // result compares as one string such as "[p1>7, p3>7]".
        Set<String> keys = new TreeSet<>();
        // Copies while holding the list's lock, so a key recorded meanwhile does not disturb the
        // iteration.
        synchronized (server.deviceKeys) {
            for (Map<String, String> key : server.deviceKeys) keys.add(key.get("token") + ">" + key.get("user_db_id"));
        }
        return keys;
    }

    @Test
    public void onlySubscribingPostsThePlayerId() {
        // Every key posted in this test pairs its token with user id 7.
        UserInfo user = new UserInfo();
        user.userDbId = "7";
        AppSession.instance.userInfo = user;
        // Trace: false gives no post; true with p1 is a new subscription and posts p1; true with
        // p2 while already subscribed posts nothing; false unsubscribes but keeps the token.
        OneSignal.changeSubscription(false, null);
        OneSignal.changeSubscription(true, "p1");
        OneSignal.changeSubscription(true, "p2");
        OneSignal.changeSubscription(false, null);
        // The token is still p1: neither the second subscribed call nor the unsubscribe replaced
        // it.
        assertEquals("p1", AppSession.instance.deviceToken);
        // Subscribing again after the unsubscribe counts as new, so p3 is posted and becomes the
        // token.
        OneSignal.changeSubscription(true, "p3");
        // Posts arrive asynchronously, so the test waits until both are recorded before comparing.
        AppRunner.idleUntil(() -> posted().contains("p1>7") && posted().contains("p3>7"));
        // p2 is absent, which shows that a change while already subscribed posts nothing.
        assertEquals("[p1>7, p3>7]", posted().toString());
        assertEquals("p3", AppSession.instance.deviceToken);
    }

    @Test
    public void openedPushReachesTheMainScreenOpenOrNot() throws Exception {
        ActivityController<WebActivity> main = AppRunner.launch(WebActivity.class, new Intent(AppRunner.app(), WebActivity.class));
        AppRunner.allowPermissions(main.get());
        OneSignal.openNotification("T", "B", new JSONObject().put("linkUrl", SITE + "pushed"));
        // With the main screen alive, the app answers by starting WebActivity again instead of
        // opening a new route.
        Intent back = AppRunner.nextStarted();
        assertEquals(WebActivity.class.getName(), back.getComponent().getClassName());
        main.pause().newIntent(back).resume(); // as a phone hands a singleTask screen its intent
        assertEquals(SITE + "pushed", shadowOf(main.get().mainWebView).getLastLoadedUrl());

        // closed: through Splash to a new main screen, which keeps the push's app page (no home page over it)
        main.get().finish();
        shadowOf(AppRunner.app()).clearNextStartedActivities(); // the first screen's permission prompt
        OneSignal.openNotification("T", "B", new JSONObject().put("linkUrl", NAVI + "app_page&linkUrl=" + SITE + "page"));
        // With no main screen, the push starts Splash, which in turn starts WebActivity.
        Intent splash = AppRunner.nextStarted();
        assertEquals(Splash.class.getName(), splash.getComponent().getClassName());
        AppRunner.launch(Splash.class, splash);
        WebActivity web = AppRunner.launch(WebActivity.class, AppRunner.nextStarted()).get();
        AppRunner.allowPermissions(web);
        // The pushed page is the last URL loaded, so no home page replaced it.
        assertEquals(SITE + "page", shadowOf(web.mainWebView).getLastLoadedUrl());
    }

    /**
     * Builds a push payload: the alert uses title and body when there is no link.
     */
    static HashMap<String, Object> push(String linkUrl) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("linkUrl", linkUrl);
        map.put("title", "Hello");
        map.put("body", "World");
        return map;
    }

    @Test
    public void messageLinkOpensPageRunsCommandOrLinkElseAlerts() {
        WebActivity web = AppRunner.startApp(null);
        ShadowWebView page = shadowOf(web.mainWebView);
        // the result says whether the main WebView still needs its own page
        assertFalse(ServerApi.handleMessageLink(push(NAVI + "app_page&linkUrl=" + Uri.encode(SITE + "p")), web));
        assertEquals(SITE + "p", page.getLastLoadedUrl());
        // A command runs as script in the page and returns true.
        assertTrue(ServerApi.handleMessageLink(push(NAVI + "command&linkUrl=refresh"), web));
        assertEquals("swingDeviceScript.handleCommand(\"refresh\")", page.getLastEvaluatedJavascript());
        assertFalse(ServerApi.handleMessageLink(push(SITE + "q"), web));
        assertEquals(SITE + "q", page.getLastLoadedUrl());
        // The target=_blank fragment is removed and the link opens through window.open instead of
        // loading.
        assertTrue(ServerApi.handleMessageLink(push(SITE + "r#target=_blank"), web));
        assertEquals("window.open('" + SITE + "r')", page.getLastEvaluatedJavascript());

        // A null link shows an alert with the push's title and body, and returns true.
        assertTrue(ServerApi.handleMessageLink(push(null), web));
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Hello", ((TextView) alert.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("World", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertEquals(web.getString(R.string.confirm), alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The condition holds at once, so this only lets the queued dismissal run before the
        // check.
        AppRunner.idleUntil(() -> true);
        assertFalse(alert.isShowing());
    }
}
