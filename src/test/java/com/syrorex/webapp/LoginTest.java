/*
 * Exercises the login screen and the join and login calls against an AppServer that each test
 * starts on a free port with one seeded account. submit() drives the screen and waits for the info
 * text that the server's answer produces. The join tests wait instead for the device-key posts the
 * server records. The last test swaps in an HTTP server that answers every path with HTML and
 * checks that the session stays a guest.
 */
package com.syrorex.webapp;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import com.syrorex.webapp.activity.LoginActivity;
import com.syrorex.webapp.activity.Settings2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.core.AppConfig;
import app.core.AppSession;
import app.server.ServerApi;
import appserver.AppServer;

/** The login screen and the account calls. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    AppServer server;
    /**
     * Default shared preferences of the test application, where the login id and user ids asserted
     * below are kept.
     */
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppRunner.app());

    @Before
    public void startServer() {
        // Port 0 gives each test a free port, and AppConfig.server then points the app's calls at
        // it.
        server = AppServer.start(0, null);
        AppConfig.server = server.baseUrl();
        server.addUser("kim", "Kim", "secret");
        // Session state is static, so it is cleared to keep a user from another test from
        // counting; tok is the token the join tests expect to see posted.
        AppSession.instance.userInfo = null;
        AppSession.instance.deviceToken = "tok";
    }

    @After
    public void stopServer() {
        server.stop();
        // recreateOnResume is static and a successful login sets it, so it is reset for later
        // tests.
        Settings2.recreateOnResume = false;
    }

    LoginActivity submit(String id, String password) {
        LoginActivity login = AppRunner.launch(LoginActivity.class, new Intent(AppRunner.app(), LoginActivity.class)).get();
        login.idInput.setText(id);
        login.passwordInput.setText(password);
        login.loginButton.performClick();
        // Waits until the server's answer fills the info text, whether success or error.
        AppRunner.idleUntil(() -> login.infoText.getText().length() > 0);
        return login;
    }

    @Test
    public void rightPasswordLogsInAndCloses() {
        // Cleared first, so the true asserted below can only come from this login.
        Settings2.recreateOnResume = false;
        LoginActivity login = submit("kim", "secret");
        assertEquals(login.getString(R.string.login_success), login.infoText.getText().toString());
        assertEquals("kim", prefs.getString("LoginIdData", null));
        assertTrue(login.isFinishing());
        assertTrue(Settings2.recreateOnResume);
    }

    @Test
    public void otherwiseShowsServerReasonInErrorColour() {
        // Each row holds an id, a password and the server's message expected on screen.
        String[][] cases = {{"kim", "bad", "Wrong password"}, {"", "", "Unknown user id"}};
        for (String[] c : cases) {
            LoginActivity login = submit(c[0], c[1]);
            assertEquals(c[2], login.infoText.getText().toString());
            assertEquals(login.getColor(R.color.login_error_color), login.infoText.getCurrentTextColor());
            assertFalse(login.isFinishing());
        }
        // Neither failure stored a login id.
        assertNull(prefs.getString("LoginIdData", null));
    }

    @Test
    public void joinLogsInAndPostsDeviceToken() {
        ServerApi.joinUser(AppRunner.app(), "lee", "Lee", false);
        // The join is checked once the server has recorded one device key.
        AppRunner.idleUntil(() -> server.deviceKeys.size() == 1);
        assertEquals("lee 2", prefs.getString("user_id", null) + " " + prefs.getString("user_db_id", null));
        assertEquals("lee 2", AppSession.instance.userInfo.userStringId + " " + AppSession.instance.userInfo.userDbId);
        assertEquals("tok", server.deviceKeys.get(0).get("token"));
        assertEquals("2", server.deviceKeys.get(0).get("user_db_id"));
    }

    @Test
    public void existingUserLogsInAndFailedLoginLeavesGuest() {
        server.addUser("park", "Park", "@wd");
        ServerApi.joinUser(AppRunner.app(), "park", "Park", false);
        AppRunner.idleUntil(() -> server.deviceKeys.size() == 1);
        assertEquals("park", AppSession.instance.userInfo.userStringId);
        assertEquals("2", server.deviceKeys.get(0).get("user_db_id"));

        ServerApi.joinUser(AppRunner.app(), "kim", "Kim", false); // kim's password is not the app's
        AppRunner.idleUntil(() -> server.deviceKeys.size() == 2);
        assertEquals("GUEST", prefs.getString("user_id", null));
        assertEquals("GUEST", AppSession.instance.userInfo.userStringId);
        assertNull(AppSession.instance.userInfo.userDbId);
        // A guest's device key is posted without a user_db_id key at all.
        assertFalse(server.deviceKeys.get(1).containsKey("user_db_id"));
    }

    @Test
    public void answersThatAreNotJsonJoinNobodyAndLeaveGuest() throws IOException {
        List<String> asked = new CopyOnWriteArrayList<>();
        HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        busy.createContext("/", ex -> {
            asked.add(ex.getRequestURI().getPath());
            byte[] page = "<html>busy</html>".getBytes();
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        busy.start();
        try {
            AppConfig.server = "http://127.0.0.1:" + busy.getAddress().getPort();
            ServerApi.joinUser(AppRunner.app(), "lee", "Lee", false);
            AppRunner.idleUntil(() -> asked.contains("/user/join-client-user"));
            ServerApi.login(AppRunner.app(), "kim", "secret");
            AppRunner.idleUntil(() -> asked.contains("/common/update-device-key"));
            // Exactly three requests across both calls, in this order, ending with the device-key
            // post.
            assertEquals("[/user/join-client-user, /user/login-client-user, /common/update-device-key]", asked.toString());
            assertEquals("GUEST", AppSession.instance.userInfo.userStringId);
        } finally {
            // Stopped in finally so a failed assertion does not leave the server bound.
            busy.stop(0);
        }
    }
}
