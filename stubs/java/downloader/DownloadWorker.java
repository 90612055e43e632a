// Stand-in for the inlined download library the app uses (package downloader), which can't be had:
// a small replacement with only the members the app calls, that really downloads.
// DownloadWorker: does the HTTP(S) GET and saves the body under a free file name.
package downloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadWorker {
    private static final Pattern NAME = Pattern.compile("filename\\s*=\\s*(?:\"([^\"]*)\"|([^;\\s]+))", Pattern.CASE_INSENSITIVE);

    public DownloadTask task;
    public long downloadTimeout, connectTimeout, blockMaxTime; // ms, copied from the task
    public boolean parallelDownload, notifyProgress;           // unused: one connection, no UI

    /** Downloads task.url into task.downloadDir (temp file, then rename); returns the saved file. */
    public File download() throws IOException {
        File dir = task.downloadDir != null ? task.downloadDir : new File(task.context.getCacheDir(), "download");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        HttpURLConnection conn = (HttpURLConnection) new URL(task.url).openConnection();
        conn.setConnectTimeout((int) connectTimeout);
        conn.setReadTimeout((int) blockMaxTime);
        if (task.headers != null) {
            for (Map.Entry<String, String> h : task.headers.entrySet()) {
                if (h.getValue() != null) conn.setRequestProperty(h.getKey(), h.getValue());
            }
        }
        File tmp = File.createTempFile(".download", ".part", dir);
        try {
            if (conn.getResponseCode() / 100 != 2) throw new IOException("HTTP " + conn.getResponseCode() + " for " + task.url);
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[16 * 1024];
                for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
            }
            String name = chooseName(task.fileName, task.contentDisposition, conn.getHeaderField("Content-Disposition"), task.url);
            synchronized (DownloadWorker.class) {
                File target = freeFile(dir, name);
                if (!tmp.renameTo(target)) throw new IOException("cannot rename " + tmp + " to " + target);
                return target;
            }
        } finally {
            conn.disconnect();
            tmp.delete();
        }
    }

    /** The given name, else the task's Content-Disposition, else the response's, else the url's last segment, else "download". */
    static String chooseName(String given, String taskDisposition, String responseDisposition, String url) {
        String name = clean(given);
        if (name == null) name = nameFromDisposition(taskDisposition);
        if (name == null) name = nameFromDisposition(responseDisposition);
        if (name == null) name = clean(decode(url.split("[?#]", 2)[0].replaceFirst("^[a-z]+://[^/]*", "")));
        return name != null ? name : "download";
    }

    static String nameFromDisposition(String disposition) {
        Matcher m = disposition == null ? null : NAME.matcher(disposition);
        return m != null && m.find() ? clean(m.group(1) != null ? m.group(1) : m.group(2)) : null;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** Keeps only the last path element; null when nothing usable is left. */
    private static String clean(String name) {
        if (name == null) return null;
        name = name.substring(name.lastIndexOf('/') + 1).trim();
        return name.isEmpty() || name.equals("..") ? null : name;
    }

    /** dir/name, or "base (1).ext", "base (2).ext", ... when taken. */
    static File freeFile(File dir, String name) {
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
        File f = new File(dir, name);
        for (int i = 1; f.exists(); i++) f = new File(dir, base + " (" + i + ")" + ext);
        return f;
    }
}
