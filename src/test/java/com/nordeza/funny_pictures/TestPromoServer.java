package com.nordeza.funny_pictures;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The promo server inside a test, on loopback, reached through the JVM's proxy settings as the app's requests are. */
class TestPromoServer {
    final List<String> requests = new CopyOnWriteArrayList<>();
    volatile int status = 200;
    volatile String promo = "0";
    private final HttpServer server;

    TestPromoServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestURI().toString());
            Path image = Paths.get("src/main/assets/set", path);
            byte[] body = path.equals("/p/p.php") ? promo.getBytes("UTF-8") : Files.exists(image) ? Files.readAllBytes(image) : null;
            int code = body == null ? 404 : path.equals("/p/p.php") ? status : 200;
            exchange.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    void stop() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
