/*
 * serve and standIns each start new HttpServers on free ports and leave them running; nothing here
 * stops them. await is the only place this class pumps the main looper, so results posted to the
 * main thread by background work are delivered inside its loop.
 */
package com.talretec.fbdownloader2;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import servers.DownloaderApi;
import servers.Savedeo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Test helpers: pages served on 127.0.0.1, the server stand-ins, and running the main looper until a condition holds
final class Web {

    // Serves each path with its body (GET and HEAD), 404 for any other; returns http://127.0.0.1:PORT
    static String serve(String... pathsAndBodies) throws IOException {
        // Arguments alternate path, body. An odd count throws ArrayIndexOutOfBoundsException, and
        // a repeated path keeps the last body. Bodies are stored as UTF-8 bytes, so lengths are
        // byte counts.
        final Map<String, byte[]> bodies = new HashMap<>();
        for (int i = 0; i < pathsAndBodies.length; i += 2) {
            bodies.put(pathsAndBodies[i], pathsAndBodies[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Matching uses the path only, so a query string is ignored: /sd.mp4?x=1 serves
                // /sd.mp4.
                byte[] body = bodies.get(exchange.getRequestURI().getPath());
                if (body == null) {
                    // A length of -1 sends no body.
                    exchange.sendResponseHeaders(404, -1);
                } else if (exchange.getRequestMethod().equals("HEAD")) {
                    // HEAD gets no body (-1), so the size is set by hand in Content-Length for
                    // clients that read it.
                    exchange.getResponseHeaders().set("Content-Length", "" + body.length);
                    exchange.sendResponseHeaders(200, -1);
                } else {
                    // Every method other than HEAD gets the full body. Paths ending in .mp4 are
                    // typed video/mp4, and anything else text/html.
                    exchange.getResponseHeaders().set("Content-Type", exchange.getRequestURI().getPath().endsWith(".mp4") ? "video/mp4" : "text/html");
                    exchange.sendResponseHeaders(200, body.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                }
                // Closing ends each exchange, including the 404 and HEAD ones.
                exchange.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static void standIns() throws IOException {
        // Same wiring as Start: each call starts two more servers on new free ports and repoints
        // both properties at them.
        System.setProperty("api_url", "http://127.0.0.1:" + DownloaderApi.start().getAddress().getPort() + "/api/dl/");
        System.setProperty("savedeo_url", "http://127.0.0.1:" + Savedeo.start().getAddress().getPort() + "/download?url=");
    }

    /**
     * At most 400 passes of 50 ms, about 20 seconds. Idling comes before each check so results
     * posted to the main thread are seen. After the last pass, one final check either passes or
     * fails with "timed out".
     */
    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(50);
        }
        assertTrue("timed out", done.call());
    }
}
