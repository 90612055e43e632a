// Stand-in for the app's backend server (app-server.example), which can't be had: a small in-memory replacement serving exactly the calls the app makes.
package appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.UTF_8;

/** In-memory backend: users, messages with read state, and device keys. */
public class AppServer {
    private static final class User {
        final String dbId, stringId, name, password;
        User(String dbId, String stringId, String name, String password) {
            this.dbId = dbId; this.stringId = stringId; this.name = name; this.password = password;
        }
    }

    private static final class Message {
        String id, title, content, imageUrl, linkUrl;
        long regi;
        Long read;
        int reads;
    }

    private final Map<String, User> users = new LinkedHashMap<>();          // by userStringId
    private final Map<String, Message> messages = new LinkedHashMap<>();    // by messageId, oldest first
    private long lastRegi;
    /** One entry per update-device-key call: all parameters posted. */
    public final List<Map<String, String>> deviceKeys = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private ExecutorService pool;

    public static AppServer start(int port, String seedFile) {
        AppServer s = new AppServer();
        try {
            if (seedFile != null) s.seed(JsonParser.parseString(Files.readString(Paths.get(seedFile))).getAsJsonObject());
            s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        s.pool = Executors.newFixedThreadPool(8);
        s.server.setExecutor(s.pool);
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Returns the new userDbId, or null when userStringId is already taken. */
    public synchronized String addUser(String userStringId, String userName, String password) {
        if (users.containsKey(userStringId)) return null;
        String id = String.valueOf(users.size() + 1);
        users.put(userStringId, new User(id, userStringId, userName, password));
        return id;
    }

    public synchronized String addMessage(String title, String content, String imageUrl, String linkUrl) {
        Message m = new Message();
        m.id = String.valueOf(messages.size() + 1);
        m.title = title; m.content = content; m.imageUrl = imageUrl; m.linkUrl = linkUrl;
        m.regi = lastRegi = Math.max(System.currentTimeMillis(), lastRegi + 1); // strictly newer than the last
        messages.put(m.id, m);
        return m.id;
    }

    public synchronized Long readDatetime(String messageId) {
        Message m = messages.get(messageId);
        return m == null ? null : m.read;
    }

    public synchronized int readCount(String messageId) {
        Message m = messages.get(messageId);
        return m == null ? 0 : m.reads;
    }

    private void seed(JsonObject o) {
        for (JsonElement e : arr(o, "users")) {
            JsonObject u = e.getAsJsonObject();
            addUser(str(u, "userStringId"), str(u, "userName"), str(u, "password"));
        }
        for (JsonElement e : arr(o, "messages")) {
            JsonObject m = e.getAsJsonObject();
            addMessage(str(m, "title"), str(m, "content"), str(m, "imageUrl"), str(m, "linkUrl"));
        }
    }

    private static JsonArray arr(JsonObject o, String k) {
        return o.has(k) ? o.getAsJsonArray(k) : new JsonArray();
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> p = parse(ex.getRequestURI().getRawQuery());
            p.putAll(parse(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
            int status = 200;
            JsonObject out;
            try {
                out = route(ex.getRequestURI().getPath(), p);
                if (out == null) { status = 404; out = fail("NotFound"); }
            } catch (RuntimeException e) {
                status = 400;
                out = fail(e.toString());
            }
            byte[] b = out.toString().getBytes(UTF_8); // JsonElement.toString keeps JSON nulls
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, b.length);
            ex.getResponseBody().write(b);
        } finally {
            ex.close();
        }
    }

    /** Parses a urlencoded string; absent parameters read as "" via get(). */
    private static Map<String, String> parse(String s) {
        Map<String, String> p = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return p;
        for (String kv : s.split("&")) {
            String[] a = kv.split("=", 2);
            p.put(URLDecoder.decode(a[0], UTF_8), a.length > 1 ? URLDecoder.decode(a[1], UTF_8) : "");
        }
        return p;
    }

    private static String get(Map<String, String> p, String k) {
        return p.getOrDefault(k, "");
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        return o;
    }

    private static JsonObject fail(String reason) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("reason", reason);
        return o;
    }

    private JsonObject route(String path, Map<String, String> p) {
        switch (path) {
            case "/user/join-client-user":
                if (get(p, "user_string_id").isEmpty()) return fail("NoUserIdException");
                return addUser(get(p, "user_string_id"), get(p, "user_name"), get(p, "password")) != null
                        ? ok() : fail("UserExistException");
            case "/user/login-client-user": {
                User u = login(get(p, "user_string_id"), get(p, "password"));
                if (u == null) return fail("LoginFailException");
                JsonObject info = new JsonObject();
                info.addProperty("userDbId", u.dbId);
                info.addProperty("userStringId", u.stringId);
                info.addProperty("userName", u.name);
                JsonObject o = ok();
                o.add("user_info", info);
                return o;
            }
            case "/common/update-device-key":
                deviceKeys.add(new LinkedHashMap<>(p));
                return get(p, "token").isEmpty() ? fail("NoTokenException") : ok();
            case "/notify/update-receive-message-webview":
                return markRead(get(p, "messageId"), get(p, "receiveId")) ? ok() : fail("NoMessageException");
            case "/v2_2015_11_21/webview/notification-list":
                return list(get(p, "pageNo"), get(p, "pageSize"), get(p, "app_install_datetime"));
            case "/v2_2015_11_21/webview/login": {
                JsonObject o = new JsonObject();
                User u = user(get(p, "user_id"));
                String reason = u == null ? "Unknown user id"
                        : !u.password.equals(get(p, "password")) ? "Wrong password" : null;
                o.addProperty("result", reason == null ? "true" : "false");
                if (reason != null) o.addProperty("reason", reason);
                return o;
            }
            default:
                return null;
        }
    }

    private synchronized User user(String stringId) {
        return users.get(stringId);
    }

    private User login(String stringId, String password) {
        User u = user(stringId);
        return u != null && u.password.equals(password) ? u : null;
    }

    private synchronized boolean markRead(String messageId, String receiveId) {
        Message m = messages.get(messageId);
        if (m == null || !receiveId.equals("r" + m.id)) return false;
        if (m.read == null) m.read = System.currentTimeMillis();
        m.reads++;
        return true;
    }

    private synchronized JsonObject list(String pageNo, String pageSize, String installedAt) {
        int page = pageNo.isEmpty() ? 1 : Integer.parseInt(pageNo);
        int size = pageSize.isEmpty() ? 10 : Integer.parseInt(pageSize);
        long since = installedAt.isEmpty() ? Long.MIN_VALUE : Long.parseLong(installedAt);
        List<Message> newestFirst = new ArrayList<>(messages.values());
        Collections.reverse(newestFirst);
        JsonArray data = new JsonArray();
        newestFirst.stream().filter(m -> m.regi >= since)
                .skip((long) Math.max(0, page - 1) * Math.max(0, size)).limit(Math.max(0, size))
                .forEach(m -> data.add(toJson(m)));
        JsonObject o = new JsonObject();
        o.add("data", data);
        return o;
    }

    private static JsonObject toJson(Message m) {
        JsonObject meta = new JsonObject();
        if (m.imageUrl != null) meta.addProperty("imageUrl", m.imageUrl);
        if (m.linkUrl != null) meta.addProperty("linkUrl", m.linkUrl);
        JsonObject o = new JsonObject();
        o.addProperty("messageId", m.id);
        o.addProperty("receiveId", "r" + m.id);
        o.addProperty("messageTitle", m.title);
        o.addProperty("messageContent", m.content);
        o.addProperty("readDatetime", m.read); // JSON null while unread
        o.addProperty("regiDatetime", String.valueOf(m.regi));
        o.addProperty("messageMeta", meta.toString());
        return o;
    }

    /** Usage: AppServer port [seedFile] — prints the base URL and serves until killed. */
    public static void main(String[] args) throws InterruptedException {
        if (args.length < 1) {
            System.err.println("usage: AppServer <port> [seedFile]");
            System.exit(2);
        }
        AppServer s = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
        System.out.println(s.baseUrl());
        Thread.currentThread().join();
    }
}
