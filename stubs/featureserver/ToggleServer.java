// Stand-in for the remote feature-toggle endpoint (ApiEndpoints' server, which can't be had
// here): a plain HTTP server on this machine that answers every request with the toggles file
// ({"toggles":[...]}), or 503 while the file is missing. Point the "endpoint" setting of the
// "features" preferences at getUrl() to have the app fetch from it.
package featureserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ToggleServer {
    private final HttpServer server;

    public ToggleServer(File togglesFile) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                while (in.read() >= 0) {
                    // the request body (the user id) is read and not needed
                }
            }
            byte[] body = togglesFile.isFile() ? Files.readAllBytes(togglesFile.toPath()) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(togglesFile.isFile() ? 200 : 503, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/frontend";
    }

    public void stop() {
        server.stop(0);
    }
}
