package app.copilot.standin;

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
import java.util.List;

/**
 * Stand-in for the outside chat backend (an OpenAI-style service that isn't rebuilt here): an
 * HTTP server on 127.0.0.1 answering POST {url}/chat/completions. The reply is computed from the
 * request: "[model] " followed by the last user message, sent whole as JSON, or, when the request
 * asks for "stream", word by word as server-sent events ending with "data: [DONE]".
 */
public class ChatStandInServer {

    private final HttpServer server;
    private final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<>());
    private volatile long chunkDelayMillis;

    public ChatStandInServer(long chunkDelayMillis) throws IOException {
        this.chunkDelayMillis = chunkDelayMillis;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(null);
    }

    public ChatStandInServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The base address a backend's URL is set to. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1";
    }

    /** The JSON bodies received, oldest first. */
    public List<JSONObject> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void setChunkDelayMillis(long chunkDelayMillis) {
        this.chunkDelayMillis = chunkDelayMillis;
    }

    /** The reply the server gives to a request body. */
    public static String replyFor(JSONObject request) {
        String last = "";
        JSONArray messages = request.optJSONArray("messages");
        if (messages != null) {
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.optJSONObject(i);
                if (message != null && "user".equals(message.optString("role"))) {
                    last = message.optString("content", "");
                }
            }
        }
        return "[" + request.optString("model", "") + "] " + last;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())
                    || !exchange.getRequestURI().getPath().endsWith("/chat/completions")) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Any non-empty Bearer token passes, where the imitated service checks the key; like
            // the 404 and 500 here, this 401 has no body, unlike that service's JSON error.
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() == 7) {
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            JSONObject request = new JSONObject(readAll(exchange.getRequestBody()));
            requests.add(request);
            String reply = replyFor(request);
            String model = request.optString("model", "");
            if (request.optBoolean("stream")) {
                stream(exchange, model, reply);
            } else {
                JSONObject message = new JSONObject().put("role", "assistant").put("content", reply);
                JSONObject choice = new JSONObject().put("index", 0).put("message", message).put("finish_reason", "stop");
                int words = reply.split(" ").length;
                // prompt_tokens is fixed at 0 and completion_tokens counts space-separated words,
                // not tokens as the imitated service counts them; "[m] hi there" gives 3.
                JSONObject usage = new JSONObject().put("prompt_tokens", 0)
                        .put("completion_tokens", words).put("total_tokens", words);
                // The id is always "standin", where the imitated service gives each completion its
                // own.
                JSONObject body = new JSONObject().put("id", "standin").put("object", "chat.completion")
                        .put("created", (int) (System.currentTimeMillis() / 1000)).put("model", model)
                        .put("usage", usage).put("choices", new JSONArray().put(choice));
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private void stream(HttpExchange exchange, String model, String reply) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        String[] words = reply.split("(?<= )");
        for (int i = 0; i < words.length; i++) {
            JSONObject delta = new JSONObject().put("content", words[i]);
            if (i == 0) {
                delta.put("role", "assistant");
            }
            // The last word's chunk carries finish_reason "stop" itself, whereas the imitated
            // service sends it in a separate final chunk with an empty delta.
            JSONObject choice = new JSONObject().put("index", 0).put("delta", delta)
                    .put("finish_reason", i == words.length - 1 ? "stop" : JSONObject.NULL);
            JSONObject chunk = new JSONObject().put("id", "standin").put("object", "chat.completion.chunk")
                    .put("created", (int) (System.currentTimeMillis() / 1000)).put("model", model).put("choices", new JSONArray().put(choice));
            out.write(("data: " + chunk + "\n\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            if (chunkDelayMillis > 0) {
                Thread.sleep(chunkDelayMillis);
            }
        }
        out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        out.flush();
        out.close();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
}
