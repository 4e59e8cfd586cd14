/*
 * Answers HTTP on a loopback port the system picks, and the constructor points the JVM's
 * http.proxyHost and http.proxyPort at it, so any plain http request is sent here whatever host it
 * names. The handler looks the request URI up in answers, which put and serveFeed fill. Tests
 * build one, add answers, run, then call stop, which clears the proxy properties; requests counts
 * every request, for tests that check nothing was fetched.
 */
package net.mivorio.dev459376.app639929;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * A local HTTP server that the app reaches through the JVM's proxy setting, so the http:// URLs of
 * the track arrays are answered on this machine. Each URL answers with the body and type put for
 * it; others, and a null body, with 404.
 */
final class TestServer {
    private final HttpServer server;
    /**
     * Maps a URL to {content type, body}; locked on itself because the handler runs on the
     * server's threads while tests put answers.
     */
    private final Map<String, Object[]> answers = new HashMap<String, Object[]>();
    /**
     * Incremented under the answers lock for every request, 404s included.
     */
    int requests;

    TestServer() throws IOException {
        // Port 0 lets the system choose a free port, read back below for the proxy setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Object[] answer;
            synchronized (answers) {
                requests++;
                // Through a proxy the request URI is the whole URL, so answers are keyed by full
                // URLs.
                answer = answers.get(exchange.getRequestURI().toString());
            }
            boolean found = answer != null && answer[1] != null;
            byte[] body = found ? (byte[]) answer[1] : new byte[0];
            if (found) exchange.getResponseHeaders().add("Content-Type", (String) answer[0]);
            // A response length of -1 means no body, used for 404s and for an empty 200 body
            // alike.
            exchange.sendResponseHeaders(found ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Set after start, once the chosen port is known.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    TestServer put(String url, String type, byte[] body) {
        synchronized (answers) {
            answers.put(url, new Object[]{type, body});
        }
        return this;
    }

    TestServer put(String url, String type, String body) {
        return put(url, type, body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** Serves feed.xml as the feed of the podcast, e.g. "25239", with "25238" replaced by its id. */
    TestServer serveFeed(String podcast) throws IOException {
        // For 25239, every 25238 in the feed text becomes 25239, and the result is put at that
        // podcast's feed URL.
        return serveFeed(podcast, feed());
    }

    /** Serves the feed text as the feed of the podcast, with "25238" replaced by its id. */
    TestServer serveFeed(String podcast, String feed) {
        return put("http://podcast" + podcast + ".example.com/feed.xml", "application/rss+xml",
                feed.replace("25238", podcast));
    }

    /** The text of feed.xml, the feed of podcast 25238. */
    static String feed() throws IOException {
        return new String(resource("feed.xml"), java.nio.charset.StandardCharsets.UTF_8);
    }

    /** The body of a test resource. */
    static byte[] resource(String name) throws IOException {
        try (InputStream in = TestServer.class.getResourceAsStream("/" + name)) {
            // A missing resource gives a null stream, and readAllBytes then throws a
            // NullPointerException.
            return in.readAllBytes();
        }
    }

    void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // A delay of 0 stops the server without waiting for exchanges in progress.
        server.stop(0);
    }
}
