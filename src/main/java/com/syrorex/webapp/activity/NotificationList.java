/*
 * Shows the server's notification list one page at a time, appending each page to a RecyclerView.
 * buildUrl forms the request address from the page number, the page size and, when known, the user
 * id and stored install time. fetchNotifications sends a Volley GET with fixed headers and turns
 * the data array of the JSON reply into NotificationItem objects in the list shared with the
 * adapter. A scroll listener asks for the next page once the last item is fully visible. pageNo,
 * lastPage and loading are shared by the listener and the callbacks: they keep one request in
 * flight at a time and stop paging after a short page.
 */
package com.syrorex.webapp.activity;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.appbar.AppBarLayout;
import com.syrorex.webapp.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui.lists.NotificationAdapter;

import model.NotificationItem;

import app.core.AppConfig;
import app.core.AppSession;

import model.UserInfo;

import decoration.SpacingItemDecoration;

public class NotificationList extends AppCompatActivity {

    public RecyclerView              recyclerView;
    public RecyclerView.Adapter      adapter;

    public List<NotificationItem>    notifications;

    public LinearLayoutManager    layoutManager;

    public static final int DEFAULT_FLAGS = 0;

    public final String baseUrl = AppConfig.apiUrl("/webview/notification-list");

    /**
     * pageSize is both the size asked for and the threshold for the last page. The first request
     * passes the literals 1 and 10, which match the starting pageNo and pageSize.
     */
    public int pageSize        = 10;
    /**
     * Raised before each next-page request and lowered again when that request fails.
     */
    public int pageNo          = 1;

    /**
     * Set once a page returns fewer than pageSize items; after that the scroll listener asks for
     * nothing more.
     */
    public boolean lastPage    = false;
    // a page is being fetched: no other is asked for until it has come
    public boolean loading     = false;

    public LinearLayout                emptyView;

