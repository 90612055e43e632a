/*
 * Starts the seeded server, points the app at it and starts the app. It then waits briefly, prints
 * the loaded URL, the menu and the toolbar, waits for the last toolbar icon, and draws the whole
 * window into a PNG.
 */
package com.syrorex.webapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import com.syrorex.webapp.activity.WebActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.core.AppConfig;
import appserver.AppServer;
import model.MenuItem;
import model.ToolbarItem;

/**
 * The start command (see README), left out of the test run: starts the backend replacement and the
 * app from its launcher activity, prints the main screen and writes target/start-screen.png.
 * -Dstart.url=... opens LoadActivity with that deep link.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        // The seed path is resolved against the working directory.
        AppServer server = AppServer.start(0, "stubs/server/seed.json");
        AppConfig.server = server.baseUrl();
        String url = System.getProperty("start.url");
        // Without start.url the app starts as in the tests; with it, an ACTION_VIEW intent carries
        // the parsed link.
        WebActivity web = AppRunner.startApp(url == null ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        // The condition is true at once; its 100 ms sleep gives pending work a moment before the
        // screen is read.
        AppRunner.idleUntil(() -> { SystemClock.sleep(100); return true; });

        System.out.println("backend replacement: " + server.baseUrl());
        System.out.println("main WebView loads: " + shadowOf(web.mainWebView).getLastLoadedUrl());
        for (MenuItem item : web.menuItems) {
            // Type 0 marks a section header, as in StartTest's expected menu.
            System.out.println((item.type == 0 ? "menu header: " : "menu item:     ") + item.title + (item.url == null ? "" : " -> " + item.url));
        }
        for (ToolbarItem item : web.toolbarItems) {
            System.out.println("toolbar: " + item.url + " (icon " + item.icon + ")");
        }
        // Glide loads the toolbar icons once the views have their size
        AppRunner.idleUntil(() -> ((ImageView) web.bottomRecycler.getChildAt(web.toolbarItems.size() - 1).findViewById(R.id.bottomtbar_image)).getDrawable() != null);
        View screen = web.getWindow().getDecorView();
        // The qualifiers give 360 by 640 dp at xhdpi, 2 px per dp, so the bitmap is 720 by 1280
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or opening the stream throws.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/start-screen.png");
        server.stop();
    }
}
