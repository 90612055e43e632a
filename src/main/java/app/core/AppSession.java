package app.core;

import com.syrorex.webapp.activity.WebActivity;

import org.json.JSONObject;

import app.ads.AdProvider;
import model.UserInfo;

/**
 * The running app's shared state: the signed-in user, the push token, the main screen, the ad
 * provider and the app data.
 */
public class AppSession {
    /**
     * One shared instance. Its fields are set from outside and stay null until then.
     */
    public static final AppSession instance = new AppSession();

    public UserInfo userInfo;
    public String deviceToken;
    public WebActivity activity;
    public AdProvider adProvider;
    public JSONObject data;

    /**
     * The player id is what gets kept as the push token.
     */
    public void setPlayerId(String playerId) {
        this.deviceToken = playerId;
    }
}
