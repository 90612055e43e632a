/*
 * Lists the saved bookmarks in a RecyclerView and deletes one after the user confirms. Bookmarks
 * are stored in the SharedPreferences file PREFERENCES_NAME as three JSON string arrays under
 * links, title and webhost, where entry i of each array belongs to one bookmark. RefreshTask posts
 * BookmarkLoader to the UI thread, which rebuilds the shared bookmarks list that the adapter
 * displays. deleteBookmark rewrites all three arrays and then starts another refresh.
 */
package com.syrorex.webapp.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syrorex.webapp.R;

import java.util.ArrayList;
import java.util.List;

import app.ui.lists.BookmarkAdapter;

import model.BookmarkItem;

public class Bookmarks extends AppCompatActivity {

    /**
     * Built over the same bookmarks list object, so a refresh means clearing and refilling that
     * list and calling notifyDataSetChanged. Assigning a new list to the field would leave the
     * adapter showing the old one.
     */
    public RecyclerView.Adapter    adapter;

    public static final int DEFAULT_FLAGS = 0;

    public LinearLayout                emptyView;


    public List<BookmarkItem> 			bookmarks;
    public RecyclerView                recyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        setContentView(R.layout.activity_bookmarks);

        bookmarks = new ArrayList<>();

        recyclerView = findViewById(R.id.bookmarks_recyclerview);

        emptyView = findViewById(R.id.list_empty_viewgroup);

        adapter = new BookmarkAdapter(this, bookmarks);
        recyclerView.setAdapter(adapter);

        // The cast requires the RecyclerView's parent in the layout to be a CoordinatorLayout; the
        // top margin of 200 is in raw pixels.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams ) recyclerView.getLayoutParams();
        params.topMargin = 200;
        recyclerView.setLayoutParams(params);

    		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this,
    				LinearLayoutManager.VERTICAL, false);
    		recyclerView.setLayoutManager(layoutManager);
    		recyclerView.setHasFixedSize(true);

        // The list starts empty and is filled when the loader runs on the UI thread.
        new RefreshTask().execute();
    }

    public void finishact(View view) {
        finish();
    }

    /**
     * Only the link picks the entry: after the user confirms, the first stored link equal to it is
     * removed, together with the title and webhost at the same index.
     */
    public void deleteBookmark(final String title, final String link, final String webhost) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.delete_alert))
                .setMessage(getResources().getString(R.string.bookmark_confirm_delete_message))
                .setPositiveButton(getResources().getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                SharedPreferences prefs = getSharedPreferences("PREFERENCES_NAME", Context.MODE_PRIVATE);

                                String linksBookMark = prefs.getString("links", null);
                                String titleBookMark = prefs.getString("title", null);
                                String webhostBookMark = prefs.getString("webhost", null);

                                // If any of the three keys has never been written, nothing changes
                                // and the dialog simply closes.
                                if(linksBookMark != null && titleBookMark != null && webhostBookMark != null) {
                                    Gson gson = new Gson();
                                    List<String> linkList = gson.fromJson(linksBookMark, new TypeToken<ArrayList<String>>(){}.getType());
                                    List<String> titleList = gson.fromJson(titleBookMark, new TypeToken<ArrayList<String>>(){}.getType());
                                    List<String> webhostList = gson.fromJson(webhostBookMark, new TypeToken<ArrayList<String>>(){}.getType());
                                    // the three lists are parallel: remove the bookmark's own index from each
                                    int index = linkList.indexOf(link);
                                    // indexOf returns -1 for an unknown link; the lists are then
                                    // written back unchanged.
                                    if (index >= 0) {
                                        linkList.remove(index);
                                        titleList.remove(index);
                                        webhostList.remove(index);
                                    }
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("links", new Gson().toJson(linkList));
                                    editor.putString("title", new Gson().toJson(titleList));
                                    editor.putString("webhost", new Gson().toJson(webhostList));
                                    // apply updates the in-memory preferences at once and writes
                                    // to disk later, so the reload below already sees the
                                    // shortened lists.
                                    editor.apply();

                                    adapter.notifyDataSetChanged();
                                    recreate();
                                    new RefreshTask().execute();
                                }
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.no),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @SuppressLint("StaticFieldLeak")
    public class RefreshTask extends AsyncTask<String, Void, Void> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(String... params) {
            runOnUiThread(new BookmarkLoader(this));
            return null;
        }
    }

    /** Reads the saved bookmarks (three parallel lists in PREFERENCES_NAME) into the list. */
    public class BookmarkLoader implements Runnable {
        public final RefreshTask task;

        public BookmarkLoader(RefreshTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            SharedPreferences prefs = getSharedPreferences("PREFERENCES_NAME", Context.MODE_PRIVATE);
            String links = prefs.getString("links", null);
            String titles = prefs.getString("title", null);
            String webhosts = prefs.getString("webhost", null);
            // Clearing first keeps a repeated load from duplicating entries.
            bookmarks.clear();
            if (links != null && titles != null && webhosts != null) {
                Gson gson = new Gson();
                List<String> linkList = gson.fromJson(links, new TypeToken<ArrayList<String>>(){}.getType());
                List<String> titleList = gson.fromJson(titles, new TypeToken<ArrayList<String>>(){}.getType());
                List<String> webhostList = gson.fromJson(webhosts, new TypeToken<ArrayList<String>>(){}.getType());
                // The link list sets the count. A shorter title or webhost list gives null fields
                // instead of an exception: three links with two titles leave the third item's
                // title null. The webhost value goes into item.image.
                for (int i = 0; i < linkList.size(); i++) {
                    BookmarkItem item = new BookmarkItem();
                    item.link = linkList.get(i);
                    item.title = i < titleList.size() ? titleList.get(i) : null;
                    item.image = i < webhostList.size() ? webhostList.get(i) : null;
                    bookmarks.add(item);
                }
            }
            adapter.notifyDataSetChanged();
            // The empty view shows only when no bookmark was read, which includes the case where
            // the keys are missing.
            emptyView.setVisibility(bookmarks.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
