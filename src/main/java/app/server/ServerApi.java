/*
 * Sends the app's Volley POST requests to the server (login, joining, device-token and
 * message-receipt updates) and routes push-message payloads to the web activity. Each network
 * method builds a StringRequest whose form parameters and app-id/uuid/package_name headers come
 * from AppConfig and the shared AppSession. It puts that request on a fresh RequestQueue and stops
 * the queue once the request finishes. joinUser chains into login, and LoginResponseListener then
 * stores the session user and calls updateDeviceToken, so the token upload sees the newly stored
 * user. handleMessageLink posts its UI work to the UI thread of AppSession.instance.activity.
 */
package app.server;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.syrorex.webapp.R;
import com.syrorex.webapp.activity.WebActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.AppConfig;
import app.core.AppSession;

import json.JsonUtils;

import model.UserInfo;

public class ServerApi {

    /**
     * Returns false only when a page link is opened and that URL contains "#target=_system" or
     * "#target=_blank". The dialog case, the command case and an unmatched menu function all
     * return true.
     */
    public static boolean handleMessageLink(HashMap messageMap, Context context) {
        String messageId = (String)messageMap.get("messageId");
        String receiveId = (String)messageMap.get("receiveId");

        if(messageMap.get("linkUrl") != null) {
            String linkUrl = (String)messageMap.get("linkUrl");
            int apiIdx;
            // A plain substring test, so the menu path may appear anywhere in the link, including
            // inside its query.
            apiIdx = linkUrl.indexOf("cdn.example/public_src/html/api/menu_navi.html");
            if(apiIdx >= 0) {
                // getQueryParameter decodes the value, so an encoded inner linkUrl reaches
                // HandleIntent as a normal URL.
                Uri intentUri = Uri.parse(linkUrl);
                if("app_page".equals(intentUri.getQueryParameter("function")) && intentUri.getQueryParameter("linkUrl")!= null) {
                    final String pageUrl = intentUri.getQueryParameter("linkUrl");

                    AppSession.instance.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppSession.instance.activity.HandleIntent(pageUrl);
                    }
                    });
                    return pageUrl.indexOf("#target=_system") >= 0
                            || pageUrl.indexOf("#target=_blank") >= 0;
                } else if("command".equals(intentUri.getQueryParameter("function")) && intentUri.getQueryParameter("linkUrl")!= null) {
                    // JSONObject.quote turns the link into a quoted, escaped JS string, so a value
                    // like a"b becomes "a\"b" and cannot end the call early.
                    final String script = "swingDeviceScript.handleCommand(" + JSONObject.quote(intentUri.getQueryParameter("linkUrl")) + ")";
                    // WebView methods must run on the UI thread. The null callback discards the
                    // script's return value.
                    AppSession.instance.activity.runOnUiThread(new Runnable() { @Override public void run() {
                        AppSession.instance.activity.getMainWebView().evaluateJavascript(script, null);
                    }});
                }

            } else {
                // 링크처리
                AppSession.instance.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppSession.instance.activity.HandleIntent(linkUrl);
                    }
                });
                // Same target test as the menu page case, applied to the raw link, which is opened
                // as is.
                return linkUrl.indexOf("#target=_system") >= 0
                        || linkUrl.indexOf("#target=_blank") >= 0;
            }
        } else {
            // A message without linkUrl is shown as text only, with its title and body in a
            // dialog.
            final String title = (String)messageMap.get("title");
            final String body = (String)messageMap.get("body");
            // 확인 버튼만 있는 알림 다이얼로그 표시
            AppSession.instance.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final WebActivity activity = AppSession.instance.activity;
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        // Back press and outside touches do not dismiss it, so the confirm button
                        // is the only way to close it.
                        builder.setCancelable(false);
                        builder.setTitle(title);
                        builder.setMessage(body);
                        final String confirmString = AppSession.instance.activity.getResources().getString(R.string.confirm);
                        // The empty handler still closes the dialog, because AlertDialog buttons
                        // dismiss it by default.
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        };
                        builder.setPositiveButton(confirmString, clickListener);
                        builder.show();
                    } catch (Exception e) {
                        System.out.println(e);
                    }
                }
            });
        }

        // Reached after the dialog, after a command, and when the menu link names neither known
        // function.
        return true;
    }

    /**
     * The reply goes to LoginResponseListener. With EmptyErrorListener, a request that fails after
     * all retries produces no callback, so neither a user nor the GUEST fallback is set.
     */
    public static void login(Context context, String userStringId, String password) {
        String url = AppConfig.getUrl("/user/login-client-user");

        Request<String> request = new UserCredentialRequest(Request.Method.POST, url, new LoginResponseListener(context), new EmptyErrorListener(), userStringId, password);

        // Add the request to the RequestQueue.
        RequestQueue queue = Volley.newRequestQueue(context);
        // Volley grows each timeout by itself times the multiplier, giving attempts of 2000, 4000,
        // 8000 and 16000 ms: one try plus three retries.
        request.setRetryPolicy(new DefaultRetryPolicy(2000, 3, 1.0f));
        queue.add(request);

        // A queue is created per call, and stopping it after its one request finishes, whether it
        // succeeded or failed, ends its worker threads.
        queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                // one request per queue: its threads end with it
                queue.stop();
            }
        });
    }


    /**
     * Registers the user, then logs in with the same id and AppConfig.tmpPassword when the join
     * succeeds or the server reports the user already exists. Other failures, network errors and
     * empty replies end the flow silently.
     */
    public static void joinUser(final Context context, final String userStringId, final String userName, final boolean isRetry) {
        String url = AppConfig.getUrl("/user/join-client-user");
        // Request a string response from the provided URL.
        Request<String> request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("Ret:", response);

                        JSONObject json = null;
                        try {
                            json = new JSONObject(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Covers both an unparsable body, where json stays null, and an empty
                        // object "{}".
                        if (json == null || json.length() == 0) {
                            Log.d("EXT-LOGIN", "disconnect_server");
                            return;
                        }

                        try {
                            HashMap ret = JsonUtils.toMap(json);
                            // Both outcomes that call login share the password sent in getParams,
                            // so the join and the later login use the same credentials.
                            if((Boolean)ret.get("success")) {
                                ServerApi.login(context, userStringId, AppConfig.tmpPassword);
                            } else {
                                String failureReason = (String)ret.get("reason");
                                if("UserExistException".equals(failureReason)) {
                                    ServerApi.login(context, userStringId, AppConfig.tmpPassword);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                // These are the same three headers that every request in this class sends.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("app-id", "YOUR_APP_ID");
                headers.put("uuid", AppConfig.uuid);
                headers.put("package_name", AppConfig.packageName);
                return headers;
            }

            @Override
            public Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("user_string_id", userStringId);
                params.put("user_name", userName);
                // The password is AppConfig.tmpPassword rather than user input, which matches what
                // login is later called with.
                params.put("password", AppConfig.tmpPassword);
                params.put("id_type", "I");
                params.put("app_id", "YOUR_APP_ID");
                return params;
            }
        };

        RequestQueue queue = Volley.newRequestQueue(context);
        request.setRetryPolicy(new DefaultRetryPolicy(2000, 3, 1.0f));

        // Add the request to the RequestQueue.
        queue.add(request);

        queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                queue.stop();
            }
        });
    }

    /**
     * A null token means there is nothing to register, so no request is made. This method is
     * called from both branches of LoginResponseListener.
     */
    public static void updateDeviceToken(final String token, final Context context) {
        if(token == null) {
            return;
        }
        Log.i("Push Token", "updateDeviceTokenOperation token : " + token);
        String url =  AppConfig.getUrl("/common/update-device-key");

        // Request a string response from the provided URL.
        Request<String> request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("Ret:", response);
                        Log.i("Push Token", "updateDeviceTokenOperation Success");
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only the stack trace is logged. No retry or state change follows once Volley's
                // retries are used up.
                Log.i("Push Token", "updateDeviceTokenOperation Error : " + Arrays.toString(error.getStackTrace()));
            }
        }) {
            @Override
            public Map<String, String> getParams()
            {
                // Volley calls getParams when it builds the body, so the session user is read at
                // send time, not when this method was called.
                Map<String, String>  params = new HashMap<String, String>();
                params.put("token", token);
                params.put("platform", "android");
                params.put("flag", "ONS_V1");
                // 사용자가 로그인한 경우 user_db_id로 토큰을 연동
                UserInfo userInfo = AppSession.instance.userInfo;
                // user_db_id is left out when there is no session user or that user has no db id.
                if (userInfo != null && userInfo.userDbId != null) {
                    params.put("user_db_id", userInfo.userDbId);
                }
                params.put("app_id", "YOUR_APP_ID");
                params.put("uuid", AppConfig.uuid);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("app-id", "YOUR_APP_ID");
                headers.put("uuid", AppConfig.uuid);
                headers.put("package_name", AppConfig.packageName);
                return headers;
            }
        };

        RequestQueue queue = Volley.newRequestQueue(context);
        request.setRetryPolicy(new DefaultRetryPolicy(2000, 3, 1.0f));

        // Add the request to the RequestQueue.
        queue.add(request);

        queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                queue.stop();
            }
        });
    }

    /**
     * Reports to the server that a push message with these ids reached this device. Its log lines
     * reuse the token-update texts.
     */
    public static void updateReceiveMessage(final String messageId, final String receiveId, final Context context) {

        String url = AppConfig.getUrl("/notify/update-receive-message-webview");

        // Request a string response from the provided URL.
        Request<String> request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("Ret:", response);
                        Log.i("Push Token", "updateDeviceTokenOperation Success");
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("Push Token", "updateDeviceTokenOperation Error : " + Arrays.toString(error.getStackTrace()));
            }
        }) {
            @Override
            public Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("platform", "android");
                params.put("messageId", messageId);
                params.put("receiveId", receiveId);
                // The db id and device token are optional, and each is added only when the session
                // holds a value.
                UserInfo userInfo = AppSession.instance.userInfo;
                if (userInfo != null && userInfo.userDbId != null) {
                    params.put("user_db_id", userInfo.userDbId);
                }
                String deviceToken = AppSession.instance.deviceToken;
                if (deviceToken != null && !"".equals(deviceToken))
                    params.put("device_token", AppSession.instance.deviceToken);
                params.put("app_id", "YOUR_APP_ID");
                params.put("uuid", AppConfig.uuid);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("app-id", "YOUR_APP_ID");
                headers.put("uuid", AppConfig.uuid);
                headers.put("package_name", AppConfig.packageName);
                return headers;
            }
        };

        // Same pattern as the other calls: a fresh queue, up to four attempts, and the queue stops
        // after the request finishes.
        RequestQueue queue = Volley.newRequestQueue(context);
        request.setRetryPolicy(new DefaultRetryPolicy(2000, 3, 1.0f));

        // Add the request to the RequestQueue.
        queue.add(request);

        queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                queue.stop();
            }
        });
    }
}
