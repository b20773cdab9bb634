package com.norletor.standins;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A stand-in for the SMART ID sign-in server, written for runs and tests on this machine.
 *
 * <p>It listens on 127.0.0.1 on a free port and does the real work: it makes real RSA key pairs for
 * boards, checks real RS256 signatures, and keeps the tokens it issues in memory. Endpoints:
 * {@code POST /v1/api/board/provision}, {@code POST /v1/api/board/softReset},
 * {@code POST /api/oauth2/token} and {@code GET /api/account}.
 */
public final class SmartIdServer {

    /** Tokens a user gets on sign-in. */
    public static final class Tokens {
        public final String accessToken;
        public final String refreshToken;
        public final long expiresIn;

        Tokens(String accessToken, String refreshToken, long expiresIn) {
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.expiresIn = expiresIn;
        }
    }

    /** Credentials of a provisioned board. */
    public static final class Board {
        public final String accountId;
        public final String kid;
        public final String privateKeyPem;

        Board(String accountId, String kid, String privateKeyPem) {
            this.accountId = accountId;
            this.kid = kid;
            this.privateKeyPem = privateKeyPem;
        }
    }

    private static final class KeyRecord {
        final String accountId;
        final PublicKey publicKey;
        volatile boolean revoked;

        KeyRecord(String accountId, PublicKey publicKey) {
            this.accountId = accountId;
            this.publicKey = publicKey;
        }
    }

    private static final long TOKEN_LIFETIME_SECONDS = 3600;
    private static final long IAT_SKEW_SECONDS = 60;
    private static final String JWT_BEARER = "urn:ietf:params:oauth:grant-type:jwt-bearer";

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> accountBySerial = new ConcurrentHashMap<>();
    private final Map<String, KeyRecord> keys = new ConcurrentHashMap<>();
    private final Set<String> expiredKids = ConcurrentHashMap.newKeySet();
    private final Set<String> invalidAccounts = ConcurrentHashMap.newKeySet();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> requestCounts = new ConcurrentHashMap<>();

    private volatile long clockOffsetMillis;
    private volatile boolean provisioningEnabled = true;
    private volatile int port = -1;
    private HttpServer server;
    private ExecutorService executor;

    public SmartIdServer() {
    }

    public synchronized String start() {
        if (server != null) {
            throw new IllegalStateException("already started");
        }
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            s.createContext("/", this::handle);
            executor = Executors.newCachedThreadPool();
            s.setExecutor(executor);
            s.start();
            server = s;
            port = s.getAddress().getPort();
        } catch (IOException e) {
            throw new IllegalStateException("cannot start server", e);
        }
        return "http://" + authority() + "/";
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    public String authority() {
        if (port < 0) {
            throw new IllegalStateException("not started");
        }
        return "127.0.0.1:" + port;
    }

    public void setClockOffsetMillis(long offset) {
        clockOffsetMillis = offset;
    }

    public void setProvisioningEnabled(boolean enabled) {
        provisioningEnabled = enabled;
    }

    public void expireKey(String kid) {
        expiredKids.add(kid);
    }

    public void setAccountStatusValid(String accountId, boolean valid) {
        if (valid) {
            invalidAccounts.remove(accountId);
        } else {
            invalidAccounts.add(accountId);
        }
    }

    public Tokens signIn(String userId) {
        String access = newToken();
        String refresh = newToken();
        accessTokens.put(access, userId);
        refreshTokens.put(refresh, userId);
        return new Tokens(access, refresh, TOKEN_LIFETIME_SECONDS);
    }

    public Board provisionBoard(String serialNumber) {
        synchronized (this) {
            String accountId = accountBySerial.computeIfAbsent(serialNumber, s -> UUID.randomUUID().toString());
            return newKey(accountId);
        }
    }

    public int requestCount(String path) {
        AtomicInteger n = requestCounts.get(path);
        return n == null ? 0 : n.get();
    }

