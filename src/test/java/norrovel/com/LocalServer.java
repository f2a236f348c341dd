/*
 * Serves canned HTTP responses for tests on a loopback port the system picks. While it is open it
 * points the JVM-wide http.proxyHost and http.proxyPort properties at itself, so HTTP clients that
 * honour them reach it instead of the host they name. Requests match on the path alone. Tests fill
 * pages, may set held, and count down release; close clears the properties before it stops the
 * server.
 */
package norrovel.com;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * An HTTP server on 127.0.0.1 that the JVM's http proxy properties point at, so that the app's own
 * addresses are answered here: each path gives its content type and body, an unknown path 404. The
 * held path sends its first byte, then the rest once release is counted down.
 */
final class LocalServer implements AutoCloseable {
    /**
     * Maps a path to {content type, body}. The map is concurrent because tests add pages while
     * handler threads read it.
     */
    final Map<String, String[]> pages = new ConcurrentHashMap<>();
    final CountDownLatch release = new CountDownLatch(1);
    volatile String held;
    private final HttpServer server;

    LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String[] page = pages.get(exchange.getRequestURI().getPath());
            byte[] body = (page != null ? page[1] : "not found").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", page != null ? page[0] : "text/plain");
            exchange.sendResponseHeaders(page != null ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                int first = exchange.getRequestURI().getPath().equals(held) ? 1 : 0;
                out.write(body, 0, first);
                out.flush();
                // For any other path first is 0, so the wait ends at once. For the held path it
                // lasts until release, or 10 seconds at most, and then the rest is sent anyway.
                // The latch is one-shot: after release, no held response waits.
                release.await(first * 10, TimeUnit.SECONDS);
                out.write(body, first, body.length - first);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        // Each exchange gets its own thread, so a held response cannot stall other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    LocalServer page(String path, String contentType, String body) {
        pages.put(path, new String[] {contentType, body});
        return this;
    }

    @Override
    public void close() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }
}
