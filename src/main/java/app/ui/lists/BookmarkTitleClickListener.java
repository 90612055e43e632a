/*
 * Handles a short tap on a bookmark's title the same way as a tap on its link. It broadcasts the
 * link locally as action "handle_intent" with extra "name", then finishes the Bookmarks activity
 * that owns the adapter's context.
 */
package app.ui.lists;

import android.content.Intent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syrorex.webapp.activity.Bookmarks;

import model.BookmarkItem;

public class BookmarkTitleClickListener implements View.OnClickListener {

    public final BookmarkAdapter adapter;


    public final BookmarkItem bookmark;

    public BookmarkTitleClickListener(BookmarkAdapter adapter, BookmarkItem bookmark){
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
