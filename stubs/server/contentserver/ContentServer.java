package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's content server, which cannot be had: it serves the destination packs
 * (BSON) and offline map files (SQLite) of a folder on 127.0.0.1, as the download and update-check
 * services expect: exact Content-Length, Last-Modified from the file's mtime, "Range: bytes=N-"
 * answered with 206 and Content-Range, 404 for a missing file. Not part of the app.
 * Run alone: java stubs/server/contentserver/ContentServer.java [port] [dir]
 */
public class ContentServer {
    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        File dir = new File(args.length > 1 ? args[1] : "stubs/content");
        start(port, dir);
        System.out.println("Serving " + dir.getAbsolutePath() + " on http://localhost:" + port + "/");
    }

    /** Starts serving dir on 127.0.0.1:port; the caller stops the returned server. */
    public static HttpServer start(int port, final File dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                serve(exchange, dir.getCanonicalFile());
            } catch (IOException e) {
                // the client may hang up after the headers
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "content-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    private static void serve(HttpExchange exchange, File root) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        if (!file.isFile() || !file.getPath().startsWith(root.getPath() + File.separator)
                || !(head || "GET".equals(exchange.getRequestMethod()))) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(file.lastModified())));
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = range != null && range.matches("bytes=\\d+-") ? Integer.parseInt(range.substring(6, range.length() - 1)) : 0;
        if (from > 0 && from >= data.length) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            exchange.sendResponseHeaders(416, -1);
            return;
        }
        int code = from > 0 ? 206 : 200;
        if (code == 206) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        }
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(data.length - from));
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, data.length - from);
        OutputStream os = exchange.getResponseBody();
        os.write(data, from, data.length - from);
        os.close();
    }
}
