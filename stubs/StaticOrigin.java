/*
 * Stand-in for the HTTPS origins the app's code names (the update server downloads.example and
 * the sample media hosts), which can't be had here: a small static file server over HTTPS that
 * serves one folder for every host name. GET and HEAD only; a Range request is answered 206 with
 * Content-Range. Its key pair comes from target/stub-origin/origin.p12, made by the build with
 * keytool (nothing is committed); stubs/hosts points the host names at 127.0.0.1.
 *
 * In-process (tests, the README's start command): StaticOrigin.start(folder, port, keystore).
 * Alone: java stubs/StaticOrigin.java FOLDER [PORT] [KEYSTORE]   (port 443 by default)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves files for the app's HTTPS origins from one folder: start loads the PKCS12 key pair into a
 * TLS context, binds to loopback with four daemon threads, and sends every request path to serve.
 * serve keeps the resolved path inside the real folder, answering 404 otherwise, and takes a
 * single start-anchored range. An out-of-bounds or unreadable range gets 416. It then streams just
 * that slice from a seeked file in 32 KiB chunks.
 */
public final class StaticOrigin {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final Map<String, String> TYPES = Map.of(
        "json", "application/json",
        "apk", "application/vnd.android.package-archive",
        "m3u8", "application/vnd.apple.mpegurl",
        "mpd", "application/dash+xml",
        "ts", "video/mp2t",
        "mp4", "video/mp4",
        "m4s", "video/mp4");

    private StaticOrigin() {}

    public static HttpsServer start(Path folder, int port, Path keystore) throws Exception {
        Path root = folder.toRealPath();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keystore.toFile())) {
            keys.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newFixedThreadPool(4, task -> {
            Thread thread = new Thread(task, "static-origin");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", exchange -> {
            try (exchange) {
                serve(root, exchange);
                System.out.println("StaticOrigin: " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                    + " Range=" + exchange.getRequestHeaders().getFirst("Range") + " -> " + exchange.getResponseCode());
            }
        });
        server.start();
        return server;
    }

    private static void serve(Path root, HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        if (!method.equals("GET") && !method.equals("HEAD")) {
            exchange.sendResponseHeaders(405, -1);
            return;
        }
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long size = Files.size(file);
        long start = 0;
        long end = size - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null) {
            Matcher match = RANGE.matcher(range.trim());
            if (!match.matches() || Long.parseLong(match.group(1)) >= size) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            start = Long.parseLong(match.group(1));
            if (!match.group(2).isEmpty()) end = Math.min(end, Long.parseLong(match.group(2)));
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
        }
        String name = file.getFileName().toString();
        String type = TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1), "application/octet-stream");
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        long length = end - start + 1;
        if (method.equals("HEAD") || length <= 0) {
            exchange.getResponseHeaders().set("Content-Length", Long.toString(Math.max(length, 0)));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, length);
        try (RandomAccessFile input = new RandomAccessFile(file.toFile(), "r"); OutputStream output = exchange.getResponseBody()) {
            input.seek(start);
            byte[] buffer = new byte[32 * 1024];
            while (length > 0) {
                int read = input.read(buffer, 0, (int) Math.min(buffer.length, length));
                if (read < 0) break;
                output.write(buffer, 0, read);
                length -= read;
            }
        }
    }

    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args.length > 0 ? args[0] : "stubs/origin");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        Path keystore = Path.of(args.length > 2 ? args[2] : "target/stub-origin/origin.p12");
        start(folder, port, keystore);
        System.out.println("StaticOrigin: https://127.0.0.1:" + port + " serves " + folder.toAbsolutePath());
    }
}
