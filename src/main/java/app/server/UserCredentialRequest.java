/*
 * POST string request that carries a user id and password as form parameters along with the app's
 * identifying headers. ServerApi.login builds one with LoginResponseListener and
 * EmptyErrorListener. StringRequest encodes the returned params map as the URL-encoded body, and
 * the headers match those of ServerApi's other requests.
 */
package app.server;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import app.core.AppConfig;

public class UserCredentialRequest extends StringRequest {
    /**
     * Set once in the constructor and read each time Volley builds the body, including on retries.
     */
    public final String userStringId;
    public final String password;

    public UserCredentialRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, String userStringId, String password) {
        super(method, url, listener, errorListener);
        this.userStringId = userStringId;
        this.password = password;
    }

    /**
     * Each call builds a new map from AppConfig, so a changed uuid or package name shows up in
     * later requests.
     */
    @Override
    public Map<String, String> getHeaders() {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("app-id", "YOUR_APP_ID");
        headers.put("uuid", AppConfig.uuid);
        headers.put("package_name", AppConfig.packageName);
        return headers;
    }

    @Override
    public Map<String, String> getParams()
    {
        // Unlike the join request, this sends no user_name, and the password comes from the caller
        // instead of AppConfig.
        Map<String, String>  params = new HashMap<String, String>();
        params.put("user_string_id", userStringId);
        params.put("password", password);
        params.put("id_type", "I");
        params.put("app_id", "YOUR_APP_ID");
        return params;
    }
}
