// Stand-in for the IM server and the app's own server (DESIGN.md section 4): HTTP API and IM connection.
package imserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One process, two loopback ports: HTTP (the app's server and the IM server's HTTP API) and the IM
 * connection (TCP, one JSON object a line, handled by {@link IMConnection}). All state is in memory.
 *
 * <p>Data files (groups.json, apps.json, urlreplace.json; JSON, a leading // comment allowed) are read
 * from {@code stubs/imserver/<name>} relative to the working directory, else from the class path
 * beside this class (Maven does not copy them, as {@code stubs/} is a source root).
 *
 * <p>Run alone from the project root:
 * {@code java -cp target/classes:<gson jar> imserver.IMStubServer [httpPort [imPort]]} (8080, 9090).
 */
public final class IMStubServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Map<String, Object> MONITOR = obj("rswitch", 1, "rpolicy", 1, "rinterval", 5000,
            "rmsginterval", 1000, "rmax", 3, "rclear", 0);
    private static final String JSON = "application/json; charset=utf-8";
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");

    final Map<String, String> tokens = new ConcurrentHashMap<>();         // uid -> IM token
    final Map<String, IMConnection> conns = new ConcurrentHashMap<>();    // uid -> its authenticated connection
    final Set<IMConnection> open = ConcurrentHashMap.newKeySet();         // every open connection
    private final Map<String, String> apps;
    private final Map<String, List<String>> groups;
    private final String urlReplace;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Set<String> issued = ConcurrentHashMap.newKeySet();      // ids an upload token named
    private final Map<String, List<Map<String, String>>> reports = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    // Guarded by this: rooms, routed messages, unfetched messages per uid, sequences per conversation.
    private final Map<String, Set<String>> rooms = new HashMap<>();
    private final List<JsonObject> messages = new ArrayList<>();
    private final Map<String, List<JsonObject>> unread = new HashMap<>();
    private final Map<String, Long> sequences = new HashMap<>();
    private long lastSmsgid;

    private final HttpServer http;
    private final ServerSocket im;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "imstub");
        t.setDaemon(true);
        return t;
    });

    private IMStubServer(int httpPort, int imPort) throws IOException {
        apps = GSON.fromJson(load("apps.json"), new TypeToken<Map<String, String>>() { }.getType());
        groups = GSON.fromJson(load("groups.json"), new TypeToken<Map<String, List<String>>>() { }.getType());
        urlReplace = GSON.toJson(JsonParser.parseString(load("urlreplace.json")));
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        im = new ServerSocket(imPort, 50, loopback);
        try {
            http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        } catch (IOException e) {
            im.close();
            throw e;
        }
        http.createContext("/", this::handle);
        http.setExecutor(pool);
    }

    /** Starts the server; a port of 0 takes a free one. */
    public static IMStubServer start(int httpPort, int imPort) {
        try {
            IMStubServer s = new IMStubServer(httpPort, imPort);
            s.http.start();
            Thread accept = new Thread(s::accept, "imstub-accept");
            accept.setDaemon(true);
            accept.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        IMStubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? Integer.parseInt(args[1]) : 9090);
        System.out.println("baseUrl " + s.baseUrl());
        System.out.println("imPort " + s.imPort());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public int imPort() {
        return im.getLocalPort();
    }

    public void stop() {
        http.stop(0);
        try {
            im.close();
        } catch (IOException ignored) {
            // already closed
        }
        open.forEach(IMConnection::close);
        pool.shutdownNow();
    }

    /** The parameters of each accepted report sent to path ("/im/v2/upload/report", "/push/report"). */
    public List<Map<String, String>> reports(String path) {
        return List.copyOf(reports.getOrDefault(path, List.of()));
    }

    private void accept() {
        while (!im.isClosed()) {
            try {
                IMConnection c = new IMConnection(this, im.accept());
                open.add(c);
                pool.execute(c);
            } catch (IOException | RuntimeException e) {
                // closed by stop(); otherwise go on
            }
        }
    }

    // ---- IM connection: routing and rooms (called by IMConnection) ----

    /** Acks a message from the authenticated sender c and delivers it to its recipients. */
    synchronized void route(IMConnection c, JsonObject msg) {
        JsonObject ack = new JsonObject();
        ack.addProperty("type", "ack");
        ack.add("cmsgid", msg == null ? null : msg.get("cmsgid"));
        String from = str(msg, "fromID");
        String to = str(msg, "toID");
        String conv = null;
        Set<String> recipients = new LinkedHashSet<>();
        int code = 200;
        if (msg == null) {
            code = 400;
        } else if (!from.equals(c.uid)) {
            code = 403;
        } else if (to.isEmpty()) {
            code = 400;
        } else if ("1".equals(str(msg, "cmdType"))) {
            recipients.add(to);
            conv = "p:" + (from.compareTo(to) <= 0 ? from + "\0" + to : to + "\0" + from);
        } else if ("2".equals(str(msg, "cmdType")) && groups.containsKey(to)) {
            recipients.addAll(groups.get(to));
            conv = "g:" + to;
        } else if ("3".equals(str(msg, "cmdType")) && rooms.getOrDefault(to, Set.of()).contains(from)) {
            recipients.addAll(rooms.get(to));
            conv = "r:" + to;
        } else {
            code = "2".equals(str(msg, "cmdType")) || "3".equals(str(msg, "cmdType")) ? 404 : 400;
        }
        ack.addProperty("code", code);
        if (code != 200) {
            c.send(ack);
            return;
        }
        msg.addProperty("smsgid", ++lastSmsgid);
        msg.addProperty("stime", System.currentTimeMillis());
        msg.addProperty("sequence", sequences.merge(conv, 1L, Long::sum));
        for (String k : new String[] {"smsgid", "stime", "sequence"}) {
            ack.add(k, msg.get(k));
        }
        messages.add(msg);
        c.send(ack);
        JsonObject out = new JsonObject();
        out.addProperty("type", "msg");
        out.add("msg", msg);
        for (String r : recipients) {
            unread.computeIfAbsent(r, k -> new ArrayList<>()).add(msg);
            IMConnection rc = conns.get(r);
            if (rc != null) {
                rc.send(out);
            }
        }
    }

    /** Handles {"type":"room","op":…,"roomId":…,"seq":n} from uid and returns the roomack. */
    synchronized JsonObject room(String uid, JsonObject o) {
        String id = str(o, "roomId");
        Set<String> members = rooms.get(id);
        int code;
        if (id.isEmpty()) {
            code = 400;
        } else if ("create".equals(str(o, "op"))) {
            code = members != null ? 409 : 200;
            if (members == null) {
                rooms.put(id, new LinkedHashSet<>(List.of(uid)));
            }
        } else if ("join".equals(str(o, "op"))) {
            code = members == null ? 404 : 200;
            if (members != null) {
                members.add(uid);
            }
        } else if ("leave".equals(str(o, "op"))) {
            code = members != null && members.remove(uid) ? 200 : 404;
        } else {
            code = 400;
        }
        JsonObject ack = new JsonObject();
        ack.addProperty("type", "roomack");
        ack.add("seq", o.get("seq"));
        ack.addProperty("code", code);
        return ack;
    }

    // ---- HTTP ----

    private void handle(HttpExchange x) throws IOException {
        try (x) {
            String path = x.getRequestURI().getPath();
            String method = x.getRequestMethod();
            if (path.startsWith("/files/")) {
                file(x, method, path.substring("/files/".length()));
                return;
            }
            Map<String, String> p = new LinkedHashMap<>();   // query, then body (form or multipart fields)
            String answer;
            try {
                form(x.getRequestURI().getRawQuery(), p);
                byte[] body = x.getRequestBody().readAllBytes();
                String type = x.getRequestHeaders().getFirst("Content-Type");
                byte[] upload = null;
                if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
                    upload = multipart(body, type, p);
                } else {
                    form(new String(body, StandardCharsets.UTF_8), p);
                }
                answer = answer(method + " " + path, p, upload);
            } catch (RuntimeException e) {
                answer = json("code", 400);
            }
            reply(x, answer == null ? 404 : 200, JSON, (answer == null ? json("code", 404) : answer).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The JSON answer for "METHOD /path", or null for an unknown one. */
    private String answer(String request, Map<String, String> p, byte[] upload) {
        switch (request) {
            case "POST /serverapi/getimtoken": return imToken(p);
            case "POST /im/config": return config(p);
            case "GET /im/monitor": return json("status", 200, "data", MONITOR);
            case "POST /im/session/list": return sessionList(p);
            case "POST /im/session/message": return sessionMessage(p);
            case "POST /im/message/unread": return unreadMessages(p);
            case "POST /im/upload/token":
            case "POST /im/v2/upload/token": return uploadToken(p);
            case "POST /im/upload/file": return uploadFile(p, upload);
            case "POST /im/v2/upload/report": return record("/im/v2/upload/report", p, check(p) == 200);
            case "POST /push/report": return record("/push/report", p, pushSignOk(p));
            case "GET /im/urlreplace": return urlReplace;
            case "POST /admin/uploadlog": return uploadLog(p);
            default: return null;
        }
    }

    private String imToken(Map<String, String> p) {
        String uid = p.getOrDefault("tuid", "");
        if (!registered(p.get("appId"), p.get("appKey"))) {
            return json("status", 403, "data", obj("code", 403));
        }
        if (uid.isEmpty() || p.getOrDefault("token", "").isEmpty()) {
            return json("status", 401, "data", obj("code", 401));
        }
        String token = randomId();
        tokens.put(uid, token);
        return json("status", 200, "data", obj("code", 200, "userId", uid, "token", token));
    }

    private String config(Map<String, String> p) {
        int c = check(p);
        if (c != 200) {
            return json("status", c == 401 ? 10001 : c, "data", obj());
        }
        return json("status", 200, "data", obj("imHost", "127.0.0.1", "imPort", imPort()));
    }

    private String sessionList(Map<String, String> p) {
        int c = check(p);
        if (c != 200) {
            return json("status", c == 401 ? 10001 : c, "data", List.of());
        }
        String user = p.get("appUid");
        Map<String, Map<String, Object>> sessions = new LinkedHashMap<>();
        synchronized (this) {
            for (JsonObject m : messages) {
                String from = str(m, "fromID");
                String to = str(m, "toID");
                if ("1".equals(str(m, "cmdType")) && (from.equals(user) || to.equals(user))) {
                    String peer = from.equals(user) ? to : from;
                    Map<String, Object> s = sessions.computeIfAbsent(peer, k -> obj("tuid", k, "lastMsg", m, "count", 0));
                    s.put("lastMsg", m);
                    s.put("count", (Integer) s.get("count") + 1);
                }
            }
        }
        List<Map<String, Object>> list = new ArrayList<>(sessions.values());
        list.sort(Comparator.comparingLong(s -> -((JsonObject) s.get("lastMsg")).get("smsgid").getAsLong()));
        long size = Math.min(Math.max(0, num(p, "pageSize")), Integer.MAX_VALUE);
        long from = Math.min(Math.min(Math.max(0, num(p, "pageNum")), Integer.MAX_VALUE) * size, list.size()); // pageNum from 0
        return json("status", 200, "data", list.subList((int) from, (int) Math.min(from + size, list.size())));
    }

    private String sessionMessage(Map<String, String> p) {
        if (check(p) != 200) {
            return json("code", 401, "data", List.of());
        }
        String fuid = p.getOrDefault("fuid", "");
        String tuid = p.getOrDefault("tuid", "");
        if (!fuid.equals(p.get("appUid"))) {
            return json("code", 403, "data", List.of());
        }
        long after = num(p, "sequence");
        long count = num(p, "count");
        List<JsonObject> out = new ArrayList<>();
        synchronized (this) {
            for (JsonObject m : messages) {
                String from = str(m, "fromID");
                String to = str(m, "toID");
                if (out.size() < count && "1".equals(str(m, "cmdType")) && m.get("sequence").getAsLong() > after
                        && (from.equals(fuid) && to.equals(tuid) || from.equals(tuid) && to.equals(fuid))) {
                    out.add(m);
                }
            }
        }
        return json("code", 200, "data", out);
    }

    private String unreadMessages(Map<String, String> p) {
        if (check(p) != 200) {
            return json("code", 401, "data", List.of());
        }
        // "all" takes every kind; system and notify messages are never routed, so they find none
        String cmdType = Map.of("all", "", "private", "1", "group", "2").getOrDefault(p.getOrDefault("type", ""), "-");
        long count = num(p, "count");
        List<JsonObject> out = new ArrayList<>();
        synchronized (this) {
            Iterator<JsonObject> it = unread.getOrDefault(p.get("appUid"), new ArrayList<>()).iterator();
            while (it.hasNext() && out.size() < count) {
                JsonObject m = it.next();
                if (cmdType.isEmpty() || cmdType.equals(str(m, "cmdType"))) {
                    out.add(m);
                    it.remove();
                }
            }
        }
        return json("code", 200, "data", out);
    }

    private String uploadToken(Map<String, String> p) {
        if (check(p) != 200) {
            return json("code", 401);
        }
        String id = randomId();
        issued.add(id);
        String url = baseUrl() + "/files/" + id;
        return json("code", 200, "msg", "ok", "data", obj("fid", id, "ful", url, "fdl", url));
    }

    private String uploadFile(Map<String, String> p, byte[] bytes) {
        if (check(p) != 200) {
            return json("code", 401, "data", List.of());
        }
        if (bytes == null || !hex("MD5", bytes).equalsIgnoreCase(p.get("md5"))) {
            return json("code", 400, "data", List.of());
        }
        String signed = tokens.get(p.get("appUid")) + p.getOrDefault("service", "") + p.getOrDefault("suffix", "")
                + p.get("timestamp") + p.getOrDefault("type", "");
        if (!hex("MD5", signed.getBytes(StandardCharsets.UTF_8)).equalsIgnoreCase(p.get("token"))) {
            return json("code", 401, "data", List.of());
        }
        String id = randomId();
        files.put(id, bytes);
        String url = baseUrl() + "/files/" + id;
        return json("code", 200, "data", List.of(obj("fdl_thumbnailUrl", url, "fdl_originalUrl", url)));
    }

    /** sign = MD5 hex of action + aid + appid + openid + regid + timestamp + appid's key; a missing value counts as "null". */
    private boolean pushSignOk(Map<String, String> p) {
        String key = apps.get(p.get("appid"));
        StringBuilder signed = new StringBuilder();
        for (String k : new String[] {"action", "aid", "appid", "openid", "regid", "timestamp"}) {
            signed.append(p.getOrDefault(k, "null"));
        }
        return key != null && hex("MD5", (signed + key).getBytes(StandardCharsets.UTF_8)).equalsIgnoreCase(p.get("sign"));
    }

    private String record(String path, Map<String, String> p, boolean ok) {
        if (!ok) {
            return json("code", 401);
        }
        reports.computeIfAbsent(path, k -> new CopyOnWriteArrayList<>()).add(Collections.unmodifiableMap(new TreeMap<>(p)));
        return json("code", 200);
    }

    private String uploadLog(Map<String, String> p) {
        IMConnection c = conns.get(p.getOrDefault("uid", ""));
        if (c == null) {
            return json("code", 404);
        }
        JsonObject cmd = new JsonObject();
        cmd.addProperty("type", "uploadlog");
        cmd.addProperty("ultype", p.getOrDefault("ultype", "s3"));
        cmd.addProperty("ulurl", p.getOrDefault("ulurl", baseUrl() + "/im/v2/upload/token"));
        cmd.addProperty("dlurl", p.getOrDefault("dlurl", baseUrl() + "/files/"));
        cmd.addProperty("rpurl", p.getOrDefault("rpurl", baseUrl() + "/im/v2/upload/report"));
        c.send(cmd);
        return json("code", 200);
    }

    /** PUT keeps the bytes for an id an upload token issued; GET serves them. */
    private void file(HttpExchange x, String method, String id) throws IOException {
        byte[] data = files.get(id);
        if ("PUT".equals(method) && issued.contains(id)) {
            files.put(id, x.getRequestBody().readAllBytes());
            reply(x, 200, JSON, json("code", 200).getBytes(StandardCharsets.UTF_8));
        } else if ("GET".equals(method) && data != null) {
            reply(x, 200, "application/octet-stream", data);
        } else {
            reply(x, 404, JSON, json("code", 404).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Checks the common parameters: appId/appKey registered and sign = upper-case hex SHA-1 of
     * appId|appKey|timestamp|nonce (else 403), and cmimToken the token issued for appUid (else 401).
     */
    private int check(Map<String, String> p) {
        String id = p.get("appId");
        String key = p.get("appKey");
        String signed = id + "|" + key + "|" + p.get("timestamp") + "|" + p.get("nonce");
        if (!registered(id, key) || !hex("SHA-1", signed.getBytes(StandardCharsets.UTF_8)).equals(p.get("sign"))) {
            return 403;
        }
        String token = p.get("cmimToken");
        return token != null && token.equals(tokens.get(p.getOrDefault("appUid", ""))) ? 200 : 401;
    }

    private boolean registered(String appId, String appKey) {
        return appId != null && appKey != null && appKey.equals(apps.get(appId));
    }

    // ---- helpers ----

    private static void reply(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        x.getResponseBody().write(body);
    }

    /** Adds the pairs of a form-encoded string (query or body) to into. */
    private static void form(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (!pair.isEmpty()) {
                into.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
                        i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
    }

    /** Adds the form fields of a multipart body to into and returns the first file part's bytes. */
    private static byte[] multipart(byte[] body, String contentType, Map<String, String> into) {
        Matcher b = BOUNDARY.matcher(contentType);
        if (!b.find()) {
            throw new IllegalArgumentException("no boundary");
        }
        String s = new String(body, StandardCharsets.ISO_8859_1);    // one char a byte
        String delimiter = "--" + b.group(1);
        byte[] file = null;
        for (int at = s.indexOf(delimiter); at >= 0 && !s.startsWith("--", at + delimiter.length()); ) {
            int head = s.indexOf("\r\n\r\n", at);
            int end = s.indexOf("\r\n" + delimiter, at + delimiter.length());
            if (head < 0 || end < head) {
                break;
            }
            String headers = new String(s.substring(at, head).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            byte[] data = s.substring(head + 4, end).getBytes(StandardCharsets.ISO_8859_1);
            String name = attribute(headers, "name");
            if (attribute(headers, "filename") != null) {
                file = file == null ? data : file;
            } else if (name != null) {
                into.put(name, new String(data, StandardCharsets.UTF_8));
            }
            at = end + 2;
        }
        return file;
    }

    private static String attribute(String headers, String key) {
        Matcher m = Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    /** Reads a data file from stubs/imserver/ under the working directory, else from the class path. */
    private static String load(String name) throws IOException {
        Path path = Path.of("stubs", "imserver", name);
        if (Files.isRegularFile(path)) {
            return Files.readString(path);
        }
        try (InputStream in = IMStubServer.class.getResourceAsStream(name)) {
            if (in == null) {
                throw new FileNotFoundException(path + " (working directory) or imserver/" + name + " (class path)");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A member's value as a string, "" when missing or not a primitive. */
    static String str(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }

    private static long num(Map<String, String> p, String key) {
        try {
            return Long.parseLong(p.getOrDefault(key, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String randomId() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String hex(String algorithm, byte[] data) {
        try {
            return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance(algorithm).digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Object> obj(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            m.put((String) pairs[i], pairs[i + 1]);
        }
        return m;
    }

    private static String json(Object... pairs) {
        return GSON.toJson(obj(pairs));
    }
}
