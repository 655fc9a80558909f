// Stand-in for the vendor account (sign-in) server, which is not rebuilt: the account tests start it.
package app.ui.settings;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import app.server.endpoints.ServerUrls;

/**
 * Stand-in for the vendor's account service on 127.0.0.1, answering the calls AccountFragment
 * makes: user?name=&psw= signs in ("0"; "1" wrong password; "2" a new account made), update takes
 * a form (the data to keep, or op=delete), sync?name=&psw= gives the kept data back as JSON.
 */
public class AccountServer implements ServerUrls {
    /** Account name -> its password hash. */
    public final Map<String, String> accounts = new HashMap<>();
    /** Account name -> its uploaded sections. */
    public final Map<String, Map<String, String>> data = new HashMap<>();
    private final HttpServer server;

    public AccountServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public void stop() {
        server.stop(0);
    }

    @Override public String getUserUrl() { return base() + "user?"; }
    @Override public String getTermsUrl() { return base() + "terms"; }
    @Override public String getUpdateUrl() { return base() + "update"; }
    @Override public String getPrivacyUrl() { return base() + "privacy"; }
    @Override public String getSyncUrl() { return base() + "sync?"; }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> form = parse(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod())) {
            form.putAll(parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
        }
        String name = form.get("name");
        String psw = form.get("psw");
        boolean known = name != null && psw != null && psw.equals(accounts.get(name));
        if (path.endsWith("/user")) {
            String answer;
            if (known) answer = "0";
            else if (accounts.containsKey(name)) answer = "1";
            else { accounts.put(name, psw); answer = "2"; }
            send(ex, 200, answer);
        } else if (path.endsWith("/update")) {
            if (!known) { send(ex, 403, ""); return; }
            if ("delete".equals(form.get("op"))) {
                accounts.remove(name);
                data.remove(name);
            } else {
                Map<String, String> kept = new HashMap<>();
                for (Map.Entry<String, String> e : form.entrySet()) {
                    // Sections come URL-encoded inside the form; they are kept decoded.
                    if (!e.getKey().equals("name") && !e.getKey().equals("psw") && e.getValue() != null) {
                        kept.put(e.getKey(), URLDecoder.decode(e.getValue(), "UTF-8"));
                    }
                }
                data.put(name, kept);
            }
            send(ex, 200, "0");
        } else if (path.endsWith("/sync")) {
            send(ex, 200, known && data.containsKey(name) ? new JSONObject(data.get(name)).toString() : "");
        } else {
            send(ex, 404, "");
        }
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> out = new HashMap<>();
        if (query == null || query.isEmpty()) return out;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            out.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return out;
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