    /**
     * For page 2 of 10 the result starts baseUrl?app=YOUR_APP_ID&pageNo=2&pageSize=10. It then
     * gets &user_id= when the session holds a user with a string id, and &app_install_datetime=
     * when that value is stored in the default preferences.
     */
    public final String buildUrl(String aPageNo, String aPageSize) {

        String nextUrl = baseUrl + "?app=" + "YOUR_APP_ID" + "&pageNo=" + aPageNo + "&pageSize=" + aPageSize;

        AppSession session = AppSession.instance;
        UserInfo userInfo = session.userInfo;
        if(userInfo != null && userInfo.userStringId != null) {
            nextUrl += "&user_id=" + session.userInfo.userStringId;
        }
        SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        String installDateTime = prefManager.getString("app_install_date", null);

        if(installDateTime != null) {
            nextUrl = nextUrl + "&app_install_datetime=" + installDateTime;
        }

        return nextUrl;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        setContentView(R.layout.activity_notification_list);

        Toolbar toolbar = findViewById(R.id.app_toolbar);
        setSupportActionBar(toolbar);

        // The toolbar scrolls away with the list and returns on any upward scroll.
        AppBarLayout.LayoutParams toolbarLayoutParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        toolbarLayoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
        toolbar.setLayoutParams(toolbarLayoutParams);

        notifications = new ArrayList<>();

        emptyView = findViewById(R.id.list_empty_viewgroup);

        recyclerView = findViewById(R.id.notification_recyclerview);

        recyclerView.setHasFixedSize(true);

        adapter = new NotificationAdapter(this, notifications);
        layoutManager  = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        SpacingItemDecoration  itemDecoration = new SpacingItemDecoration(150);

        recyclerView.addItemDecoration(itemDecoration);

        // Loads the next page once the last item is fully visible.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                LinearLayoutManager layoutManager = NotificationList.this.layoutManager;

                // findLastCompletelyVisibleItemPosition returns -1 when no item is fully shown,
                // which equals size - 1 for an empty list, so an empty list also triggers a fetch
                // unless lastPage or loading blocks it. If the first request failed, pageNo is 0,
                // so this raises it to 1 and page 1 is asked for again.
                int lastItem = layoutManager.findLastCompletelyVisibleItemPosition();
                if(lastItem == notifications.size() - 1 && lastPage == false && loading == false) {
                    pageNo ++;
                    String nextUrl = buildUrl(String.valueOf(pageNo), String.valueOf(pageSize));
                    fetchNotifications(nextUrl);
                }

            }
        });

        String url = buildUrl("1", "10");

        fetchNotifications(url);

    }

    public void fetchNotifications(String url) {
        // Set before the request is queued so the scroll listener cannot start a second request
        // meanwhile; both callbacks clear it.
        loading = true;
        StringRequest request = new StringRequest(Request.Method.GET,
                url, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                // Cleared for any successful response, even an empty or unparsable body. An empty
                // body adds nothing and leaves lastPage unchanged.
                loading = false;
                Log.i("Ret:", (String)response);
                String ret = (String)response;
                if(ret.isEmpty() == false) {
                    try {
                        JSONObject res = null;
                        res = new JSONObject(ret);
                        JSONArray info = res.getJSONArray("data");
                        // An empty first page hides the list and shows the empty view; the next
                        // check also marks it as the last page.
                        if(pageNo == 1 && (info == null || info.length() == 0)) {
                            emptyView.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        }
                        // With pageSize 10, a page of 7 items ends the paging. A full page of 10
                        // lets one more page be requested, and that page may come back empty.
                        if(info.length() < pageSize){
                            NotificationList.this.lastPage = true;
                        }
                        for(int i = 0; i < info.length(); i ++) {
                            try {
                                JSONObject obj = (JSONObject) info.get(i);
                                // messageTitle, messageContent, regiDatetime and messageMeta are
                                // required. messageId, receiveId and readDatetime stay unset when
                                // they are null or absent.
                                NotificationItem item = new NotificationItem();
                                if(obj.isNull("messageId") == false) {
                                    item.id = obj.getString("messageId");
                                }
                                if(obj.isNull("receiveId") == false) {
                                    item.receiveId = obj.getString("receiveId");
                                }
                                item.title = obj.getString("messageTitle");
                                item.content = obj.getString("messageContent");
                                if(obj.isNull("readDatetime") == false) {
                                    item.acknowledged = obj.getLong("readDatetime");
                                }
                                // regiDatetime holds epoch milliseconds as a string and is shown
                                // as month/day hour:minute in the device's default time zone.
                                Date date = new Date(Long.parseLong(obj.getString("regiDatetime")));
                                DateFormat formatter = new SimpleDateFormat("MM/dd HH:mm");
                                String regiDatetime = formatter.format(date);
                                item.date = regiDatetime;

                                String messageMeta = obj.getString("messageMeta");
                                // messageMeta is itself a JSON string; its imageUrl and linkUrl
                                // each become null when absent.
                                JSONObject imageObj = new JSONObject(messageMeta);
                                try {
                                    item.imageUrl = imageObj.has("imageUrl") ? imageObj.getString("imageUrl") : null;
                                    item.url = imageObj.has("linkUrl") ? imageObj.getString("linkUrl") : null;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                notifications.add(item);
                                adapter.notifyDataSetChanged();
                            } catch (JSONException e) {
                                // an item that can't be read is left out, not the rest of the page
                                e.printStackTrace();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // the page was not loaded: the next scroll asks for it again
                pageNo--;
                loading = false;
                Toast.makeText(NotificationList.this, R.string.page_error, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> map = new HashMap<String, String>();

                map.put("app-id", "YOUR_APP_ID");
                map.put("uuid", AppConfig.uuid);
                map.put("package_name", AppConfig.packageName);

                return map;
            }
        };

        // Each fetch gets its own queue. Once its request finishes, the queue's cache is cleared
        // and the queue is stopped, so no response is reused from cache.
        RequestQueue queue = Volley.newRequestQueue(this);

        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
        queue.add(request);
        queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener() {
            @Override
            public void onRequestFinished(Request request) {
                queue.getCache().clear();
                queue.stop();
            }
        });
    }

    public void finishact(View view) {
        finish();
    }

}
