package app.translate;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the outside translation service TranslatorImpl calls (its ENDPOINT): a server on
 * 127.0.0.1 answering the same query (sl, tl, q) in the same JSON form. Its "translation" is the
 * text marked with the target code ("[de] text"); the detected language is the given source, or
 * "zh-CN" for text with CJK ideographs and "en" otherwise. It counts the requests it answers.
 */
public class LocalTranslationService {

    public final HttpServer server;
    public volatile int requests;

    public LocalTranslationService() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests++;
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String text = query.getOrDefault("q", "");
            String source = query.getOrDefault("sl", "auto");
            String detected = !"auto".equals(source) ? source : text.matches("(?s).*[\\u4e00-\\u9fff].*") ? "zh-CN" : "en";
            JSONArray part = new JSONArray().put("[" + query.get("tl") + "] " + text).put(text);
            JSONArray answer = new JSONArray().put(new JSONArray().put(part)).put((Object) null).put(detected);
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The address to set as TranslatorImpl.ENDPOINT. */
    public String getEndpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/translate_a/single";
    }

    public void stop() {
        server.stop(0);
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }
}
