package app.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stands in for two servers that cannot be reached here, on one loopback HTTP server: Telegram's Bot
 * API for one bot (POST {@code /bot<token>/getUpdates}) and the app's Telegram relay (POST
 * {@code /relay/sync}, answering per-chat counts of music posts after the given cursors to a known
 * install identity). The test posts into chats and registers identities; every request is recorded.
 */
public final class TelegramServer implements AutoCloseable {

    /** One request as it arrived. */
    public static final class Request {
        public final String path;
        public final String authorization;
        public final JSONObject body;

        Request(String path, String authorization, JSONObject body) {
            this.path = path;
            this.authorization = authorization;
            this.body = body;
        }
    }

    public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer http;
    private final String token;
    private final List<JSONObject> updates = new ArrayList<>();
    private final Map<Long, List<JSONObject>> chats = new HashMap<>();
    private final Map<String, String> identities = new HashMap<>();
    private long nextUpdateId = 500;

    public TelegramServer(String token) throws IOException {
        this.token = token;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The Bot API's base address. */
    public String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String relayBase() {
        return base() + "/relay";
    }

    /** Lets the relay answer this install identity. */
    public synchronized void allowRelay(String installId, String secret) {
        identities.put(installId, secret);
    }

    /**
     * A post in a chat: a channel post when {@code channel}, else a message; {@code content} holds
     * its fields (e.g. "audio", "document", "text"). The bot gets it as an update; returns its
     * message id.
     */
    public synchronized long post(long chatId, boolean channel, JSONObject content) throws Exception {
        List<JSONObject> posts = chats.computeIfAbsent(chatId, k -> new ArrayList<>());
        JSONObject message = new JSONObject(content.toString())
                .put("message_id", posts.size() + 1)
                .put("date", System.currentTimeMillis() / 1000)
                .put("chat", new JSONObject().put("id", chatId).put("type", channel ? "channel" : "group"));
        posts.add(message);
        updates.add(new JSONObject().put("update_id", nextUpdateId++).put(channel ? "channel_post" : "message", message));
        return posts.size();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code;
        JSONObject answer;
        try {
            JSONObject body = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath();
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            requests.add(new Request(path, authorization, body));
            synchronized (this) {
                if (path.equals("/bot" + token + "/getUpdates")) {
                    code = 200;
                    answer = new JSONObject().put("ok", true).put("result", getUpdates(body));
                } else if (path.startsWith("/bot")) {
                    code = path.startsWith("/bot" + token + "/") ? 404 : 401;
                    answer = new JSONObject().put("ok", false).put("error_code", code)
                            .put("description", code == 404 ? "Not Found" : "Unauthorized");
                } else if (path.equals("/relay/sync")) {
                    String expected = null;
                    if (authorization != null && authorization.startsWith("Bearer ") && authorization.indexOf(':') > 0) {
                        String[] parts = authorization.substring(7).split(":", 2);
                        expected = identities.get(parts[0]);
                        if (expected != null && !expected.equals(parts[1])) expected = null;
                    }
                    code = expected == null ? 401 : 200;
                    answer = expected == null ? new JSONObject().put("error", "unauthorized")
                            : new JSONObject().put("new", counts(body.getJSONObject("cursors")));
                } else {
                    code = 404;
                    answer = new JSONObject().put("error", "not found");
                }
            }
        } catch (Exception e) {
            code = 400;
            answer = new JSONObject();
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // An offset confirms (drops) every earlier update; then at most "limit" of the kinds asked for.
    private JSONArray getUpdates(JSONObject body) throws Exception {
        long offset = body.optLong("offset", 0);
        int limit = Math.max(1, Math.min(100, body.optInt("limit", 100)));
        JSONArray kinds = body.optJSONArray("allowed_updates");
        JSONArray result = new JSONArray();
        for (Iterator<JSONObject> it = updates.iterator(); it.hasNext(); ) {
            JSONObject update = it.next();
            if (update.getLong("update_id") < offset) {
                it.remove();
                continue;
            }
            boolean wanted = kinds == null || kinds.length() == 0;
            for (int i = 0; kinds != null && i < kinds.length(); i++) wanted |= update.has(kinds.getString(i));
            if (wanted && result.length() < limit) result.put(update);
        }
        return result;
    }

    // For each asked chat the relay knows: its posts with music (an audio file) after the cursor.
    private JSONObject counts(JSONObject cursors) throws Exception {
        JSONObject counts = new JSONObject();
        for (Iterator<String> it = cursors.keys(); it.hasNext(); ) {
            String chat = it.next();
            List<JSONObject> posts = chats.get(Long.parseLong(chat));
            if (posts == null) continue;
            int n = 0;
            for (JSONObject post : posts) {
                if (post.getLong("message_id") > cursors.getLong(chat) && post.has("audio")) n++;
            }
            counts.put(chat, n);
        }
        return counts;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
