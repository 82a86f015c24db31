/*
 * Tests the two modes of RequestConnection. GET merges parameters into the URL and loads it in the
 * WebView. POST sends a form to a real local HTTP server and shows what the server answers. serve
 * is reused by ResultsTest.
 */
package com.galteno.aoneappwv1;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestConnectionTest {
    /** A server on 127.0.0.1 that answers every request with the given reply and keeps each body. */
    static HttpServer serve(int status, String type, String reply, List<String> received) throws Exception {
        // Port 0 lets the system choose a free port, which callers read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body is recorded before the reply is sent, so it is in the list by the time the
            // client has its answer.
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    @Test
    public void getLoadsTheUrlWithTheParamMergedAndTheUrlsOwnValueWinning() {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        // The URL already holds code=old, an encoded & inside doc, and a fragment. The asserts
        // show that a value already in the URL beats a put parameter, that encoding round-trips,
        // and that the fragment is kept. The photo value mixes space, slash, plus and equals to
        // exercise encoding.
        new RequestConnection.Builder(webView, "http://erp/scan?doc=7%262&code=old#top", "get")
                .putParam("code", "new").putParam("photo", "a b/c+d=").build();
        Uri loaded = Uri.parse(shadowOf(webView).getLastLoadedUrl());
        assertEquals("erp/scan#top", loaded.getAuthority() + loaded.getPath() + "#" + loaded.getFragment());
        assertEquals("7&2", loaded.getQueryParameter("doc"));
        assertEquals("old", loaded.getQueryParameter("code"));
        assertEquals("a b/c+d=", loaded.getQueryParameter("photo"));
    }

    @Test
    public void postSendsAFormAndShowsWhatTheServerAnswers() throws Exception {
        String[][] replies = {
                {"200", "application/json; charset=utf-8", "{\"url\": \"http://erp/next\"}"},
                {"200", "text/html", "<p>saved</p>\n<script>// saved\nshow()</script>\n"},
                {"500", "text/plain", "database down"}};
        for (String[] reply : replies) {
            List<String> received = new ArrayList<>();
            HttpServer server = serve(Integer.parseInt(reply[0]), reply[1], reply[2], received);
            WebView webView = new WebView(RuntimeEnvironment.getApplication());
            // The asserts right after build rely on the whole exchange having finished inside
            // build.
            new RequestConnection.Builder(webView, "http://127.0.0.1:" + server.getAddress().getPort() + "/r", "post")
                    .putParam("card", "4a 1b").build();
            server.stop(0);
            // Form encoding turns the space into +.
            assertEquals("card=4a+1b", received.get(0));
            // A JSON reply loads its url field; any other type, including the body of a 500 error,
            // is shown as page data unchanged.
            if (reply[1].startsWith("application/json")) {
                assertEquals("http://erp/next", shadowOf(webView).getLastLoadedUrl());
            } else {
                assertEquals(reply[2], shadowOf(webView).getLastLoadDataWithBaseURL().data);
            }
        }
    }
}
