/*
 * Points every remote suggestion provider's static host at a local HTTP server, then drives
 * SuggestionService by source number and checks the parsed display texts. The reply's body, status
 * and charset are fields that the handler reads on each request, so a test can change them between
 * queries. Each query passes a limit and a type-bits value, and every returned suggestion must
 * carry type 16.
 */
package app.search.suggest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import app.search.suggestion.SearchSuggestion;

/**
 * Each remote source, chosen by number as the input screen does, reads its endpoint's own answer
 * format; a failed answer gives no suggestions.
 */
@RunWith(RobolectricTestRunner.class)
public class SuggestionFormatsTest {
    /**
     * Created before each test on loopback with port 0, so the system picks a free port that is
     * read back below.
     */
    private HttpServer server;
    /**
     * Read by the handler at request time; each test assigns it before querying.
     */
    private String body;
    private String charset = "UTF-8";
    private int status = 200;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body is encoded with the current charset, and that byte count is sent as the
            // response length.
            byte[] bytes = body.getBytes(Charset.forName(charset));
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        String local = "http://127.0.0.1:" + server.getAddress().getPort();
        // The host fields are static and shared by all provider instances, so they are restored in
        // stopServer; otherwise later tests would keep calling a stopped server.
        GoogleSuggestionProvider.host = local;
        BaiduSuggestionProvider.host = local;
        BingSuggestionProvider.host = local;
        So360SuggestionProvider.host = local;
    }

    @After
    public void stopServer() {
        // Puts back the default endpoints that the providers use outside this test.
        GoogleSuggestionProvider.host = "https://clients1.google.com";
        BaiduSuggestionProvider.host = "https://suggestion.baidu.com";
        BingSuggestionProvider.host = "https://api.bing.com";
        So360SuggestionProvider.host = "https://sug.so.360.cn";
        server.stop(0);
    }

    @Test
    public void eachSourceReadsItsFormat() {
        // Source 2 answers with a function-call wrapper in GB2312; the provider has to decode that
        // charset to return the non-ASCII entry unchanged.
        body = "suggestion({q:\"cat\",p:false,s:[\"\u732b\u54aa\",\"cat food\"]});";
        charset = "GB2312";
        assertEquals(List.of("\u732b\u54aa", "cat food"), texts(2, "cat"));

        charset = "UTF-8";
        // Source 3 wraps JSON in a function call; the texts come from the Txt fields inside
        // Results and Suggests.
        body = "if(typeof s == 'function') s({\"AS\":{\"Query\":\"cat\",\"FullResults\":1,\"Results\":[{\"Type\":\"AS\","
                + "\"Suggests\":[{\"Txt\":\"cat toys\",\"Type\":\"AS\"},{\"Txt\":\"cat bed\",\"Type\":\"AS\"}]}]}});";
        assertEquals(List.of("cat toys", "cat bed"), texts(3, "cat"));

        // Source 4 returns plain JSON with word entries; three are sent, but texts asks for only
        // 2.
        body = "{\"query\":\"cat\",\"result\":[{\"word\":\"cat one\"},{\"word\":\"cat two\"},{\"word\":\"cat three\"}]}";
        // At most the limit asked for.
        assertEquals(List.of("cat one", "cat two"), texts(4, "cat"));
    }

    @Test
    public void failedAnswerOrNoSourceGivesNothing() {
        status = 503;
        // An XML body for source 1, but with status 503 the query returns null rather than an
        // empty list.
        body = "<toplevel><CompleteSuggestion><suggestion data=\"cat\"/></CompleteSuggestion></toplevel>";
        SuggestionService service = new SuggestionService();
        service.selectProvider(1);
        // The third argument 16 holds the engine-suggestion bit; 15, tried next, lacks it.
        assertNull(service.query("cat", 5, 16));

        status = 200;
        // Without the engine-suggestion bit, or with no source chosen, nothing is asked.
        assertNull(service.query("cat", 5, 15));
        service.selectProvider(0);
        assertNull(service.query("cat", 5, 16));
    }

    private static List<String> texts(int source, String query) {
        SuggestionService service = new SuggestionService();
        service.selectProvider(source);
        List<String> out = new ArrayList<>();
        // Limit 2 and type bits 16 for every source; a null result would fail here with a
        // NullPointerException.
        for (SearchSuggestion s : service.query(query, 2, 16)) {
            assertEquals(16, s.getType());
            out.add(s.getDisplayText());
        }
        return out;
    }
}
