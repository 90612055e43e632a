/*
 * Exercises the main web screen's navigation: deep links, text commands run through HandleIntent,
 * the menu and bottom toolbar, bookmarks and the Bookmarks screen, and the restart after a
 * settings change. Commands are plain strings such as refresh, back or a URL; tests also send them
 * through deep links, toolbar and menu rows and a local handle_intent broadcast. Bookmarks are
 * three parallel JSON arrays (links, title, webhost) in PREFERENCES_NAME, so every add and delete
 * must keep them aligned by index. The toolbar's bookmark icon shows whether the current page is
 * in links.
 */
package com.syrorex.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Switch;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syrorex.webapp.activity.Bookmarks;
import com.syrorex.webapp.activity.LoginActivity;
import com.syrorex.webapp.activity.NotificationList;
import com.syrorex.webapp.activity.Settings2;
import com.syrorex.webapp.activity.WebActivity;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import app.core.AppConfig;
import model.MenuItem;
import model.ToolbarItem;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The configured home page, loaded on a plain launch and by the home command.
     */
    static final String HOME = "http://www.webapp.example/";
    WebActivity web;
    ShadowWebView page;

    @Before
    public void start() {
        // Static launch state is reset before each test, so a deep link or pending restart left by
        // an earlier test cannot change what a launch loads.
        AppConfig.launchUrl = null;
        WebActivity.restartPending = false;
    }

    WebActivity startApp(Intent launch) {
        web = AppRunner.startApp(launch);
        // The WebView's shadow records loads, script runs and history for the assertions.
        page = shadowOf(web.mainWebView);
        return web;
    }

    @Test
    public void deepLinksOpenTheirPage() {
        startApp(new Intent(Intent.ACTION_VIEW, Uri.parse("syrorexwebapp://open?url=http://www.webapp.example/news")));
        assertEquals("http://www.webapp.example/news", page.getLastLoadedUrl());

        web.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("syrorexwebapp://open?url=http://www.webapp.example/a")));
        assertEquals("http://www.webapp.example/a", page.getLastLoadedUrl());
        // function=command with linkUrl runs the command through the page's script.
        web.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("syrorexwebapp://open?function=command&linkUrl=refresh")));
        assertEquals("swingDeviceScript.handleCommand(\"refresh\")", page.getLastEvaluatedJavascript());
        // An https link to the home host opens as it is.
        web.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.webapp.example/b")));
        assertEquals("https://www.webapp.example/b", page.getLastLoadedUrl());

        // another site's address does not open from outside
        startApp(new Intent(Intent.ACTION_VIEW, Uri.parse("syrorexwebapp://open?url=https://other.example/")));
        assertEquals(HOME, page.getLastLoadedUrl());
        web.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("syrorexwebapp://open?url=https://other.example/")));
        assertEquals(HOME, page.getLastLoadedUrl());

        // a later plain launch opens the home page
        startApp(null);
        assertEquals(HOME, page.getLastLoadedUrl());
    }

    @Test
    public void commandsDoWhatTheirNameSays() {
        startApp(null);
        web.HandleIntent("http://www.webapp.example/x");
        // refresh reloads the page, which the shadow counts.
        web.HandleIntent("refresh");
        assertEquals(1, page.getReloadInvocations());
        page.pushEntryToHistory("http://www.webapp.example/a");
        page.pushEntryToHistory("http://www.webapp.example/b");
        // back and forward move within the two entries pushed above.
        web.HandleIntent("back");
        assertEquals("http://www.webapp.example/a", web.mainWebView.getOriginalUrl());
        web.HandleIntent("forward");
        assertEquals("http://www.webapp.example/b", web.mainWebView.getOriginalUrl());
        web.HandleIntent("menu");
        assertEquals(View.VISIBLE, web.menuLayout.getVisibility());
        // home also closes the menu opened just before.
        web.HandleIntent("home");
        assertEquals(HOME, page.getLastLoadedUrl());
        assertEquals(View.GONE, web.menuLayout.getVisibility());

        web.HandleIntent("share");
        // share starts a chooser that wraps the ACTION_SEND intent, hence EXTRA_INTENT.
        Intent share = AppRunner.lastStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        web.HandleIntent("bookmark-list");
        assertEquals(Bookmarks.class.getName(), AppRunner.lastStarted().getComponent().getClassName());
        web.HandleIntent("notification");
        assertEquals(NotificationList.class.getName(), AppRunner.lastStarted().getComponent().getClassName());
        web.HandleIntent("setting");
        assertEquals(Settings2.class.getName(), AppRunner.lastStarted().getComponent().getClassName());
        // A tel: URI leaves the app as a started activity with that data.
        web.HandleIntent("tel:0123");
        assertEquals("tel:0123", AppRunner.lastStarted().getDataString());

        // the handle_intent broadcast (bookmark and notification screens) runs the command too
        LocalBroadcastManager.getInstance(web).sendBroadcast(new Intent("handle_intent").putExtra("name", "http://www.webapp.example/y"));
        AppRunner.idleUntil(() -> true);
        assertEquals("http://www.webapp.example/y", page.getLastLoadedUrl());
    }

    @Test
    public void targetSplitsUrlFromWhereItOpens() {
        startApp(null);
        // The target fragment decides where a URL opens: _blank runs window.open with the fragment
        // removed, _system hands the URL to another app without it, and _self loads the URL with
        // the fragment kept.
        web.HandleIntent("http://www.webapp.example/p#target=_blank");
        assertEquals("window.open('http://www.webapp.example/p')", page.getLastEvaluatedJavascript());
        web.HandleIntent("https://www.webapp.example/q#target=_system");
        Intent view = AppRunner.lastStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.webapp.example/q", view.getDataString());
        web.HandleIntent("http://www.webapp.example/r#target=_self");
        assertEquals("http://www.webapp.example/r#target=_self", page.getLastLoadedUrl());
    }

    @Test
    public void menuRowRunsItsCommandAndCloses() {
        startApp(null);
        web.HandleIntent("menu");
        // RecyclerView binds rows during layout, so the test waits until row 2 exists.
        AppRunner.idleUntil(() -> web.menuRecycler.findViewHolderForAdapterPosition(2) != null);
        // row 2 is "About", a link
        web.menuRecycler.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals("http://www.webapp.example/about", page.getLastLoadedUrl());
        assertEquals(View.GONE, web.menuLayout.getVisibility());
    }

    @Test
    public void menuParsesHeadersBeforeTheirItems() throws Exception {
        startApp(null);
        web.menuItems.clear();
        // Expected rows: A, which has children, and A1, a MENU action, are type 0 and come before
        // A2. A2's file-url icon names a drawable and becomes an android.resource URI. B's
        // font-icon uses its icon-css URL. C has an empty child list and an svg icon, so it is a
        // plain type 1 row with no icon.
        web.menuAdapter.parseMenu(new JSONArray("[{menuName:'A', menuActionTypeCode:'LINK', linkUrl:'http://a',"
                + " childList:[{menuName:'A1', menuActionTypeCode:'MENU'}, {menuName:'A2', linkMeta:'{\\'icon-type\\':\\'file-url\\',\\'icon-url\\':\\'tb_home\\'}'}]},"
                + " {menuName:'B', menuActionTypeCode:'APP_PAGE', linkMeta:'{\\'icon-type\\':\\'font-icon\\',\\'icon-css\\':\\'http://i/b.png\\'}'},"
                + " {menuName:'C', childList:[], linkMeta:'{\\'icon-type\\':\\'svg\\'}'}]"));
        StringBuilder rows = new StringBuilder();
        for (MenuItem item : web.menuItems) rows.append(item.type).append(item.title).append(' ').append(item.iconUrl).append(", ");
        assertEquals("0A null, 0A1 null, 1A2 android.resource://com.syrorex.webapp/" + R.drawable.tb_home + ", 1B http://i/b.png, 1C null, ", rows.toString());
    }

    /**
     * Drawable references use the app's android.resource URI form with the numeric id.
     */
    static String icon(int id) {
        return "android.resource://com.syrorex.webapp/" + id;
    }

    /**
     * One entry per toolbar button: its url field, then - when the icon is one of the three off
     * drawables, + otherwise.
     */
    String toolbarIcons() {
        StringBuilder icons = new StringBuilder();
        for (ToolbarItem item : web.toolbarItems) icons.append(item.url).append(item.icon.equals(icon(R.drawable.tb_back_off))
                || item.icon.equals(icon(R.drawable.tb_forward_off)) || item.icon.equals(icon(R.drawable.tb_bookmark_off)) ? "- " : "+ ");
        return icons.toString();
    }

    @Test
    public void toolbarButtonRunsItsCommand() {
        startApp(null);
        // Positions follow the order back, forward, home, bookmark, menu, so 4 is menu and 2 is
        // home.
        AppRunner.idleUntil(() -> web.bottomRecycler.findViewHolderForAdapterPosition(4) != null);
        web.bottomRecycler.findViewHolderForAdapterPosition(4).itemView.performClick();
        assertEquals(View.VISIBLE, web.menuLayout.getVisibility());
        web.HandleIntent("http://www.webapp.example/x");
        web.bottomRecycler.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(HOME, page.getLastLoadedUrl());
    }

    @Test
    public void toolbarIconsFollowHistoryAndBookmark() {
        startApp(null);
        assertEquals("back- forward- home+ bookmark- menu+ ", toolbarIcons());
        // An about:blank entry plus one page does not turn back on; a second real page does.
        page.pushEntryToHistory("about:blank");
        page.pushEntryToHistory("http://www.webapp.example/a");
        web.RebuildToolbar();
        assertEquals("back- forward- home+ bookmark- menu+ ", toolbarIcons());
        page.pushEntryToHistory("http://www.webapp.example/b");
        web.RebuildToolbar();
        assertEquals("back+ forward- home+ bookmark- menu+ ", toolbarIcons());
        // Going back from b to a turns forward on and back off again, since the only earlier entry
        // is about:blank.
        web.mainWebView.goBack();
        // isBookmarked drives the bookmark icon directly.
        web.isBookmarked = true;
        web.RebuildToolbar();
        assertEquals("back- forward+ home+ bookmark+ menu+ ", toolbarIcons());
    }

    @Test
    public void bookmarkTogglesTheCurrentPage() {
        startApp(null);
        // The same preferences file the Bookmarks screen reads.
        SharedPreferences saved = web.getSharedPreferences("PREFERENCES_NAME", Context.MODE_PRIVATE);
        web.HandleIntent("http://www.webapp.example/one");
        web.HandleIntent("bookmark");
        // The first bookmark shows a dialog; the later toggles are not checked for one.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        web.HandleIntent("https://news.example/two");
        web.HandleIntent("bookmark");
        // Adding appends to links and webhost in step; webhost holds the host plus /favicon.ico.
        assertEquals("[\"http://www.webapp.example/one\",\"https://news.example/two\"]", saved.getString("links", null));
        assertEquals("[\"www.webapp.example/favicon.ico\",\"news.example/favicon.ico\"]", saved.getString("webhost", null));
        assertEquals("back- forward- home+ bookmark+ menu+ ", toolbarIcons());

        // Bookmarking a page that is already saved removes it from each array at the same index.
        web.HandleIntent("http://www.webapp.example/one");
        web.HandleIntent("bookmark");
        assertEquals("[\"https://news.example/two\"]", saved.getString("links", null));
        assertEquals("[\"news.example/favicon.ico\"]", saved.getString("webhost", null));
        assertEquals("back- forward- home+ bookmark- menu+ ", toolbarIcons());
        assertEquals("[\"https://news.example/two\"]", saved.getString("title", null));
    }

    Bookmarks openBookmarks(int count) {
        Bookmarks list = AppRunner.launch(Bookmarks.class, new Intent(web, Bookmarks.class)).get();
        // Waits for the list to hold count entries and, when there are any, for the last row to be
        // bound.
        AppRunner.idleUntil(() -> list.bookmarks.size() == count && (count == 0 || list.recyclerView.findViewHolderForAdapterPosition(count - 1) != null));
        return list;
    }

    View row(Bookmarks list, int position, int id) {
        return list.recyclerView.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /** Deletes the row at position from a list of count bookmarks with its delete image, answering Yes. */
    void deleteFromList(int count, int position) {
        // bookmark_image2 is the row's delete image; the dialog's positive button confirms.
        row(openBookmarks(count), position, R.id.bookmark_image2).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idleUntil(() -> true);
    }

    @Test
    public void bookmarksScreenOpensAndDeletes() {
        startApp(null);
        Bookmarks list = openBookmarks(0);
        assertEquals(View.VISIBLE, list.emptyView.getVisibility());

        for (String url : new String[] {"http://www.webapp.example/one", "https://news.example/two"}) {
            web.HandleIntent(url);
            web.HandleIntent("bookmark");
        }
        list = openBookmarks(2);
        assertEquals(View.GONE, list.emptyView.getVisibility());
        // Tapping a title loads it in the main WebView and closes the list.
        row(list, 1, R.id.bookmark_title).performClick();
        AppRunner.idleUntil(() -> true);
        assertEquals("https://news.example/two", page.getLastLoadedUrl());
        assertTrue(list.isFinishing());

        // a long press on the title asks to delete, and does not also open the bookmark
        list = openBookmarks(2);
        View title = row(list, 0, R.id.bookmark_title);
        // A touch down, two idled seconds, then a touch up make a long press on the title.
        long down = SystemClock.uptimeMillis();
        title.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        title.dispatchTouchEvent(MotionEvent.obtain(down, down + 2000, MotionEvent.ACTION_UP, 5, 5, 0));
        AppRunner.idleUntil(() -> true);
        // The list stays open, so the press did not also count as a tap.
        assertFalse(list.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idleUntil(() -> true);
        assertEquals("[\"https://news.example/two\"]", web.getSharedPreferences("PREFERENCES_NAME", Context.MODE_PRIVATE).getString("links", null));

        // the second image deletes too
        deleteFromList(1, 0);
        assertEquals("[]", web.getSharedPreferences("PREFERENCES_NAME", Context.MODE_PRIVATE).getString("links", null));

        // titles and hosts repeat: a deleted bookmark takes its own title and host along
        SharedPreferences saved = web.getSharedPreferences("PREFERENCES_NAME", Context.MODE_PRIVATE);
        // Written directly so that two bookmarks share the title News and the host a.example;
        // removing by value would drop the wrong entry.
        saved.edit().putString("links", "[\"http://a.example/1\",\"http://b.example/\",\"http://a.example/2\"]")
                .putString("title", "[\"News\",\"Shop\",\"News\"]")
                .putString("webhost", "[\"a.example/favicon.ico\",\"b.example/favicon.ico\",\"a.example/favicon.ico\"]").apply();
        // Deleting index 2 drops the third entry of each array and keeps the first News and its
        // host.
        deleteFromList(3, 2);
        assertEquals("[\"News\",\"Shop\"]", saved.getString("title", null));
        assertEquals("[\"a.example/favicon.ico\",\"b.example/favicon.ico\"]", saved.getString("webhost", null));

        // a page whose address java.net.URI refuses keeps its place (without a host), so later deletes by index hold
        saved.edit().clear().apply();
        // The | in the first query makes java.net.URI refuse the address, so its host entry is
        // null while the arrays stay aligned.
        for (String url : new String[] {"http://www.webapp.example/search?tags=red|blue", "http://www.webapp.example/bm/c"}) {
            web.HandleIntent(url);
            web.HandleIntent("bookmark");
        }
        assertEquals("[null,\"www.webapp.example/favicon.ico\"]", saved.getString("webhost", null));
        web.HandleIntent("bookmark");
        assertEquals("[\"http://www.webapp.example/search?tags\\u003dred|blue\"]", saved.getString("links", null));
        // It is re-added, then row 1 is deleted from the screen, which removes the same entry by
        // index.
        web.HandleIntent("bookmark");
        deleteFromList(2, 1);
        assertEquals("[\"http://www.webapp.example/search?tags\\u003dred|blue\"]", saved.getString("links", null));
        assertEquals("[null]", saved.getString("webhost", null));
    }

    @Test
    public void settingsSwitchesRestartTheMainScreenWithThem() {
        ActivityController<WebActivity> main = AppRunner.launch(WebActivity.class, new Intent(AppRunner.app(), WebActivity.class));
        AppRunner.allowPermissions(main.get());
        ActivityController<Settings2> settings = AppRunner.launch(Settings2.class, new Intent(main.get(), Settings2.class));
        ((Switch) settings.get().findViewById(R.id.switch_fullscreen)).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(AppRunner.app()).getBoolean("fullscreen", false));
        settings.get().findViewById(R.id.settings_login).performClick();
        assertEquals(LoginActivity.class.getName(), AppRunner.lastStarted().getComponent().getClassName());

        // after a login the settings screen is rebuilt when it comes back
        Settings2.recreateOnResume = true;
        Settings2 before = settings.get();
        // With the flag set, resuming recreates Settings2 and clears the flag.
        settings.pause().resume();
        AppRunner.idleUntil(() -> settings.get() != before);
        assertFalse(Settings2.recreateOnResume);

        // back on the main screen: it restarts, and the new one runs full screen
        main.pause().resume();
        assertTrue(main.get().isFinishing());
        Intent restart = AppRunner.lastStarted();
        assertEquals(WebActivity.class.getName(), restart.getComponent().getClassName());
        // Robolectric does not start activities from intents, so the restart intent is launched by
        // hand.
        WebActivity restarted = AppRunner.launch(WebActivity.class, restart).get();
        assertTrue((restarted.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // the old screen is gone: a command broadcast reaches the new one only
        main.pause().stop().destroy();
        LocalBroadcastManager.getInstance(restarted).sendBroadcast(new Intent("handle_intent").putExtra("name", "menu"));
        AppRunner.idleUntil(() -> true);
        assertEquals(View.VISIBLE, restarted.menuLayout.getVisibility());
        assertEquals(View.GONE, main.get().menuLayout.getVisibility());
    }
}
