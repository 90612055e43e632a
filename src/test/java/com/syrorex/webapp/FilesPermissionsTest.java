/*
 * Drives the main web screen through downloads, image saving, file choosing, web permission
 * prompts and the update flow. A local HTTP server serves one fixed body for every path and
 * records each request's cookie and user agent. Three nested classes supply what Robolectric
 * lacks: a MediaStore provider that turns inserts into real files, a DownloadManager shadow with a
 * fixed MIME type, and a chooser-result parser. phone() must run before start(), because it points
 * external storage at the public directory, clears FileProvider's cached roots and registers the
 * provider before the activity exists. Helpers then act as the user, clicking dialog buttons and
 * answering permission prompts, while answers collects what the page was told.
 */
package com.syrorex.webapp;

import static android.Manifest.permission.*;
import static android.webkit.WebChromeClient.FileChooserParams.MODE_OPEN;
import static android.webkit.WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.*;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;
import com.syrorex.webapp.activity.WebActivity;

import java.io.*;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import app.core.AppSession;
import app.download.BlobDownloader;
import app.webchrome.SwingChromeClient;

/**
 * Downloads, saving an image, file upload, web permissions, update. Files come from a local
 * HTTP server; the test plays the phone (MediaStore, DownloadManager, chooser, camera) and the user.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesPermissionsTest {
    /**
     * Served for every path and compared byte for byte against saved files, so any truncation or
     * re-encoding on a download path fails a test.
     */
    static final byte[] BODY = "%PDF-1.4 test body".getBytes();
    /**
     * Extra keys Activity reads when a permission request result comes back; answerPermission
     * builds its result with them so the activity's permission callback sees the names and their
     * grant results.
     */
    static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    HttpServer server;
    /**
     * Built from the port chosen at bind time, so no test depends on a fixed port.
     */
    String base;
    /**
     * A concurrent map because the server's handler writes it on a server thread while the test
     * thread reads it.
     */
    final Map<String, String> seen = new ConcurrentHashMap<>(); // path -> "cookie|user agent"
    /**
     * Entries arrive in call order, so asserting its text checks order as well as content; a null
     * entry is a chooser answer of no file.
     */
    final List<String> answers = new ArrayList<>(); // what the page was told
    WebActivity web;
    /**
     * Taken from the WebView's shadow in start(); tests call its chooser and permission methods
     * directly, as the WebView would.
     */
    SwingChromeClient client;

    /** The phone's MediaStore: an insert becomes a file at external storage's relative_path/display name. */
    public static class Media extends ContentProvider {
        /**
         * Maps each inserted item URI to its file so tests can find where a save went. It is
         * static because Robolectric creates the provider instance itself, and phone() clears it
         * so item numbers restart at 0.
         */
        static final Map<Uri, File> files = new ConcurrentHashMap<>();
        @Override public Uri insert(Uri uri, ContentValues v) {
            // The path comes only from the inserted values, so the Download/ and Pictures/
            // assertions check the relative_path and display name the app chose.
            File f = new File(Environment.getExternalStorageDirectory(), v.getAsString("relative_path") + "/" + v.getAsString("_display_name"));
            // Creates the folder first so the first write into a folder such as Pictures does not
            // fail.
            f.getParentFile().mkdirs();
            // The item id is the current map size, giving 0, 1, 2 in insert order; ids stay unique
            // because entries are never removed during a test.
            Uri item = Uri.withAppendedPath(uri, "" + files.size());
            files.put(item, f);
            // openOutputStream on the item now writes straight to the file, so tests can read the
            // saved bytes back from disk.
            shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(item, () -> {
                // FileOutputStream's checked exception cannot leave the supplier lambda, so it is
                // rethrown unchecked.
                try { return new FileOutputStream(f); } catch (FileNotFoundException e) { throw new UncheckedIOException(e); }
            });
            return item;
        }
        @Override public boolean onCreate() { return true; }
        /**
         * Only insert and the registered stream carry behaviour; the other operations answer
         * empty.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The phone's DownloadManager knows the type of what it fetched (Robolectric's has no type column). */
    @Implements(DownloadManager.class)
    public static class PhoneDownloads extends ShadowDownloadManager {
        @Implementation
        protected String getMimeTypeForDownloadedFile(long id) {
            // The id is ignored: any download is reported as an APK, which the update test then
            // expects on the install intent.
            return "application/vnd.android.package-archive";
        }
    }

    /** The phone's WebView engine reads the data a chooser returned (Robolectric has no engine). */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class PhoneWebViewEngine {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Gives a one-element array only for RESULT_OK with a data URI. A cancel, a null
            // intent, or a result that carries only ClipData, as in the multi-pick case, all give
            // null.
            return resultCode != Activity.RESULT_OK || data == null || data.getData() == null ? null : new Uri[] {data.getData()};
        }
    }

    @Before
    public void phone() throws Exception {
        // Port 0 lets the system choose a free port; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // One record per path, so a later request to the same path overwrites the earlier one;
            // getFirst returns null for a missing header, which shows as the text null.
            seen.put(ex.getRequestURI().getPath(), ex.getRequestHeaders().getFirst("Cookie") + "|" + ex.getRequestHeaders().getFirst("User-Agent"));
            // The declared length equals BODY's, so the response goes out with a fixed
            // Content-Length rather than chunked.
            ex.sendResponseHeaders(200, BODY.length);
            ex.getResponseBody().write(BODY);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // as on a phone, public and app folders lie in one external storage (FileProvider caches an earlier test's)
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("").toPath());
        // Reflection is needed because the cache is a private static field; once cleared, the next
        // content URI is resolved against the storage directory set above.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Cleared before the provider is registered, so item ids start at 0 in every test.
        Media.files.clear();
        // media is MediaStore's authority, so the app's MediaStore inserts reach Media.
        Robolectric.setupContentProvider(Media.class, "media");
        // Both pending slots are static on the client; a value left by an earlier test would
        // otherwise be answered by this test's results.
        SwingChromeClient.pendingFileChooser = null;
        SwingChromeClient.pendingPermissionRequest = null;
        // the user allowed the app's start permissions earlier
        shadowOf(AppRunner.app()).grantPermissions(READ_MEDIA_AUDIO, READ_MEDIA_VIDEO, READ_MEDIA_IMAGES, CAMERA, WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stop() {
        // A zero-second delay stops the server at once, so the next test can bind its own.
        server.stop(0);
    }

    /**
     * Activities started during launch are dropped from the application's queue, so a test's first
     * nextStarted sees only what that test caused.
     */
    void start() {
        web = AppRunner.startApp(null);
        shadowOf(AppRunner.app()).clearNextStartedActivities();
        // The cast fails fast if the WebView carries some other client type.
        client = (SwingChromeClient) shadowOf(web.mainWebView).getWebChromeClient();
    }

    static String text(Dialog d) {
        // Reads the dialog's standard message view; a dialog without one throws here.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    static void click(Dialog d, int button) {
        ((AlertDialog) d).getButton(button).performClick();
        // Gives work posted by the click a chance to run before the caller looks at dialogs,
        // toasts or started activities.
        AppRunner.idleUntil(() -> true);
    }

    @Test
    public void downloadAsksFetchesWithCookieAndOpens() throws Exception {
        start();
        DownloadListener listener = shadowOf(web.mainWebView).getDownloadListener();
        String url = base + "/files/report.pdf";
        // The cookie is set for the exact URL; the server record checked below proves the app sent
        // both the cookie and the user agent passed to onDownloadStart.
        CookieManager.getInstance().setCookie(url, "sid=42");
        // Content-Disposition is null here, so the confirmation names the file from the URL.
        listener.onDownloadStart(url, "TestAgent/1", null, "application/pdf", BODY.length);
        assertEquals("Do you want to download this file (report.pdf)?", text(ShadowDialog.getLatestDialog()));
        click(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
        Intent view = AppRunner.nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The URI maps to the public Download folder through the FileProvider root under external
        // storage, which is why phone() made the two directories the same.
        assertEquals("content://com.syrorex.webapp.fileprovider/external/Download/report.pdf", view.getDataString());
        assertArrayEquals(BODY, Files.readAllBytes(new File(Environment.getExternalStoragePublicDirectory("Download"), "report.pdf").toPath()));
        assertEquals("sid=42|TestAgent/1", seen.get("/files/report.pdf"));
        assertEquals("Download complete", ShadowToast.getTextOfLatestToast());

        listener.onDownloadStart(url, "TestAgent/1", null, "application/pdf", BODY.length);
        click(ShadowDialog.getLatestDialog(), Dialog.BUTTON_NEGATIVE);
        assertEquals("Download cancelled: report.pdf", ShadowToast.getTextOfLatestToast());

        // blob: the page fetches it and hands the data to the Android bridge
        listener.onDownloadStart("blob:" + base + "/b1", "TestAgent/1", null, "application/pdf", 0);
        // Robolectric runs no JavaScript, so the test checks the script text, then calls the
        // bridge itself with a data URL, as the page would.
        String js = shadowOf(web.mainWebView).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("xhr.open('GET', 'blob:" + base + "/b1'") && js.contains("Android.getBase64FromBlobData(base64data)"));
        BlobDownloader bridge = (BlobDownloader) shadowOf(web.mainWebView).getJavascriptInterface("Android");
        // Flag 0 is Base64.DEFAULT.
        bridge.getBase64FromBlobData("data:application/pdf;base64," + Base64.encodeToString(BODY, 0));
        Intent blob = AppRunner.nextStarted();
        assertEquals("application/pdf", blob.getType());
        // Blob saves go through MediaStore, so the opened URI is a Media item and the map gives
        // its file.
        File saved = Media.files.get(blob.getData());
        assertTrue(saved.getPath(), saved.getPath().matches(".*/Download/download_.*\\.pdf"));
        assertArrayEquals(BODY, Files.readAllBytes(saved.toPath()));

        // a download that fails says so and opens nothing
        listener.onDownloadStart("http://127.0.0.1:1/gone.pdf", "TestAgent/1", null, "application/pdf", 1);
        click(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
        // The test waits for the failure toast rather than asserting straight after the click.
        AppRunner.idleUntil(() -> "Download failed".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(AppRunner.lastStarted());
    }

    /** The name the confirmation shows: Content-Disposition (attachment), else URL + MIME; blob MIME -> extension. */
    @Test
    public void downloadNamesComeFromDispositionUrlAndMime() throws Exception {
        start();
        DownloadListener listener = shadowOf(web.mainWebView).getDownloadListener();
        // Each row is path, Content-Disposition, MIME type and the expected name. Only an
        // attachment disposition counts: its filename loses its folder and is percent-decoded, so
        // dir/r%20s.pdf gives r s.pdf. An inline one is ignored, so /dl/get?id=7 gives get plus
        // .pdf from the MIME type. An extension in the URL is replaced (notes.txt served as PDF
        // gives notes.pdf), an empty last segment becomes downloadfile, and an unknown type gives
        // .bin.
        String[][] cases = {{"/dl/x.bin", "attachment; filename=\"dir/r%20s.pdf\"", "application/pdf", "r s.pdf"},
                {"/dl/get?id=7", "inline; filename=\"x.doc\"", "application/pdf", "get.pdf"},
                {"/dl/notes.txt", null, "application/pdf", "notes.pdf"},
                {"/dl/", null, "text/plain", "downloadfile.txt"},
                {"/dl/page", null, "text/html", "page.html"},
                {"/dl/data", null, "application/x-none", "data.bin"}};
        for (String[] c : cases) {
            // Each call only raises a new confirmation; none is answered, so the loop fetches
            // nothing.
            listener.onDownloadStart(base + c[0], "UA", c[1], c[2], 1);
            assertEquals(c[0], "Do you want to download this file (" + c[3] + ")?", text(ShadowDialog.getLatestDialog()));
        }
        // an encoded attachment name is the saved file's name
        listener.onDownloadStart(base + "/dl/x.bin", "UA", cases[0][1], "application/pdf", 1);
        click(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
        // The URI percent-encodes the space, so the file was saved under the decoded name r s.pdf.
        assertTrue(AppRunner.nextStarted().getDataString().endsWith("/Download/r%20s.pdf"));

        BlobDownloader bridge = (BlobDownloader) shadowOf(web.mainWebView).getJavascriptInterface("Android");
        // Pairs of blob MIME type and expected extension. Known types map directly, while an
        // unknown type and a missing data: header both fall back to .zip; the missing header is
        // also typed application/zip.
        String[][] blobs = {{"image/png", ".png"}, {"text/plain", ".txt"}, {"application/json", ".json"},
                {"application/x-none", ".zip"}, {null, ".zip"}};
        Set<File> files = new HashSet<>();
        for (String[] b : blobs) {
            // With a null type the base64 is sent alone, with no data: header.
            bridge.getBase64FromBlobData((b[0] == null ? "" : "data:" + b[0] + ";base64,") + "AAEC");
            Intent view = AppRunner.nextStarted();
            assertEquals(b[0] == null ? "application/zip" : b[0], view.getType());
            File saved = Media.files.get(view.getData());
            assertTrue(saved.getName(), saved.getName().startsWith("download_") && saved.getName().endsWith(b[1]));
            assertArrayEquals(new byte[] {0, 1, 2}, Files.readAllBytes(saved.toPath()));
            files.add(saved);
            Thread.sleep(2); // the next one comes later
        }
        assertEquals(blobs.length, files.size()); // one file each, none written over
    }

    @Test
    public void longPressOnImageSavesItToPictures() throws Exception {
        start();
        // in a window the page opened, the image pressed there
        WebView.WebViewTransport transport = web.mainWebView.new WebViewTransport();
        // The new window is asked for through a message that carries the transport; the client
        // puts the popup WebView into it, and the popup must get the same long-press handling.
        client.onCreateWindow(web.mainWebView, false, true, new Handler(Looper.getMainLooper()).obtainMessage(0, transport));
        WebView popup = transport.getWebView();
        // A linked image (SRC_IMAGE_ANCHOR_TYPE) offers the same save option as the plain
        // IMAGE_TYPE below.
        shadowOf(popup).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, base + "/img/dog.jpg"));
        assertTrue(shadowOf(popup).getOnLongClickListener().onLongClick(popup));
        assertEquals("Save photo", ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getItem(0).toString());

        shadowOf(web.mainWebView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, base + "/img/cat.jpg"));
        assertTrue(shadowOf(web.mainWebView).getOnLongClickListener().onLongClick(web.mainWebView));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Save photo", dialog.getListView().getAdapter().getItem(0).toString());
        // Item 0 is Save photo; the image is fetched from the URL in the hit test.
        dialog.getListView().performItemClick(null, 0, 0);
        AppRunner.idleUntil(() -> "Image saved to Pictures".equals(ShadowToast.getTextOfLatestToast()));
        // Only one image is saved in this test, so the first map value is that image.
        File saved = Media.files.values().iterator().next();
        assertTrue(saved.getPath(), saved.getPath().matches(".*/Pictures/download_\\d{8}_\\d{6}\\.jpg"));
        assertArrayEquals(BODY, Files.readAllBytes(saved.toPath()));
    }

    @Test
    @Config(shadows = PhoneDownloads.class)
    public void newerVersionShowsUpdateAndDownloadUpdateInstalls() throws Exception {
        // The served version is raised before start() because the update dialog must already be up
        // right after launch.
        AppSession.instance.data.getJSONObject("version_info").put("version_value", "1.1");
        start();
        assertEquals("A new version of the app is available.", text(ShadowDialog.getLatestDialog()));
        click(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
        // The positive button opens the store page through a market: URI for the app's package.
        assertEquals("market://details?id=com.syrorex.webapp", AppRunner.nextStarted().getDataString());

        // Queues a DownloadManager request; Robolectric fetches nothing, so the test does that
        // part.
        web.downloadUpdate(web, "app.apk", base + "/app.apk");
        // Request 0 is the first one queued and matches the id 0 in the broadcast below.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf((DownloadManager) web.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0));
        // the phone's DownloadManager fetches the file, then tells of it
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            // Writes to the request's destination, the same Download file that the install intent
            // later points to.
            Files.copy(in, Paths.get(request.getDestination().getPath()));
        }
        // The completion broadcast for id 0 makes the app start the installer; the APK type comes
        // from PhoneDownloads.
        web.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        Intent install = AppRunner.nextStarted();
        assertEquals("content://com.syrorex.webapp.fileprovider/external/Download/app.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // an installed version of three parts does not stop the start
        shadowOf(web.getPackageManager()).getInternalMutablePackageInfo(web.getPackageName()).versionName = "1.0.1";
        start();
        // No dialog holds up the launch, so the home page loads.
        assertEquals("http://www.webapp.example/", shadowOf(web.mainWebView).getLastLoadedUrl());
    }

    /** The page's file input asks for files; returns the activity the app started for it. */
    IntentForResult choose(int mode, boolean capture, String... accept) {
        // The callback records the URI array as text, or null when the page is told that no file
        // was chosen.
        client.onShowFileChooser(web.mainWebView, uris -> answers.add(uris == null ? null : Arrays.toString(uris)),
                new WebChromeClient.FileChooserParams() {
                    public int getMode() { return mode; }
                    public String[] getAcceptTypes() { return accept; }
                    public boolean isCaptureEnabled() { return capture; }
                    public CharSequence getTitle() { return null; }
                    public String getFilenameHint() { return null; }
                    // With createIntent returning null, the app has to build its own intent from
                    // the mode, accept types and capture flag above.
                    public Intent createIntent() { return null; }
                });
        // When a permission is missing, this is the permission prompt, not the chooser.
        return shadowOf(web).getNextStartedActivityForResult();
    }

    /** The user answers the permission prompt the app started; returns the permissions asked. */
    List<String> answerPermission(IntentForResult prompt, boolean grant) {
        // Every permission prompt in these tests carries request code 303; checking it stops a
        // chooser or other activity from being answered as a prompt.
        assertEquals(303, prompt.requestCode);
        String[] names = prompt.intent.getStringArrayExtra(NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granting in the shadow as well makes later permission checks agree with the answer; a
        // refusal leaves the denied state the test set.
        if (grant) shadowOf(AppRunner.app()).grantPermissions(names);
        // Returned to the activity as RESULT_OK with the names and one result per name, the form
        // the platform's prompt sends back.
        shadowOf(web).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent().putExtra(NAMES, names).putExtra(RESULTS, results));
        return Arrays.asList(names);
    }

    List<String> answerPermission(boolean grant) {
        return answerPermission(shadowOf(web).getNextStartedActivityForResult(), grant);
    }

    @Test
    public void pickedFileGoesToThePage() {
        start();
        IntentForResult chooser = choose(MODE_OPEN, false, "image/*");
        // Request code 2 marks the chooser; the pick intent sits inside it as EXTRA_INTENT.
        assertEquals(2, chooser.requestCode);
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // Index 1 of the chooser's initial intents is the video recorder, which already has an
        // output URI.
        Intent video = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[1];
        String videoName = ((Uri) video.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment();
        assertTrue(videoName, videoName.matches("video_\\d{8}_\\d{6}_\\.mp4"));
        // A single pick arrives as the result's data URI, and the page gets a one-element array.
        shadowOf(web).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/1")));
        assertEquals("[[content://docs/1]]", answers.toString());
    }

    @Test
    @Config(shadows = PhoneWebViewEngine.class)
    public void chooserResults() throws Exception {
        start();
        IntentForResult chooser = choose(MODE_OPEN_MULTIPLE, false, "image/png", "image/jpeg");
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("*/*", pick.getType());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent many = new Intent();
        // Both picks travel only in ClipData, which parseResult turns into null, so the two-URI
        // answer comes from the app reading the clip items.
        many.setClipData(new ClipData("", new String[] {"image/*"}, new ClipData.Item(Uri.parse("content://docs/1"))));
        many.getClipData().addItem(new ClipData.Item(Uri.parse("content://docs/2")));
        shadowOf(web).receiveResult(chooser.intent, Activity.RESULT_OK, many);

        chooser = choose(MODE_OPEN, false);
        // A cancelled chooser answers the page with null.
        shadowOf(web).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);

        // the camera writes the photo where it was told and returns no data
        IntentForResult camera = choose(MODE_OPEN, true, "image/*");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test writes the photo where the camera would, in the app's Pictures folder under the
        // URI's last segment; the result intent carries no data.
        Files.write(new File(web.getExternalFilesDir(Environment.DIRECTORY_PICTURES), photo.getLastPathSegment()).toPath(), new byte[] {1, 2});
        shadowOf(web).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        // In order: the two picks, the cancel, and the photo URI that was handed to the camera.
        assertEquals("[[content://docs/1, content://docs/2], null, [" + photo + "]]", answers.toString());

        // permissions missing: the chooser opens once the user grants them
        shadowOf(AppRunner.app()).denyPermissions(CAMERA);
        answerPermission(choose(MODE_OPEN, false), true);
        assertEquals(2, shadowOf(web).getNextStartedActivityForResult().requestCode);
    }

    /** The page's camera/microphone request (or the resources given), answering into answers. */
    PermissionRequest media(String name, String... resources) {
        // Defaults to video and audio capture; grant records how many resources it received, so a
        // partial grant shows as a smaller count.
        return new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(name); }
            public String[] getResources() { return resources.length > 0 ? resources : new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
            public void grant(String[] resources) { answers.add(name + " granted " + resources.length); }
            public void deny() { answers.add(name + " denied"); }
        };
    }

    @Test
    public void cameraRequestGrantedAfterUserAllows() {
        start();
        shadowOf(AppRunner.app()).denyPermissions(RECORD_AUDIO);
        // RECORD_AUDIO is missing, so the request waits on the system prompt and the page hears
        // nothing yet.
        client.onPermissionRequest(media("call"));
        assertEquals("[]", answers.toString());
        // The prompt asks for CAMERA as well as RECORD_AUDIO, although only audio was refused.
        assertTrue(answerPermission(true).containsAll(Arrays.asList(CAMERA, RECORD_AUDIO)));
        assertEquals("[call granted 2]", answers.toString());
    }

    /** The user answers the app's question about a page's request; returns the question. */
    String answerAsked(boolean allow) {
        // The app asks with the framework AlertDialog, not the AppCompat one the download dialogs
        // use; the title carries the page's origin.
        android.app.AlertDialog asked = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        String question = shadowOf(asked).getTitle() + ": " + text(asked);
        asked.getButton(allow ? Dialog.BUTTON_POSITIVE : Dialog.BUTTON_NEGATIVE).performClick();
        AppRunner.idleUntil(() -> true);
        return question;
    }

    /** Granted after the user allows, denied after the user refuses, asked when held; answered once, never kept. */
    @Test
    public void webPermissionsFollowTheUsersAnswer() {
        start();
        // Records the origin and the grant flag, adding kept when the app asks WebView to keep the
        // answer; the final list has no kept entry.
        GeolocationPermissions.Callback geo = (origin, allow, retain) -> answers.add(origin + " " + allow + (retain ? " kept" : ""));
        // Location and audio start refused, so the first requests go through the system prompt.
        shadowOf(AppRunner.app()).denyPermissions(ACCESS_FINE_LOCATION, RECORD_AUDIO);
        client.onGeolocationPermissionsShowPrompt("a", geo);
        // The location prompt asks for fine location alone; refusing it tells the page false.
        assertEquals(Arrays.asList(ACCESS_FINE_LOCATION), answerPermission(false));
        client.onPermissionRequest(media("b"));
        answerPermission(false);
        // Granting c and d at the system prompt also grants them in the shadow, so e and f find
        // their permissions held and are asked with the app's own dialog.
        client.onGeolocationPermissionsShowPrompt("c", geo);
        answerPermission(true);
        client.onPermissionRequest(media("d"));
        answerPermission(true);
        client.onGeolocationPermissionsShowPrompt("e", geo);
        assertEquals("e: This page wants to use your location.", answerAsked(true));
        client.onPermissionRequest(media("f"));
        assertEquals("f: This page wants to use your camera or microphone.", answerAsked(false));
        // only what maps to the app's permissions is granted
        client.onPermissionRequest(media("h", PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID));
        answerAsked(true);
        // MIDI sysex matches no app permission, so i is denied at once, with no dialog.
        client.onPermissionRequest(media("i", PermissionRequest.RESOURCE_MIDI_SYSEX));
        // refused storage: the page hears of no file, and no later answer opens its chooser or re-answers "d"
        shadowOf(AppRunner.app()).denyPermissions(READ_MEDIA_IMAGES, ACCESS_FINE_LOCATION);
        // READ_MEDIA_IMAGES is refused at the chooser's prompt, so the page gets null and no
        // chooser starts.
        answerPermission(choose(MODE_OPEN, false), false);
        client.onGeolocationPermissionsShowPrompt("g", geo);
        answerPermission(true);
        assertEquals("[a false, b denied, c true, d granted 2, e true, f denied, h granted 1, i denied, null, g true]", answers.toString());
        assertNull(shadowOf(web).getNextStartedActivityForResult());
    }
}
