package com.dordevia.laguenak;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

/** A loopback HTTP server for the remote hosts that the tests reach. */
final class TestServer implements AutoCloseable {
    final HttpServer server;
    final CountDownLatch release = new CountDownLatch(1);

    /** Port 0 takes any free port; the screens' arrays name port 8089 on localhost. */
    TestServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    TestServer serve(String path, String type, String body) {
        return serve(path, type, body.getBytes(java.nio.charset.StandardCharsets.UTF_8), false);
    }

    /** Serves body under path; a held path sends half, then waits for release. */
    TestServer serve(String path, String type, byte[] body, boolean held) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, body.length / 2);
                out.flush();
                if (held) {
                    release.await();
                }
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        return this;
    }

    @Override
    public void close() {
        release.countDown();
        server.stop(0);
    }
}
