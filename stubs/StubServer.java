package com.dordevia.laguenak;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the remote hosts that the screens' arrays name (http://localhost:8089/): it serves
 * the files of stubs/www (the audio files and the podcast feed), a live stream at /live that
 * sends a tone until the listener leaves, and the stream's SHOUTcast-style status page /7.html,
 * whose listener counts are the stream's open connections.
 */
public final class StubServer implements AutoCloseable {
    static final int PORT = 8089;
    private static final int BITRATE = 64;

    private final HttpServer server;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private final AtomicInteger unique = new AtomicInteger();

    public StubServer(File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", exchange -> serveFile(exchange, folder));
        server.createContext("/live", this::serveStream);
        server.createContext("/7.html", this::serveStatus);
        server.start();
    }

    private void serveFile(HttpExchange exchange, File folder) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (!file.isFile() || !file.getPath().startsWith(folder.getCanonicalPath())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String name = file.getName();
        exchange.getResponseHeaders().add("Content-Type", name.endsWith(".xml") ? "application/rss+xml" : "audio/wav");
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void serveStream(HttpExchange exchange) throws IOException {
        int now = listeners.incrementAndGet();
        unique.incrementAndGet();
        peak.accumulateAndGet(now, Math::max);
        exchange.getResponseHeaders().add("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 0);
        byte[] second = new byte[8000];
        for (int i = 0; i < second.length; i++) {
            second[i] = (byte) (128 + 40 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
        }
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                out.write(second);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            listeners.decrementAndGet();
        }
    }

    private void serveStatus(HttpExchange exchange) throws IOException {
        // The fields follow SHOUTcast's status order (current, status, peak, max, unique, bitrate,
        // title). Here status, max listeners and bitrate are fixed, and unique counts every
        // connection to /live, unlike SHOUTcast, which counts distinct listeners.
        String line = listeners.get() + ",1," + peak.get() + ",100," + unique.get() + "," + BITRATE + ",Laguenak Live - tone";
        byte[] body = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
