/*
 * Stand-in for the recognition backend at https://backend.example/api, for tries and tests.
 * It serves the endpoints the app calls (login, password reset, logout, and starting, pausing,
 * resuming and uploading recordings) over HTTPS on 127.0.0.1:443, keeping accounts, tokens and
 * recordings in memory. It does no speech recognition: uploaded audio is only stored.
 *
 * The JVM maps backend.example to 127.0.0.1 with -Djdk.net.hosts.file, and the key store named by
 * -Djavax.net.ssl.trustStore (PKCS12, password -Djavax.net.ssl.trustStorePassword) holds the
 * server's key pair for backend.example, so the same file is the server's key store and the
 * client's trust store.
 */
package example.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The backend stand-in. All state is guarded by this object's lock, since the app's calls arrive
 * on several threads.
 */
public final class BackendServer {

    private static final byte[] LOOPBACK = {127, 0, 0, 1};
    private static final int PORT = 443;
    private static final Pattern ASYNC_PATH = Pattern.compile("/api/recognize/async/(\\d+)");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern PART_NAME = Pattern.compile("\\bname=\"([^\"]*)\"");

    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();

    private final Map<String, Account> accountsByEmail = new HashMap<>();
    private final Map<String, Account> accountsByToken = new HashMap<>();
    private final Map<Integer, RecordingState> recordings = new HashMap<>();
    private final List<String> resetEmails = new ArrayList<>();
    private int lastUserId = 0;
    private int lastRecordingId = 0;

    private static final class Account {
        final int userId;
        final String email;
        final String password;
        final String name;
        final double alertMinutes;

        Account(int userId, String email, String password, String name, double alertMinutes) {
            this.userId = userId;
            this.email = email;
            this.password = password;
            this.name = name;
            this.alertMinutes = alertMinutes;
        }
    }

    private static final class RecordingState {
        final int userId;
        String state = "recording";
        int pauseState = 0;
        final List<byte[]> uploads = new ArrayList<>();

        RecordingState(int userId) {
            this.userId = userId;
        }
    }

    /** An answer: HTTP status and JSON body. */
    private static final class Reply {
        final int code;
        final JsonObject body;

        Reply(int code, JsonObject body) {
            this.code = code;
            this.body = body;
        }
    }

    private BackendServer(HttpsServer server) {
        this.server = server;
    }