    // ---- HTTP dispatch ----

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            requestCounts.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            String method = ex.getRequestMethod();
            try {
                if ("POST".equals(method) && "/v1/api/board/provision".equals(path)) {
                    handleBoard(ex, false);
                } else if ("POST".equals(method) && "/v1/api/board/softReset".equals(path)) {
                    handleBoard(ex, true);
                } else if ("POST".equals(method) && "/api/oauth2/token".equals(path)) {
                    handleToken(ex);
                } else if ("GET".equals(method) && "/api/account".equals(path)) {
                    handleAccount(ex);
                } else {
                    readBody(ex);
                    send(ex, 404, tokenError("not_found", "unknown path"));
                }
            } catch (Exception e) {
                send(ex, 500, tokenError("server_error", String.valueOf(e)));
            }
        } catch (Exception ignored) {
            // the client went away; nothing more to do
        } finally {
            ex.close();
        }
    }

    private void handleBoard(HttpExchange ex, boolean softReset) throws IOException {
        readBody(ex);
        String trace = ex.getRequestHeaders().getFirst("X-Smart-TraceToken");
        if (trace == null) {
            trace = "";
        }
        if (!provisioningEnabled) {
            send(ex, 403, boardError("provisioning is disabled", "forbidden", trace));
            return;
        }
        String serial = checkDeviceJwt(bearer(ex));
        if (serial == null) {
            send(ex, 401, boardError("invalid device token", "unauthorized", trace));
            return;
        }
        Board board;
        synchronized (this) {
            if (softReset) {
                String accountId = accountBySerial.get(serial);
                if (accountId == null) {
                    send(ex, 404, boardError("unknown board", "not_found", trace));
                    return;
                }
                for (KeyRecord k : keys.values()) {
                    if (k.accountId.equals(accountId)) {
                        k.revoked = true;
                    }
                }
                board = newKey(accountId);
            } else {
                board = provisionBoard(serial);
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("accountId", board.accountId);
        out.addProperty("kid", board.kid);
        out.addProperty("key", board.privateKeyPem);
        out.addProperty("expiration", Instant.ofEpochMilli(now()).plus(Duration.ofDays(365)).toString());
        send(ex, 200, out);
    }

    /** Returns the serial (sub) of a valid unsigned device JWT, or null. */
    private String checkDeviceJwt(String jwt) {
        if (jwt == null) {
            return null;
        }
        try {
            String[] parts = jwt.split("\\.", -1);
            if (parts.length < 2) {
                return null;
            }
            JsonObject payload = parseObject(b64Decode(parts[1]));
            parseObject(b64Decode(parts[0]));
            String aud = string(payload, "aud");
            String sub = string(payload, "sub");
            if (!authority().equals(aud) || sub == null || sub.isEmpty()) {
                return null;
            }
            if (!payload.has("exp") || payload.get("exp").getAsLong() < now() / 1000) {
                return null;
            }
            return sub;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void handleToken(HttpExchange ex) throws IOException {
        Map<String, String> form = parseForm(readBody(ex));
        String grantType = form.get("grant_type");
        if (JWT_BEARER.equals(grantType)) {
            jwtBearerGrant(ex, form);
        } else if ("refresh_token".equals(grantType)) {
            refreshGrant(ex, form);
        } else {
            send(ex, 400, tokenError("unsupported_grant_type", "unsupported grant type"));
        }
    }

    private void jwtBearerGrant(HttpExchange ex, Map<String, String> form) throws IOException {
        String clientId = form.get("client_id");
        String kid = form.get("scope");
        KeyRecord key = kid == null ? null : keys.get(kid);
        if (key == null || !key.accountId.equals(clientId)) {
            send(ex, 401, tokenError("unauthorized", "unknown key"));
            return;
        }
        if (invalidAccounts.contains(key.accountId)) {
            send(ex, 403, tokenError("forbidden", "invalid account status"));
            return;
        }
        if (key.revoked) {
            send(ex, 403, tokenError("forbidden", "invalid key status"));
            return;
        }
        if (expiredKids.contains(kid)) {
            send(ex, 403, tokenError("forbidden", "key has expired"));
            return;
        }
        String problem = verifySignedJwt(form.get("assertion"), kid, key, clientId);
        if (problem != null) {
            send(ex, 401, tokenError("invalid_grant", problem));
            return;
        }
        String access = newToken();
        accessTokens.put(access, key.accountId);
        JsonObject out = new JsonObject();
        out.addProperty("access_token", access);
        out.addProperty("token_type", "Bearer");
        out.addProperty("expires_in", TOKEN_LIFETIME_SECONDS);
        send(ex, 200, out);
    }

    private void refreshGrant(HttpExchange ex, Map<String, String> form) throws IOException {
        String refresh = form.get("refresh_token");
        if (refresh == null || !refreshTokens.containsKey(refresh)) {
            send(ex, 400, tokenError("invalid_grant", "invalid refresh token"));
            return;
        }
        String secret = form.get("client_secret");
        String kid = null;
        if (secret != null) {
            try {
                kid = string(parseObject(b64Decode(secret.split("\\.", -1)[0])), "kid");
            } catch (RuntimeException e) {
                kid = null;
            }
        }
        KeyRecord key = kid == null ? null : keys.get(kid);
        if (key == null) {
            send(ex, 401, tokenError("invalid_client", secret == null ? "missing client secret" : "unknown key"));
            return;
        }
        String problem = verifySignedJwt(secret, kid, key, form.get("client_id"));
        if (problem != null) {
            send(ex, 401, tokenError("invalid_client", problem));
            return;
        }
        String userId = refreshTokens.remove(refresh);
        if (userId == null) {
            send(ex, 400, tokenError("invalid_grant", "invalid refresh token"));
            return;
        }
        Tokens t = signIn(userId);
        JsonObject out = new JsonObject();
        out.addProperty("access_token", t.accessToken);
        out.addProperty("refresh_token", t.refreshToken);
        out.addProperty("token_type", "Bearer");
        out.addProperty("expires_in", t.expiresIn);
        send(ex, 200, out);
    }

    private void handleAccount(HttpExchange ex) throws IOException {
        readBody(ex);
        String token = bearer(ex);
        String id = token == null ? null : accessTokens.get(token);
        if (id == null) {
            send(ex, 401, tokenError("unauthorized", "invalid token"));
            return;
        }
        JsonObject out = new JsonObject();
        out.addProperty("id", id);
        send(ex, 200, out);
    }

    // ---- JWT ----

    /**
     * Checks an RS256 JWT signed by the given key, whose client_id claim, when it has one, is the
     * request's; returns null when good, else what is wrong.
     */
    private String verifySignedJwt(String jwt, String kid, KeyRecord key, String clientId) {
        if (jwt == null || jwt.isEmpty()) {
            return "missing token";
        }
        String[] parts = jwt.split("\\.", -1);
        if (parts.length != 3 || parts[2].isEmpty()) {
            return "malformed token";
        }
        JsonObject header;
        JsonObject payload;
        try {
            header = parseObject(b64Decode(parts[0]));
            payload = parseObject(b64Decode(parts[1]));
        } catch (RuntimeException e) {
            return "malformed token";
        }
        if (!"RS256".equals(string(header, "alg"))) {
            return "unsupported algorithm";
        }
        if (!kid.equals(string(header, "kid"))) {
            return "key id mismatch";
        }
        try {
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(key.publicKey);
            sig.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            if (!sig.verify(Base64.getUrlDecoder().decode(parts[2]))) {
                return "bad signature";
            }
        } catch (Exception e) {
            return "bad signature";
        }
        if (!key.accountId.equals(string(payload, "sub"))) {
            return "subject mismatch";
        }
        if (!authority().equals(string(payload, "aud"))) {
            return "audience mismatch";
        }
        String claimedClientId = string(payload, "client_id");
        if (claimedClientId != null && !claimedClientId.equals(clientId)) {
            return "client_id mismatch";
        }
        long iat;
        long exp;
        try {
            iat = payload.get("iat").getAsLong();
            exp = payload.get("exp").getAsLong();
        } catch (RuntimeException e) {
            return "missing iat or exp";
        }
        long nowSeconds = now() / 1000;
        if (iat > nowSeconds + IAT_SKEW_SECONDS) {
            return "token issued in the future";
        }
        if (exp < nowSeconds) {
            return "token has expired";
        }
        return null;
    }

    // ---- helpers ----

    private long now() {
        return System.currentTimeMillis() + clockOffsetMillis;
    }

    private Board newKey(String accountId) {
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048, random);
            KeyPair pair = gen.generateKeyPair();
            String kid = UUID.randomUUID().toString();
            keys.put(kid, new KeyRecord(accountId, pair.getPublic()));
            return new Board(accountId, kid, pem(pair.getPrivate().getEncoded()));
        } catch (Exception e) {
            throw new IllegalStateException("cannot make key pair", e);
        }
    }

    private static String pem(byte[] pkcs8) {
        String body = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(pkcs8);
        return "-----BEGIN PRIVATE KEY-----\n" + body + "\n-----END PRIVATE KEY-----\n";
    }

    private String newToken() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String b64Decode(String s) {
        return new String(Base64.getUrlDecoder().decode(s), StandardCharsets.UTF_8);
    }

    private static JsonObject parseObject(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    private static String string(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static String bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        String token = auth.substring(7).trim();
        return token.isEmpty() ? null : token;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> out = new HashMap<>();
        for (String pair : body.trim().split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static String readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private JsonObject boardError(String message, String code, String traceId) {
        JsonObject err = new JsonObject();
        err.addProperty("message", message);
        err.addProperty("code", code);
        err.addProperty("domain", "board");
        err.addProperty("timeStamp", now());
        err.addProperty("traceId", traceId);
        err.addProperty("shouldRetry", false);
        JsonObject out = new JsonObject();
        out.add("error", err);
        return out;
    }

    private JsonObject tokenError(String error, String description) {
        JsonObject out = new JsonObject();
        out.addProperty("error", error);
        out.addProperty("error_description", description);
        out.addProperty("timeStamp", now());
        return out;
    }

    private static void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
