/*
 * Deletes one bookmark when its row's delete icon is tapped, passing the item's title, link and
 * image to deleteBookmark. The cast requires the adapter's context to be a Bookmarks activity.
 */
package app.ui.lists;

import android.view.View;

import com.syrorex.webapp.activity.Bookmarks;

import model.BookmarkItem;

public class BookmarkClickListener implements View.OnClickListener {

    public final BookmarkAdapter adapter;


    public final BookmarkItem bookmark;

    public BookmarkClickListener(BookmarkAdapter adapter, BookmarkItem bookmark){
        this.adapter = adapter;
        this.bookmark = bookmark;
    }

    @Override
    public void onClick(View v) {

        ((Bookmarks) this.adapter.context).deleteBookmark(bookmark.title, bookmark.link, bookmark.image);
    }
}
