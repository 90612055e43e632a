/*
 * Opens a bookmark when its link is tapped. A local, in-process broadcast with action
 * "handle_intent" carries the link in the "name" extra. The Bookmarks activity behind the
 * adapter's context is then finished, so the list closes once the URL has been handed on.
 */
package app.ui.lists;

import android.content.Intent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syrorex.webapp.activity.Bookmarks;

import model.BookmarkItem;

public class BookmarkOpenClickListener implements View.OnClickListener {

    public final BookmarkAdapter adapter;


    public final BookmarkItem bookmark;

    public BookmarkOpenClickListener(BookmarkAdapter adapter, BookmarkItem bookmark){
        this.adapter = adapter;
        this.bookmark = bookmark;
    }

    @Override
    public void onClick(View v) {

        String urlOfMenu = bookmark.link;

        Intent intent = new Intent("handle_intent");
        intent.putExtra("name", urlOfMenu);
        LocalBroadcastManager.getInstance(adapter.context).sendBroadcast(intent);
        ((Bookmarks) this.adapter.context).finish();
    }
}
