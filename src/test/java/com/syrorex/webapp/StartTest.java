/*
 * Starts the app with no intent and checks the main screen against the default server: the home
 * page loaded, mixed content blocked, the menu's headers and items in order, and five toolbar
 * entries, all shown by the bottom bar's adapter.
 */
package com.syrorex.webapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebSettings;

import com.syrorex.webapp.activity.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import model.MenuItem;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsHomePageMenuAndToolbar() {
        WebActivity web = AppRunner.startApp(null);
        assertEquals("http://www.webapp.example/", shadowOf(web.mainWebView).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.mainWebView.getSettings().getMixedContentMode());
        StringBuilder menu = new StringBuilder();
        // Writes each item as type then title, so 0Pages is a header and 1Home is an item.
        for (MenuItem item : web.menuItems) menu.append(item.type).append(item.title).append(' ');
        assertEquals("0Pages 1Home 1About 0My 1Bookmarks 1Notifications 1Settings ", menu.toString());
        assertEquals(5, web.toolbarItems.size());
        // Checks that the adapter shows every toolbar item and drops none.
        assertEquals(5, web.bottomRecycler.getAdapter().getItemCount());
    }
}
