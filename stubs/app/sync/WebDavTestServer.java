// Stand-in for a WebDAV server (none is served): a small one on 127.0.0.1 that the sync tests start.
package app.sync;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * A small WebDAV server on 127.0.0.1 for tests: PROPFIND (depth 0/1), GET, HEAD, PUT and MKCOL
 * under one root path, files kept in memory. Paths ending in '/' are collections.
 */
public class WebDavTestServer {
    public final Map<String, byte[]> files = new TreeMap<>();
    public final Map<String, Long> modified = new TreeMap<>();
    private final HttpServer server;
    /** When set, every request must carry this Authorization header, else 401 with a Basic challenge. */
    public volatile String requiredAuth;

    public WebDavTestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        files.put("/dav/", null);
        modified.put("/dav/", System.currentTimeMillis());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/dav/";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        byte[] body = readAll(ex.getRequestBody());
        if (requiredAuth != null && !requiredAuth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"dav\"");
            send(ex, 401, null);
            return;
        }
        String dir = path.endsWith("/") ? path : path + "/";
        boolean isDir = files.containsKey(dir) && files.get(dir) == null;
        boolean isFile = files.get(path) != null;
        switch (method) {
            case "PUT":
                // The body is stored even when the parent collection does not exist, and the
                // answer is 201 on overwrite too. WebDAV answers 409 in the first case and 200 or
                // 204 in the second.
                files.put(path, body);
                // The server clock moves on at least a second per write, as a real server's dates do.
                modified.put(path, Math.max(System.currentTimeMillis(), last() + 1000));
                send(ex, 201, null);
                return;
            case "MKCOL":
                if (isDir) { send(ex, 405, null); return; }
                // The collection is created without checking that its parent exists, where WebDAV
                // answers 409.
                files.put(dir, null);
                modified.put(dir, System.currentTimeMillis());
                send(ex, 201, null);
                return;
            case "HEAD":
                if (!isDir && !isFile) { ex.sendResponseHeaders(404, -1); ex.close(); return; }
                ex.sendResponseHeaders(200, -1);
                ex.close();
                return;
            case "GET":
                if (!isFile) { send(ex, 404, null); return; }
                send(ex, 200, files.get(path));
                return;
            case "PROPFIND":
                if (!isDir && !isFile) { send(ex, 404, null); return; }
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><D:multistatus xmlns:D=\"DAV:\">");
                String self = isFile ? path : dir;
                entry(xml, self);
                // A missing Depth header lists one level here, whereas WebDAV treats it as
                // infinity.
                if (!isFile && !"0".equals(ex.getRequestHeaders().getFirst("Depth"))) {
                    for (String name : files.keySet()) {
                        String rest = name.startsWith(self) ? name.substring(self.length()) : null;
                        if (rest != null && !rest.isEmpty() && (rest.indexOf('/') < 0 || rest.indexOf('/') == rest.length() - 1)) {
                            entry(xml, name);
                        }
                    }
                }
                xml.append("</D:multistatus>");
                ex.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
                send(ex, 207, xml.toString().getBytes(StandardCharsets.UTF_8));
                return;
            default:
                // DELETE, MOVE, COPY and every other method get 405 here.
                send(ex, 405, null);
        }
    }

    private long last() {
        long max = 0;
        for (long t : modified.values()) max = Math.max(max, t);
        return max;
    }

    private void entry(StringBuilder xml, String name) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Only the last-modified date and resource type are reported, whatever properties the
        // request names.
        xml.append("<D:response><D:href>").append(name).append("</D:href><D:propstat><D:prop>")
                .append("<D:getlastmodified>").append(format.format(new Date(modified.get(name))))
                .append("</D:getlastmodified>")
                .append(files.get(name) == null ? "<D:resourcetype><D:collection/></D:resourcetype>" : "<D:resourcetype/>")
                .append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>");
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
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
