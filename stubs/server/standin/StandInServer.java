// Stand-in for the three outside services the app talks to, which can't be had here: the unified
// account API, the remote API (policy, stats, signaling rooms, device list) and the update service.
// One JDK HttpServer on 127.0.0.1 answers from its own in-memory state; accounts come from the
// app's own register flow. E-mail codes are logged, not mailed, and readable through emailCode().
// It does not judge app signatures. The app reaches it through its one server setting.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {
    private static final Logger LOG = Logger.getLogger("stand-in-server");

    /** Thrown by a handler to answer with an error the app reads as an ApiException. */
    static final class Refusal extends Exception {
        final int status;
        final String code;
        final boolean retryable;
        final JSONObject extra;

        Refusal(int status, String code, String message, boolean retryable, JSONObject extra) {
            super(message);
            this.status = status;
            this.code = code;
            this.retryable = retryable;
            this.extra = extra;
        }

        Refusal(int status, String code, String message) {
            this(status, code, message, false, null);
        }
    }

    static final class User {
        final long id;
        final String username;
        final String passwordHash;
        final String email;

        User(long id, String username, String passwordHash, String email) {
            this.id = id;
            this.username = username;
            this.passwordHash = passwordHash;
            this.email = email;
        }
    }

    static final class Session {
        final String id;
        final User user;
        String accessToken;
        String refreshToken;
        long accessExpiresAt;
        long refreshExpiresAt;
        String endedBy;
        final List<String> oldRefreshTokens = new ArrayList<>();

        Session(String id, User user) {
            this.id = id;
            this.user = user;
        }
    }

    static final class Ticket {
        final String kind;
        final long expiresAt;
        String status = "pending";
        User approvedBy;

        Ticket(String kind, long expiresAt) {
            this.kind = kind;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * A sharing phone's room: its code and the signals in flight. The host polls it under its id;
     * a viewer that joins gets its own handle for it, so the two sides are told apart by the handle.
     */
    static final class Room {
        final String id;
        final String code;
        final User owner;
        final String model;
        String viewerId;
        String state = "waiting";
        long generation;
        long lastHostContact;
        final List<JSONObject> signals = new ArrayList<>();

        Room(String id, String code, User owner, String model) {
            this.id = id;
            this.code = code;
            this.owner = owner;
            this.model = model;
        }
    }

    static final class EmailCode {
        final String code;
        final long sentAt;

        EmailCode(String code, long sentAt) {
            this.code = code;
            this.sentAt = sentAt;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, EmailCode> emailCodes = new HashMap<>();
    private final Map<String, Ticket> tickets = new HashMap<>();
    private final Map<String, JSONObject> features = new LinkedHashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private long signalIds;
    private JSONObject appPolicy = new JSONObject();
    private JSONObject release;
    private byte[] apk;
    private int releases;
    private static final long ACCESS_LIFETIME = 900;
    private long clockOffset;
    private HttpServer server;

    public StandInServer() {
        setFeature("public_rdp", true, "");
        setFeature("android_remote", false, "安卓手机远控暂未开放");
        setFeature("user_pc_remote", false, "用户电脑远控暂未开放");
        setAppPolicy(true, "");
    }

    /** Starts on a free port of 127.0.0.1 and returns the base URL for the app's server setting. */
    public synchronized String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return baseUrl();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    // ---- The stand-in's own Java API, for tests and the start example.

    /** The last code sent to this address, or null. */
    public synchronized String emailCode(String email) {
        EmailCode code = emailCodes.get(email.toLowerCase());
        return code == null ? null : code.code;
    }

    public synchronized void setFeature(String type, boolean enabled, String message) {
        features.put(type, new JSONObject(Map.of("enabled", enabled, "message", message)));
    }

    /** The app policy every check returns; minimumVersion may be "". */
    public synchronized void setAppPolicy(boolean allowed, String minimumVersion) {
        try {
            appPolicy = new JSONObject().put("allowed", allowed).put("reason", allowed ? "" : "app_disabled")
                    .put("status", allowed ? "active" : "blocked").put("client_version", "2.0.0")
                    .put("minimum_version", minimumVersion).put("latest_version", "2.0.0")
                    .put("update_available", false).put("update_required", false).put("update_policy", "optional")
                    .put("update_url", "").put("release_notes", "").put("message", allowed ? "" : "应用已停用");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Offers an update of this package: policy is none, optional or force; forceBelow may be "".
     * The metadata names the canonical download URL; the package itself is served from
     * /app/app-download.php for the device's download manager.
     */
    public synchronized void publishRelease(String packageName, String version, String policy, String forceBelow,
            String notes, byte[] apk) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) {
                hex.append(String.format("%02x", b));
            }
            this.apk = apk.clone();
            this.release = new JSONObject().put("package_name", packageName).put("version", version)
                    .put("download_url", "https://www.updates.example/app/app-download.php?id=" + ++releases)
                    .put("sha256", hex.toString()).put("release_notes", notes).put("update_policy", policy)
                    .put("force_update_below", forceBelow).put("file_size", apk.length);
        } catch (JSONException | java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets time pass for token expiry without waiting. */
    public synchronized void advanceClock(long seconds) {
        clockOffset += seconds;
    }

    private long now() {
        return System.currentTimeMillis() / 1000 + clockOffset;
    }

    // ---- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/app/app-update.php")) {
            updateCheck(exchange);
            return;
        }
        if (path.equals("/app/app-download.php")) {
            byte[] body;
            synchronized (this) {
                body = apk == null || !exchange.getRequestURI().getRawQuery().equals("id=" + releases) ? null : apk.clone();
            }
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
            return;
        }
        int status = 200;
        JSONObject reply;
        try {
            synchronized (this) {
                if (path.equals("/app/account-api.php")) {
                    reply = account(readJson(exchange));
                } else if (path.equals("/api.php")) {
                    reply = remote(readJson(exchange));
                } else {
                    throw new Refusal(404, "not_found", "没有这个服务");
                }
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            reply = new JSONObject();
            try {
                if (refusal.extra != null) {
                    reply = new JSONObject(refusal.extra.toString());
                }
                reply.put("error", refusal.code).put("message", refusal.getMessage()).put("retryable", refusal.retryable);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        } catch (JSONException e) {
            status = 400;
            reply = new JSONObject(Map.of("error", "bad_request", "message", "请求格式错误"));
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject readJson(HttpExchange exchange) throws IOException, JSONException, Refusal {
        if (!"POST".equals(exchange.getRequestMethod())) {
            throw new Refusal(405, "method_not_allowed", "只接受 POST");
        }
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return new JSONObject(out.toString(StandardCharsets.UTF_8));
        }
    }

    // ---- Update service

    private void updateCheck(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], java.net.URLDecoder.decode(parts.length > 1 ? parts[1] : "", StandardCharsets.UTF_8));
        }
        JSONObject reply;
        try {
            synchronized (this) {
                boolean available = release != null && release.getString("package_name").equals(query.get("package"))
                        && newer(release.getString("version"), query.getOrDefault("version", ""));
                reply = new JSONObject().put("available", available);
                if (available) {
                    reply.put("release", release);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static boolean newer(String offered, String installed) {
        String[] a = offered.split("\\.");
        String[] b = installed.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? number(a[i]) : 0;
            int y = i < b.length ? number(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    private static int number(String part) {
        String digits = part.replaceFirst("\\D.*$", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    // ---- Account API

    private JSONObject account(JSONObject request) throws JSONException, Refusal {
        switch (request.optString("action")) {
            case "app_check":
                return new JSONObject().put("app_policy", appPolicy);
            case "email_code":
                return sendEmailCode(request.optString("email"));
            case "register":
                return register(request);
            case "login": {
                User user = users.get(request.optString("username"));
                if (user == null || !user.passwordHash.equals(hash(request.optString("password")))) {
                    throw new Refusal(401, "invalid_credentials", "账号或密码错误");
                }
                return sessionReply(newSession(user));
            }
            case "validate": {
                Session session = sessionFor(request.optString("access_token"));
                return new JSONObject().put("user", userJson(session.user)).put("app_policy", appPolicy);
            }
            case "refresh":
                return refresh(request.optString("refresh_token"));
            case "logout": {
                Session session = sessionFor(request.optString("access_token"));
                session.endedBy = "session_revoked";
                return new JSONObject().put("ok", true);
            }
            case "device_code":
            case "link_ticket": {
                String ticket = token(33);
                tickets.put(ticket, new Ticket(request.optString("action"), now() + 300));
                return new JSONObject().put("ticket", ticket).put("interval", 2).put("expires_in", 300)
                        .put("user_code", ticket.substring(0, 4).toUpperCase() + "-" + ticket.substring(4, 8).toUpperCase())
                        .put("verification_uri_complete", "https://www.remote-app.example/app/qr.php?ticket=" + ticket);
            }
            case "ticket_poll":
                return pollTicket(request.optString("ticket"));
            case "approve_link": {
                Session session = sessionFor(request.optString("access_token"));
                Ticket ticket = tickets.get(request.optString("ticket"));
                if (ticket == null || !"pending".equals(ticket.status) || ticket.expiresAt <= now()) {
                    throw new Refusal(400, "ticket_invalid", "授权请求已失效");
                }
                ticket.approvedBy = session.user;
                ticket.status = "approved";
                return new JSONObject().put("ok", true);
            }
            default:
                throw new Refusal(400, "unknown_action", "未知的请求");
        }
    }

    private JSONObject sendEmailCode(String email) throws JSONException, Refusal {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Refusal(400, "email_invalid", "邮箱格式不正确");
        }
        String key = email.toLowerCase();
        EmailCode last = emailCodes.get(key);
        if (last != null && now() - last.sentAt < 60) {
            throw new Refusal(429, "too_frequent", "发送过于频繁，请稍后再试", true,
                    new JSONObject().put("retry_after", 60 - (now() - last.sentAt)));
        }
        String code = String.format("%06d", random.nextInt(1000000));
        emailCodes.put(key, new EmailCode(code, now()));
        LOG.info("e-mail code for " + email + ": " + code);
        return new JSONObject().put("email_masked", mask(email)).put("retry_after", 60);
    }

    private JSONObject register(JSONObject request) throws JSONException, Refusal {
        String username = request.optString("username");
        String email = request.optString("email").toLowerCase();
        EmailCode code = emailCodes.get(email);
        if (code == null || !code.code.equals(request.optString("code")) || now() - code.sentAt > 600) {
            throw new Refusal(400, "code_invalid", "验证码错误或已过期");
        }
        if (!username.matches("[A-Za-z0-9_]{3,32}")) {
            throw new Refusal(400, "username_invalid", "账号需为 3–32 位字母、数字或下划线");
        }
        if (users.containsKey(username)) {
            throw new Refusal(409, "username_taken", "账号已被注册");
        }
        if (request.optString("password").length() < 8) {
            throw new Refusal(400, "password_weak", "密码至少 8 位");
        }
        emailCodes.remove(email);
        User user = new User(users.size() + 1, username, hash(request.optString("password")), email);
        users.put(username, user);
        return sessionReply(newSession(user));
    }

    private JSONObject refresh(String refreshToken) throws JSONException, Refusal {
        for (Session session : sessions.values()) {
            if (session.oldRefreshTokens.contains(refreshToken)) {
                // A rotated token used again means it was copied: the whole session ends.
                session.endedBy = "session_revoked";
                throw new Refusal(401, "refresh_reused", "登录状态异常，请重新登录");
            }
            if (refreshToken.equals(session.refreshToken)) {
                if (session.endedBy != null) {
                    throw new Refusal(401, session.endedBy, endedMessage(session.endedBy));
                }
                if (session.refreshExpiresAt <= now()) {
                    throw new Refusal(401, "refresh_expired", "登录已过期，请重新登录");
                }
                session.oldRefreshTokens.add(session.refreshToken);
                issueTokens(session);
                return sessionReply(session);
            }
        }
        throw new Refusal(401, "token_invalid", "登录状态无效，请重新登录");
    }

    private JSONObject pollTicket(String id) throws JSONException, Refusal {
        Ticket ticket = tickets.get(id);
        if (ticket == null) {
            throw new Refusal(404, "ticket_invalid", "授权请求不存在");
        }
        if ("pending".equals(ticket.status) && ticket.expiresAt <= now()) {
            ticket.status = "expired";
        }
        if ("approved".equals(ticket.status)) {
            ticket.status = "consumed";
            return sessionReply(newSession(ticket.approvedBy)).put("status", "authenticated").put("interval", 2);
        }
        return new JSONObject().put("status", ticket.status).put("interval", 2);
    }

    private Session newSession(User user) {
        Session session = new Session(token(12), user);
        issueTokens(session);
        sessions.put(session.id, session);
        // At most five live sessions per account: the oldest one gives way.
        List<Session> live = new ArrayList<>();
        for (Session other : sessions.values()) {
            if (other.user == user && other.endedBy == null) {
                live.add(other);
            }
        }
        for (int i = 0; i < live.size() - 5; i++) {
            live.get(i).endedBy = "session_replaced";
        }
        return session;
    }

    private void issueTokens(Session session) {
        session.accessToken = token(24);
        session.refreshToken = token(32);
        session.accessExpiresAt = now() + ACCESS_LIFETIME;
        session.refreshExpiresAt = now() + 15552000;
    }

    private Session sessionFor(String accessToken) throws Refusal {
        for (Session session : sessions.values()) {
            if (accessToken.equals(session.accessToken)) {
                if (session.endedBy != null) {
                    throw new Refusal(401, session.endedBy, endedMessage(session.endedBy));
                }
                if (session.accessExpiresAt <= now()) {
                    throw new Refusal(401, "token_expired", "登录已过期");
                }
                return session;
            }
        }
        throw new Refusal(401, "token_invalid", "登录状态无效，请重新登录");
    }

    private static String endedMessage(String code) {
        return "session_replaced".equals(code) ? "账号已在其他设备登录（最多五台本人设备）" : "登录已失效，请重新登录";
    }

    private JSONObject sessionReply(Session session) throws JSONException {
        return new JSONObject().put("access_token", session.accessToken).put("refresh_token", session.refreshToken)
                .put("session_id", session.id).put("access_expires_in", session.accessExpiresAt - now())
                .put("refresh_expires_in", session.refreshExpiresAt - now()).put("user", userJson(session.user));
    }

    private static JSONObject userJson(User user) throws JSONException {
        return new JSONObject().put("user_id", user.id).put("username", user.username).put("display_name", user.username)
                .put("avatar_url", JSONObject.NULL).put("email_masked", mask(user.email)).put("email_verified", true);
    }

    // ---- Remote API

    private JSONObject remote(JSONObject request) throws JSONException, Refusal {
        Session session = sessionFor(request.optString("access_token"));
        JSONObject reply = new JSONObject().put("feature_policy", featurePolicy());
        switch (request.optString("op")) {
            case "policy":
            case "windows-stats":
            case "stats":
                return reply.put("ok", true);
            case "devices": {
                JSONArray devices = new JSONArray();
                for (Room room : new java.util.LinkedHashSet<>(rooms.values())) {
                    if (room.owner == session.user && live(room)) {
                        devices.put(new JSONObject().put("room", room.id).put("name", room.model).put("model", room.model)
                                .put("online", true).put("last_seen", room.lastHostContact));
                    }
                }
                return reply.put("devices", devices);
            }
            case "create": {
                if (!features.get("android_remote").optBoolean("enabled")) {
                    throw new Refusal(403, "feature_disabled", features.get("android_remote").optString("message"), false, reply);
                }
                String code;
                do {
                    code = String.format("%06d%06d", random.nextInt(1000000), random.nextInt(1000000));
                } while (roomByCode(code) != null);
                JSONObject client = request.optJSONObject("client");
                Room room = new Room(token(12), code, session.user, client == null ? "安卓设备" : client.optString("model", "安卓设备"));
                room.lastHostContact = now();
                rooms.put(room.id, room);
                return roomReply(reply, room, true);
            }
            case "join": {
                Room room = request.optString("room").isEmpty() ? roomByCode(request.optString("code")) : rooms.get(request.optString("room"));
                if (room == null || !live(room)) {
                    throw new Refusal(404, "room_not_found", "被控端不在线或连接码无效", false, reply);
                }
                if (room.owner != session.user) {
                    throw new Refusal(403, "room_forbidden", "仅允许同账号本人设备连接", false, reply);
                }
                // A new viewer replaces the previous one, whose handle stops working.
                if (room.viewerId != null) {
                    rooms.remove(room.viewerId);
                }
                room.viewerId = token(12);
                rooms.put(room.viewerId, room);
                room.generation++;
                room.state = "connected";
                room.signals.clear();
                return roomReply(reply, room, false);
            }
            case "poll": {
                Room room = roomFor(request, session);
                boolean host = room.id.equals(request.optString("room"));
                if (host) {
                    room.lastHostContact = now();
                }
                long generation = request.optLong("generation");
                JSONArray incoming = request.optJSONArray("signals");
                for (int i = 0; incoming != null && i < incoming.length(); i++) {
                    JSONObject signal = incoming.getJSONObject(i);
                    // Signals of an earlier generation belong to a peer that no longer exists.
                    if (signal.optLong("generation", generation) == room.generation && "connected".equals(room.state)) {
                        room.signals.add(new JSONObject().put("id", ++signalIds).put("type", signal.getString("type"))
                                .put("data", signal.getJSONObject("data")).put("host", host));
                    }
                }
                JSONArray outgoing = new JSONArray();
                long after = request.optLong("after");
                for (JSONObject signal : room.signals) {
                    if (signal.getBoolean("host") != host && signal.getLong("id") > after) {
                        outgoing.put(new JSONObject().put("id", signal.getLong("id")).put("type", signal.getString("type"))
                                .put("data", signal.getJSONObject("data")));
                    }
                }
                return roomReply(reply, room, host).put("signals", outgoing);
            }
            case "close":
            case "leave": {
                Room room = roomFor(request, session);
                if (room.id.equals(request.optString("room"))) {
                    room.state = "closed";
                } else {
                    rooms.remove(room.viewerId);
                    room.viewerId = null;
                    room.signals.clear();
                    // A room that its host closed, or that expired, stays as it is.
                    if (live(room)) {
                        room.state = "waiting";
                    }
                }
                return reply.put("ok", true);
            }
            default:
                throw new Refusal(400, "unknown_op", "未知的操作", false, reply);
        }
    }

    /** A room lives until its host closes it or has not polled for ten minutes. */
    private boolean live(Room room) {
        if (!"closed".equals(room.state) && now() - room.lastHostContact > 600) {
            room.state = "expired";
        }
        return !"closed".equals(room.state) && !"expired".equals(room.state);
    }

    private Room roomByCode(String code) {
        for (Room room : rooms.values()) {
            if (room.code.equals(code) && live(room)) {
                return room;
            }
        }
        return null;
    }

    private Room roomFor(JSONObject request, Session session) throws Refusal {
        Room room = rooms.get(request.optString("room"));
        if (room == null || room.owner != session.user) {
            throw new Refusal(404, "room_not_found", "会话不存在");
        }
        live(room);
        return room;
    }

    private static JSONObject roomReply(JSONObject reply, Room room, boolean host) throws JSONException {
        reply.put("room", host ? room.id : room.viewerId).put("generation", room.generation).put("state", room.state)
                .put("ice_servers", new JSONArray().put(new JSONObject().put("urls", new JSONArray().put("stun:stun.cloudflare.com:3478"))));
        return host ? reply.put("code", room.code) : reply;
    }

    private JSONObject featurePolicy() throws JSONException {
        JSONObject policy = new JSONObject();
        for (Map.Entry<String, JSONObject> entry : features.entrySet()) {
            policy.put(entry.getKey(), entry.getValue());
        }
        return policy;
    }

    // ---- helpers

    private String token(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    private static String hash(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(("stand-in:" + password).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String mask(String email) {
        int at = email.indexOf('@');
        return at <= 1 ? email : email.charAt(0) + "***" + email.substring(at);
    }
}
