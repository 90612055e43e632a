package app.ui.lists;

import android.view.View;

import com.syrorex.webapp.activity.Bookmarks;

import model.BookmarkItem;

/**
 * Long-pressing a bookmark title deletes it; the adapter's context must be a Bookmarks activity.
 */
public class BookmarkLongClickListener implements View.OnLongClickListener {

    public final BookmarkAdapter adapter;

    public final BookmarkItem bookmark;

    public BookmarkLongClickListener(BookmarkAdapter adapter, BookmarkItem bookmark){
        this.adapter = adapter;
        this.bookmark = bookmark;
    }

    @Override
    public boolean onLongClick(View v) {
        ((Bookmarks) this.adapter.context).deleteBookmark(bookmark.title, bookmark.link, bookmark.image);
        // Consumed: the title's click listener (open the bookmark, close the list) must not fire too.
        return true;
    }
}
