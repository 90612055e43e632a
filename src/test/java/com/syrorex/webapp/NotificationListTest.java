/*
 * Robolectric tests for the notification list screen on a phone-sized screen, run against a local
 * AppServer. Before each test a fresh server is started on a free port, and its base URL is put in
 * AppConfig.server so the screen fetches from it. After each test that server is stopped. open()
 * launches the screen and waits for a given row count. failingPage2Once sits between the app and
 * the server to force one failed page fetch. volleyThreads, nudge and row help the tests check
 * threads, scrolling and row views.
 */
package com.syrorex.webapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import com.syrorex.webapp.activity.NotificationList;
import com.syrorex.webapp.activity.WebActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import app.core.AppConfig;
import app.ui.lists.NotificationAdapter.NotificationViewHolder;
import appserver.AppServer;

/** The notification list. A phone-sized screen: each row has 150 px spacing above it and the last one below it too. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NotificationListTest {
    static final String LINK = "http://www.webapp.example/sale";
    AppServer server;

    @Before
    public void startServer() {
        // Port 0 lets the system choose a free port.
        server = AppServer.start(0, null);
        // Set before any screen is opened, because open() makes the list fetch from
        // AppConfig.server.
        AppConfig.server = server.baseUrl();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The wait ends once the loaded rows equal rows. With rows 0 that can be true before any
     * answer arrives, so the empty-list test waits for the empty view on its own.
     */
    static NotificationList open(int rows) {
        NotificationList list = AppRunner.launch(NotificationList.class, new Intent(AppRunner.app(), NotificationList.class)).get();
        AppRunner.idleUntil(() -> list.notifications.size() == rows);
        return list;
    }

    /** Stands between the app and the server: the first ask for page 2 fails. */
    static HttpServer failingPage2Once(AppServer behind) throws IOException {
        // Binds to loopback on a free port. A backlog of 0 asks for the system default.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Starts false. getAndSet(true) below hands back the old value, so only the first page-2
        // request sees false.
        AtomicBoolean failed = new AtomicBoolean();
        s.createContext("/", ex -> {
            byte[] body = {};
            // The request is relayed unless this is the first request for page 2. For example,
            // pageNo=1 is relayed, the first pageNo=2 is not (its body stays empty) and a second
            // pageNo=2 is relayed. The trailing "&" matches only when another parameter follows,
            // so pageNo=20 is not caught.
            if (!ex.getRequestURI().getQuery().contains("pageNo=2&") || failed.getAndSet(true)) {
                // Relays the same path and query to the real server and copies its reply.
                try (InputStream in = new URL(behind.baseUrl() + ex.getRequestURI()).openStream()) {
                    body = in.readAllBytes();
                }
            }
            // An empty body gives status 500. A length of -1 tells HttpServer there is no body, so
            // a relayed empty reply also turns into 500.
            ex.sendResponseHeaders(body.length > 0 ? 200 : 500, body.length > 0 ? body.length : -1);
            ex.getResponseBody().write(body);
            ex.close();
        });
        s.start();
        return s;
    }

    /** Volley's worker threads alive now. */
    static long volleyThreads() {
        // Counts live threads whose class lies in Volley's package. A test takes this count first,
        // then waits for it to fall back.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getClass().getName().startsWith("com.android.volley.")).count();
    }

    /** The list moves up and back down a pixel. */
    static void nudge(NotificationList list) {
        // Leaves the position unchanged but fires two scroll events. The paging test uses this to
        // make the list look at its bottom again.
        list.recyclerView.scrollBy(0, -1);
        list.recyclerView.scrollBy(0, 1);
    }

    static NotificationViewHolder row(NotificationList list, int position) {
        // Null if that position has no view laid out right now.
        return (NotificationViewHolder) list.recyclerView.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void showsSharesAndOpensNotification() {
        // The web screen is started first so that a clicked notification's link has a WebView to
        // load into.
        WebActivity web = AppRunner.startApp(null);
        server.addMessage("Old", "No link", null, null);
        // Added after "Old" but shown at row 0, so the list is newest first.
        String id = server.addMessage("Sale", "Today only", "http://www.webapp.example/a.png", LINK);
        NotificationList list = open(2);
        NotificationViewHolder sale = row(list, 0), old = row(list, 1);
        assertEquals("Sale Today only", sale.title.getText() + " " + sale.content.getText());
        // Two digits each for day/month and hour:minute.
        assertTrue(sale.date.getText().toString().matches("\\d\\d/\\d\\d \\d\\d:\\d\\d"));
        assertEquals(View.VISIBLE, sale.image.getVisibility());
        assertEquals(View.VISIBLE, sale.shareButton.getVisibility());
        // "Old" has neither image nor link, so its image and more button are gone.
        assertEquals(View.GONE, old.image.getVisibility());
        assertEquals(View.GONE, old.moreButton.getVisibility());

        sale.shareButton.performClick();
        Intent chooser = shadowOf(AppRunner.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(LINK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // Opening a row reports it as read. The wait ends when the server records a read time, and
        // only then is the load checked.
        sale.layout.performClick();
        AppRunner.idleUntil(() -> server.readDatetime(id) != null);
        assertEquals(LINK, shadowOf(web.mainWebView).getLastLoadedUrl());
        assertTrue(list.isFinishing());
    }

    @Test
    public void pagesToTheLastPageOrShowsEmptyView() throws IOException {
        // Baseline thread count, taken before this test's fetches start any.
        long threads = volleyThreads();
        // A second server with no messages, so the list comes back empty.
        AppServer none = AppServer.start(0, null);
        AppConfig.server = none.baseUrl();
        NotificationList empty = open(0);
        AppRunner.idleUntil(() -> empty.emptyView.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, empty.recyclerView.getVisibility());
        none.stop();

        HttpServer failing = failingPage2Once(server);
        AppConfig.server = "http://127.0.0.1:" + failing.getAddress().getPort();
        // Even-numbered messages get a link and odd ones none, so recycled rows have to switch
        // their buttons both ways.
        for (int i = 1; i <= 13; i++) server.addMessage("t" + i, "c", null, i % 2 == 0 ? LINK : null);
        // The first page brings 10 of the 13 rows.
        NotificationList list = open(10);
        assertFalse(list.lastPage);
        // at the bottom page 2 is asked for once while it is coming; it fails, the user is told, and is asked for again
        for (int i = 0; i < 50 && list.pageNo == 1; i++) list.recyclerView.scrollBy(0, 300);
        nudge(list);
        // Still 2 after the extra nudge, so no second request started while page 2 was in flight.
        assertEquals(2, list.pageNo);
        AppRunner.idleUntil(() -> "The page could not be loaded.".equals(ShadowToast.getTextOfLatestToast()));
        nudge(list);
        AppRunner.idleUntil(() -> list.notifications.size() == 13);
        // The proxy is stopped only after all rows arrived through it.
        failing.stop(0);
        // scrolls down until the last of 13 rows is fully shown; rows are recycled on the way
        AppRunner.idleUntil(() -> {
            list.recyclerView.scrollBy(0, 300);
            for (int i = 0; i < list.recyclerView.getChildCount(); i++) {
                NotificationViewHolder h = (NotificationViewHolder) list.recyclerView.getChildViewHolder(list.recyclerView.getChildAt(i));
                boolean link = list.notifications.get(h.getAdapterPosition()).url != null;
                assertEquals(link ? View.VISIBLE : View.GONE, h.moreButton.getVisibility());
                assertEquals(link ? View.VISIBLE : View.GONE, h.shareButton.getVisibility());
            }
            // Position 12 is the last of the 13 rows.
            return list.layoutManager.findLastCompletelyVisibleItemPosition() == 12;
        });
        StringBuilder titles = new StringBuilder();
        for (model.NotificationItem n : list.notifications) titles.append(n.title).append(' ');
        // Newest first, and the failed page-2 rows appear once, not twice.
        assertEquals("t13 t12 t11 t10 t9 t8 t7 t6 t5 t4 t3 t2 t1 ", titles.toString());
        assertTrue(list.lastPage);
        assertEquals(2, list.pageNo);
        // each fetch's worker threads end with it
        AppRunner.idleUntil(() -> volleyThreads() <= threads);
    }

    @Test
    public void reportsReceiptOnlyWhileUnread() {
        // Added first, so it sits at row 1 below "New".
        String read = server.addMessage("Read", "c", null, null);
        String unread = server.addMessage("New", "c", null, null);
        NotificationList first = open(2);
        row(first, 1).layout.performClick();
        AppRunner.idleUntil(() -> server.readCount(read) == 1);
        // The row has no link, so the screen stays open.
        assertFalse(first.isFinishing()); // no link to open

        NotificationList again = open(2);
        // After the earlier click the server sends this row back as acknowledged.
        assertNotNull(again.notifications.get(1).acknowledged);
        row(again, 1).layout.performClick();
        row(again, 0).layout.performClick();
        AppRunner.idleUntil(() -> server.readCount(unread) == 1);
        // Clicking the acknowledged row again did not raise its receipt count.
        assertEquals(1, server.readCount(read));
    }
}