    /**
     * Binds 127.0.0.1:443 with the key pair from the javax.net.ssl.trustStore key store and starts
     * serving.
     */
    public static BackendServer start() throws IOException, GeneralSecurityException {
        String path = System.getProperty("javax.net.ssl.trustStore");
        String password = System.getProperty("javax.net.ssl.trustStorePassword");
        if (path == null || password == null) {
            throw new IllegalStateException(
                    "javax.net.ssl.trustStore and javax.net.ssl.trustStorePassword must be set");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getByAddress(LOOPBACK), PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        BackendServer backend = new BackendServer(server);
        server.setExecutor(backend.executor);
        server.createContext("/", backend::handle);
        server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Adds an account that can log in; returns its user id. */
    public synchronized int addAccount(String email, String password, String name, double alertMinutes) {
        Account account = new Account(++lastUserId, email, password, name, alertMinutes);
        accountsByEmail.put(email, account);
        return account.userId;
    }

    /** Refuses every token issued so far, as the backend does when sessions time out. */
    public synchronized void expireTokens() {
        accountsByToken.clear();
    }

    /** The emails of every password reset asked for, known or not, oldest first. */
    public synchronized List<String> resetEmails() {
        return new ArrayList<>(resetEmails);
    }

    /** "recording", "paused" or "ended"; null for an unknown recording. */
    public synchronized String recordingState(int recordingId) {
        RecordingState recording = recordings.get(recordingId);
        return recording == null ? null : recording.state;
    }

    /** The audio files uploaded to a recording, oldest first; empty for an unknown recording. */
    public synchronized List<byte[]> uploads(int recordingId) {
        RecordingState recording = recordings.get(recordingId);
        return recording == null ? new ArrayList<>() : new ArrayList<>(recording.uploads);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            reply = route(exchange, body);
        } catch (RuntimeException e) {
            // Malformed JSON or multipart bodies end here.
            reply = new Reply(400, refusal("Invalid request."));
        }
        byte[] answer = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.code, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private synchronized Reply route(HttpExchange exchange, byte[] body) {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();

        if (method.equals("POST") && path.equals("/api/login")) {
            return login(json(body));
        }
        if (method.equals("POST") && path.equals("/api/users/forget")) {
            return forget(json(body));
        }
        Matcher async = ASYNC_PATH.matcher(path);
        boolean known = (method.equals("GET") && path.equals("/api/logout"))
                || (method.equals("POST") && (path.equals("/api/recognize/start")
                || path.equals("/api/recognize/pause") || path.equals("/api/recognize/resume")
                || async.matches()));
        if (!known) {
            return new Reply(404, refusal("Not found."));
        }

        Account account = authenticate(exchange);
        if (account == null) {
            return new Reply(401, refusal("Unauthenticated."));
        }
        switch (path) {
            case "/api/logout":
                accountsByToken.remove(token(exchange));
                return accepted();
            case "/api/recognize/start":
                return started(account);
            case "/api/recognize/pause":
                return pause(account, json(body));
            case "/api/recognize/resume":
                return resume(account, json(body));
            default:
                return upload(account, async.group(1), exchange, body);
        }
    }

    private Reply login(JsonObject request) {
        Account account = accountsByEmail.get(string(request, "email"));
        if (account == null || !account.password.equals(string(request, "password"))) {
            return new Reply(200, refusal("The email or password is incorrect."));
        }
        String token = newToken();
        accountsByToken.put(token, account);
        JsonObject answer = accepted().body;
        answer.addProperty("message", "");
        answer.addProperty("userId", String.valueOf(account.userId));
        answer.addProperty("apiKey", token);
        answer.addProperty("name", account.name);
        answer.addProperty("email", account.email);
        answer.addProperty("alertMinutes", account.alertMinutes);
        return new Reply(200, answer);
    }

    private Reply forget(JsonObject request) {
        String email = string(request, "email");
        resetEmails.add(email);
        if (!accountsByEmail.containsKey(email)) {
            return new Reply(200, refusal("No account uses this email."));
        }
        JsonObject answer = accepted().body;
        answer.addProperty("message", "A password reset link has been sent to " + email + ".");
        return new Reply(200, answer);
    }

    private Reply started(Account account) {
        int recordingId = ++lastRecordingId;
        recordings.put(recordingId, new RecordingState(account.userId));
        JsonObject answer = accepted().body;
        answer.addProperty("recordingId", recordingId);
        return new Reply(200, answer);
    }

    private Reply pause(Account account, JsonObject request) {
        RecordingState recording = recordingOf(account, request.get("recordingId").getAsInt());
        if (recording == null) {
            return new Reply(200, refusal("Recording not found."));
        }
        recording.state = "paused";
        recording.pauseState = request.get("pauseState").getAsInt();
        return accepted();
    }

    private Reply resume(Account account, JsonObject request) {
        RecordingState recording = recordingOf(account, request.get("recordingId").getAsInt());
        if (recording == null) {
            return new Reply(200, refusal("Recording not found."));
        }
        recording.state = "recording";
        recording.pauseState = 0;
        return accepted();
    }

    /**
     * Stores the "audio" part with its recording.
     */
    private Reply upload(Account account, String id, HttpExchange exchange, byte[] body) {
        Map<String, byte[]> parts = multipart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
        byte[] audio = parts.get("audio");
        if (audio == null) {
            return new Reply(400, refusal("The audio file is missing."));
        }
        RecordingState recording = recordingOf(account, Integer.parseInt(id));
        if (recording == null) {
            return new Reply(200, refusal("Recording not found."));
        }
        recording.uploads.add(audio);
        byte[] hasNext = parts.get("hasNext");
        if (hasNext != null && new String(hasNext, StandardCharsets.UTF_8).equals("false")) {
            recording.state = "ended";
        }
        return accepted();
    }

    /** The caller's account for a live "Authorization: Bearer <token>", else null. */
    private Account authenticate(HttpExchange exchange) {
        String token = token(exchange);
        return token == null ? null : accountsByToken.get(token);
    }

    private static String token(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        return authorization.substring("Bearer ".length()).trim();
    }

    /** A recording of this account, or null when there is none (also for other users' ids). */
    private RecordingState recordingOf(Account account, int recordingId) {
        RecordingState recording = recordings.get(recordingId);
        return recording == null || recording.userId != account.userId ? null : recording;
    }

    private String newToken() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        return token.toString();
    }

    private static JsonObject json(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String string(JsonObject request, String name) {
        JsonElement value = request.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static Reply accepted() {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", true);
        return new Reply(200, answer);
    }

    private static JsonObject refusal(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", false);
        answer.addProperty("message", message);
        return answer;
    }

    /**
     * Splits a multipart/form-data body into its parts' contents by form field name. Bytes are
     * read as ISO-8859-1 so every byte maps to one char and back unchanged.
     */
    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Matcher boundaryMatcher = BOUNDARY.matcher(contentType == null ? "" : contentType);
        if (!boundaryMatcher.find()) {
            throw new IllegalArgumentException("no multipart boundary");
        }
        String delimiter = "--" + boundaryMatcher.group(1);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int start = text.indexOf(delimiter);
        while (start >= 0) {
            int headersStart = start + delimiter.length();
            if (text.startsWith("--", headersStart)) {
                break;
            }
            int headersEnd = text.indexOf("\r\n\r\n", headersStart);
            int next = text.indexOf("\r\n" + delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) {
                throw new IllegalArgumentException("truncated multipart body");
            }
            Matcher name = PART_NAME.matcher(text.substring(headersStart, headersEnd));
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, next));
            }
            start = next + 2;
        }
        return parts;
    }
}
