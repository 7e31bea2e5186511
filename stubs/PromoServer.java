// Plain stand-in for the maker's promo server, an ad service that is not rebuilt here.
// An HTTP server on loopback: /p/p.php answers with the lines of the promo file named on the
// command line (mode, image URL, link URL, dialog title, dialog message, dialog link), read anew
// at each request; any other path serves the file of that name from the image folder (the promo
// image). The app keeps its own URLs and reaches this server through the JVM's proxy settings,
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
// Use: java stubs/PromoServer.java PORT PROMO_FILE [IMAGE_FOLDER, default src/main/assets/set]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class PromoServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path promoFile = Paths.get(args[1]);
        Path imageFolder = Paths.get(args.length > 2 ? args[2] : "src/main/assets/set");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path name = Paths.get(path).getFileName();
            Path file = path.equals("/p/p.php") ? promoFile : name == null ? null : imageFolder.resolve(name);
            System.out.println("promo stand-in: " + exchange.getRequestURI() + (file == null ? "" : " -> " + file));
            if (file != null && Files.isRegularFile(file)) {
                send(exchange, 200, Files.readAllBytes(file));
            } else {
                send(exchange, 404, new byte[0]);
            }
        });
        server.start();
        System.out.println("promo stand-in on 127.0.0.1:" + port + " answering from " + promoFile);
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
