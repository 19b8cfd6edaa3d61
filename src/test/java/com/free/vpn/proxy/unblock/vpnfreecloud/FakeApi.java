/*
 * Tests fill answers and loginDelayMillis before or during a run, read requests or count
 * afterwards, and call close to free the port. Each request's path is logged before its answer is
 * chosen, so a request that gets an empty answer is still counted. The handler runs on the
 * server's thread while the test reads and writes from its own thread, which is why the shared
 * fields are concurrent collections or volatile.
 */
package com.free.vpn.proxy.unblock.vpnfreecloud;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An HTTP server on loopback that answers each path with the body the test gives it (a path's
 * first part: "signup", "login", "ads"), and records the paths asked for
 */
public class FakeApi implements AutoCloseable {

    public final Map<String, String> answers = new ConcurrentHashMap<String, String>();
    public final List<String> requests = new CopyOnWriteArrayList<String>();
    /** How long the login answer takes */
    public volatile long loginDelayMillis;
    private final HttpServer server;

    public FakeApi() throws IOException {
        // Port 0 lets the system pick a free port, so instances never clash; url() reads the
        // chosen port back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            if (path.startsWith("/login/"))
                try {
                    // No executor is set, so every handler runs on the one thread start() creates,
                    // and this sleep holds back all other requests until it ends; an interrupt
                    // only ends the wait early.
                    Thread.sleep(loginDelayMillis);
                } catch (InterruptedException e) {
                }
            // For "/login/abc", split gives ["", "login", "abc"], so the key is "login"; a key
            // with no entry gives an empty body.
            byte[] body = answers.getOrDefault(path.split("/")[1], "").getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows, so an empty answer is a 200
            // with no content; 0 would mean a chunked body instead.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * This is a prefix match, so count("/login/") counts every login attempt whatever the
     * username.
     */
    public long count(String prefix) {
        return requests.stream().filter(p -> p.startsWith(prefix)).count();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
