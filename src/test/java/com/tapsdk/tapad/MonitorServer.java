/*
 * Runs a loopback HTTP server for tests. url builds addresses on the bound port. Each request to
 * any path is queued as a Request and answered 200 with no body. take lets the test read the
 * requests in arrival order.
 */
package com.tapsdk.tapad;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A local HTTP server on 127.0.0.1 that records the requests made to monitor URLs. */
public final class MonitorServer implements AutoCloseable {
    public static final class Request {
        public final String method;
        public final String uri;
        public final Headers headers;

        Request(String method, String uri, Headers headers) {
            this.method = method;
            this.uri = uri;
            this.headers = headers;
        }
    }

    private final HttpServer server;
    /**
     * Filled on the server's handler thread and read on the test thread, which is why it is a
     * blocking queue.
     */
    public final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();

    public MonitorServer() throws IOException {
        // Port 0 lets the system pick a free port; url reads back the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                    exchange.getRequestHeaders()));
            // A response length of -1 sends the 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The next request, or null when none came within 5 s. */
    public Request take() throws InterruptedException {
        return requests.poll(5, TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }
}
