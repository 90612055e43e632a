/*
 * Parses the login reply and sets the session user, either the user the server returns or a local
 * GUEST user, then uploads the device push token. The reply body is read into a map. A true
 * "success" flag leads to the user_info object being copied into a UserInfo, persisted in default
 * SharedPreferences and put on AppSession.instance. Any other outcome stores the GUEST identity
 * instead. Both paths end in ServerApi.updateDeviceToken, which reads the user just stored on
 * AppSession.
 */
package app.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.Response;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.AppSession;

import json.JsonUtils;

import model.UserInfo;

public class LoginResponseListener implements Response.Listener<String> {
    /**
     * Used to open default SharedPreferences and as the context for the follow-up token request.
     */
    public final Context context;

    @Override
    public void onResponse(String response) {
        Log.i("Ret:", response);
        Map ret = null;
        try {
            ret = JsonUtils.toMap(new JSONObject(response));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // a body that is not the server's JSON counts as a failed login
        boolean result = ret != null && Boolean.TRUE.equals(ret.get("success"));

        // Boolean.TRUE.equals keeps a missing key or non-boolean value on the guest path instead
        // of throwing.
        if(result) {
            Map userInfo = null;
            try {
                // The nested user_info object is cast to JSONObject, so toMap is expected to leave
                // nested objects unconverted.
                userInfo = JsonUtils.toMap((JSONObject) ret.get("user_info"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.context);
            SharedPreferences.Editor editor = pref.edit();
            UserInfo userInfoObj = new UserInfo();
            // String concatenation turns each value into text, so a numeric id 42 is stored as
            // "42".
            userInfoObj.userDbId = userInfo.get("userDbId") + "";
            userInfoObj.userStringId = userInfo.get("userStringId") + "";
            userInfoObj.userName = userInfo.get("userName") + "";

            String userStringId = userInfoObj.userStringId;
            String userDbId = userInfoObj.userDbId;

            // commit() writes synchronously, so the ids are on disk before the session and token
            // steps run.
            editor.putString("user_id", userStringId);
            editor.putString("user_db_id", userDbId);
            editor.commit();

            AppSession.instance.userInfo = userInfoObj;

            // Runs after the session user is set, so the token request can attach this user's db
            // id.
            ServerApi.updateDeviceToken(AppSession.instance.deviceToken, this.context);
        } else {
            // 로그인 안하고 사용했을때
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.context);
            SharedPreferences.Editor editor = pref.edit();
            // Only user_id is overwritten; any user_db_id kept from an earlier login stays in
            // preferences.
            editor.putString("user_id", "GUEST");
            editor.commit();
            UserInfo userInfoObj = new UserInfo();
            userInfoObj.userStringId = "GUEST";
            userInfoObj.userName = "손님";
            AppSession.instance.userInfo = userInfoObj;
            ServerApi.updateDeviceToken(AppSession.instance.deviceToken, this.context);
        }
    }

    /**
     * The context is kept for the whole life of the listener, which lasts until the response
     * arrives.
     */
    public LoginResponseListener(Context context) {
        this.context = context;
    }
}
