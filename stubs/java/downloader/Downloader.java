// Stand-in for the inlined download library the app uses (package downloader), which can't be had:
// a small replacement with only the members the app calls, that really downloads.
// Downloader: entry point; remembers the application context.
package downloader;

import android.content.Context;

public class Downloader {
    public static volatile Context context;
    private static Downloader instance;

    public static synchronized Downloader getInstance(Context ctx) {
        if (instance == null) instance = new Downloader();
        Context app = ctx.getApplicationContext();
        context = app != null ? app : ctx;
        return instance;
    }
}
