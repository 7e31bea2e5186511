// Plain stand-in for the maker's promo server, an ad service not rebuilt here: a proxy on loopback
// (-Dhttps.proxyHost/-Dhttps.proxyPort) that answers each CONNECT tunnel itself, in TLS with
// promo.p12, a self-signed key for promo.example that the tests' JVM trusts. /p/p.php answers with
// the lines of the promo file (mode, image URL, link URL, dialog title, dialog message, dialog
// link), read at each request; any other path serves the file of that name from the image folder.
// Use: java stubs/promo/PromoServer.java PORT PROMO_FILE [IMAGE_FOLDER, default src/main/assets/set]
package promo;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import static java.nio.charset.StandardCharsets.US_ASCII;

public class PromoServer {
    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), Paths.get(args[1]), Paths.get(args.length > 2 ? args[2] : "src/main/assets/set"));
        System.out.println("promo stand-in on 127.0.0.1:" + args[0] + " answering from " + args[1]);
    }

    public static ServerSocket start(int port, Path promoFile, Path imageFolder) throws Exception {
        char[] password = "promopass".toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(Paths.get("stubs/promo/promo.p12").toFile(), password), password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    Socket tunnel = server.accept();
                    new Thread(() -> serve(tunnel, tls, promoFile, imageFolder)).start();
                }
            } catch (IOException closed) {
            }
        }).start();
        return server;
    }

    /** Opens a CONNECT tunnel and answers the one request that comes through it in TLS. */
    static void serve(Socket tunnel, SSLContext tls, Path promoFile, Path imageFolder) {
        try (Socket socket = tunnel) {
            String host = firstLine(socket.getInputStream()).split(" ")[1];
            socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(US_ASCII));
            SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(socket, null, socket.getPort(), false);
            secure.setUseClientMode(false);
            URI uri = URI.create(firstLine(secure.getInputStream()).split(" ")[1]);
            Path name = Paths.get(uri.getPath()).getFileName();
            Path file = uri.getPath().equals("/p/p.php") ? promoFile : name == null ? null : imageFolder.resolve(name);
            System.out.println("promo stand-in: https://" + host + uri + (file == null ? "" : " -> " + file));
            boolean found = file != null && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            OutputStream out = secure.getOutputStream();
            out.write(("HTTP/1.1 " + (found ? "200 OK" : "404 Not Found") + "\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(US_ASCII));
            out.write(body);
            out.flush();
        } catch (IOException e) {
            System.out.println("promo stand-in: " + e);
        }
    }

    /** Reads a request's head up to its empty line, and gives its first line. */
    static String firstLine(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        while (head.indexOf("\r\n\r\n") < 0) {
            int c = in.read();
            if (c < 0) throw new EOFException("request cut short");
            head.append((char) c);
        }
        return head.substring(0, head.indexOf("\r\n"));
    }
}
