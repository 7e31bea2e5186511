// Plain stand-in for the maker's promo server, an ad service not rebuilt here: an HTTP server on
// loopback. /p/p.php answers with the lines of the promo file (mode, image URL, link URL, dialog
// title, dialog message, dialog link), read at each request; any other path serves the file of
// that name from the image folder. The app reaches it through -Dhttp.proxyHost/-Dhttp.proxyPort.
// Use: java stubs/promo/PromoServer.java PORT PROMO_FILE [IMAGE_FOLDER, default src/main/assets/set]
package promo;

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
        start(Integer.parseInt(args[0]), Paths.get(args[1]), Paths.get(args.length > 2 ? args[2] : "src/main/assets/set"));
        System.out.println("promo stand-in on 127.0.0.1:" + args[0] + " answering from " + args[1]);
    }

    public static HttpServer start(int port, Path promoFile, Path imageFolder) throws IOException {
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
        return server;
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
