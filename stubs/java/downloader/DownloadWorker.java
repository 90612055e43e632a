// Stand-in for the inlined download library the app uses (package downloader), which can't be had:
// a small replacement with only the members the app calls, that really downloads.
// DownloadWorker: does the HTTP(S) GET and saves the body under a free file name.
package downloader;

import java.io.*;
import java.net.*;
import java.util.Map;
import java.util.regex.*;

public class DownloadWorker {
    private static final Pattern EXT_NAME =
            Pattern.compile("filename\\*\\s*=\\s*[^']*'[^']*'([^;\\s]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern NAME =
            Pattern.compile("filename\\s*=\\s*(?:\"([^\"]*)\"|([^;\\s]+))", Pattern.CASE_INSENSITIVE);

    public DownloadTask task;
    public long downloadTimeout, connectTimeout, blockMaxTime; // ms, copied from the task
    public boolean parallelDownload, notifyProgress;           // unused: one connection, no UI

    /** Downloads task.url into task.downloadDir (temp file, then rename); returns the saved file. */
    public File download() throws IOException {
        File dir = task.downloadDir != null ? task.downloadDir : new File(task.context.getCacheDir(), "download");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        long deadline = downloadTimeout > 0 ? System.currentTimeMillis() + downloadTimeout : Long.MAX_VALUE;
        HttpURLConnection conn = open(task.url);
        File tmp = null;
        boolean ok = false;
        try {
            tmp = File.createTempFile(".download", ".part", dir);
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[16 * 1024];
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                    if (System.currentTimeMillis() > deadline) throw new SocketTimeoutException("download timed out");
                }
            }
            String name = chooseName(task.fileName, task.contentDisposition,
                    conn.getHeaderField("Content-Disposition"), task.url);
            synchronized (DownloadWorker.class) {
                File target = freeFile(dir, name);
                if (!tmp.renameTo(target)) throw new IOException("cannot rename " + tmp + " to " + target);
                ok = true;
                return target;
            }
        } finally {
            conn.disconnect();
            if (!ok && tmp != null) tmp.delete();
        }
    }

    /** GET with the task's non-null headers, following up to 10 redirects (also across http/https). */
    private HttpURLConnection open(String url) throws IOException {
        URL u = new URL(url);
        for (int hop = 0; ; hop++) {
            if (!u.getProtocol().equalsIgnoreCase("http") && !u.getProtocol().equalsIgnoreCase("https")) {
                throw new IOException("not an http(s) url: " + u);
            }
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(millis(connectTimeout));
            c.setReadTimeout(millis(blockMaxTime));
            if (task.headers != null) {
                for (Map.Entry<String, String> h : task.headers.entrySet()) {
                    if (h.getKey() != null && h.getValue() != null) c.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            int code = c.getResponseCode();
            String location = c.getHeaderField("Location");
            if (code >= 300 && code < 400 && code != 304 && location != null && hop < 10) {
                c.disconnect();
                u = new URL(u, location);
            } else if (code < 200 || code >= 300) {
                c.disconnect();
                throw new IOException("HTTP " + code + " for " + u);
            } else {
                return c;
            }
        }
    }

    private static int millis(long ms) {
        return ms <= 0 ? 0 : (int) Math.min(ms, Integer.MAX_VALUE);
    }

    /** The given name, else either Content-Disposition's, else the url's last segment, else "download". */
    static String chooseName(String given, String taskDisposition, String responseDisposition, String url) {
        String name = clean(given);
        if (name == null) name = nameFromDisposition(taskDisposition);
        if (name == null) name = nameFromDisposition(responseDisposition);
        if (name == null) name = nameFromUrl(url);
        return name != null ? name : "download";
    }

    static String nameFromDisposition(String cd) {
        if (cd == null) return null;
        Matcher m = EXT_NAME.matcher(cd); // RFC 5987 form: filename*=UTF-8''na%20me
        String name = m.find() ? clean(decode(m.group(1))) : null;
        if (name != null) return name;
        m = NAME.matcher(cd);
        return m.find() ? clean(m.group(1) != null ? m.group(1) : m.group(2)) : null;
    }

    static String nameFromUrl(String url) {
        if (url == null) return null;
        String path = url.split("[?#]", 2)[0];
        int scheme = path.indexOf("://");
        if (scheme >= 0 && path.indexOf('/', scheme + 3) < 0) return null; // host only, no path
        return clean(decode(path.substring(path.lastIndexOf('/') + 1)));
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
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1).trim();
        return name.isEmpty() || name.equals(".") || name.equals("..") ? null : name;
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
