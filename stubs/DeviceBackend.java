/*
 * Stand-in for the device pairing backend (a sign-in service, not rebuilt here): a plain HTTPS
 * server on 127.0.0.1:56444 with its own self-signed CA made at start by the JDK's keytool, whose
 * PEM it writes for the caller to trust (HttpsDeviceTransport.isolatedLoopbackFixture). It answers
 * the five paths DeviceEndpoint allows in the shapes DeviceClient checks, with fresh random ids,
 * codes and tokens per pairing; a pairing is approved on its second poll. Tokens live in memory.
 *
 * Alone: java stubs/DeviceBackend.java [CA_PEM_PATH]   (default target/device-backend/ca.pem)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class DeviceBackend {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final long REFRESH_MS = 7L * 24 * 3600 * 1000;

    /** A pairing waiting for approval: its device code and how often it was polled. */
    private record Pairing(String deviceCode, long expiresAt, int[] polls) {}
    private record Device(String id, long pairedAt) {}

    private final Map<String, Pairing> pairings = new ConcurrentHashMap<>();
    private final Map<String, Device> access = new ConcurrentHashMap<>();
    private final Map<String, Device> refresh = new ConcurrentHashMap<>();

    private DeviceBackend() {}

    /** Starts the server and writes its CA certificate (PEM) to caPem. */
    public static HttpsServer start(int port, Path caPem) throws Exception {
        Path dir = Files.createTempDirectory("device-backend");
        Path keystore = dir.resolve("ca.p12");
        keytool("-genkeypair", "-alias", "ca", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "2",
            "-dname", "CN=device-backend-stand-in", "-ext", "BC:c=ca:true", "-ext", "SAN=ip:127.0.0.1",
            "-keystore", keystore.toString(), "-storetype", "PKCS12", "-storepass", "changeit");
        Files.createDirectories(caPem.toAbsolutePath().getParent());
        keytool("-exportcert", "-rfc", "-alias", "ca", "-keystore", keystore.toString(), "-storepass", "changeit", "-file", caPem.toString());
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
        DeviceBackend backend = new DeviceBackend();
        server.createContext("/", exchange -> {
            try (exchange) {
                backend.answer(exchange);
            }
        });
        server.start();
        return server;
    }

    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IllegalStateException("keytool: " + output);
    }

    private static String secret(String prefix) {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return prefix + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String userCode() {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            if (i == 4) code.append('-');
            code.append(CODE_ALPHABET.charAt(RANDOM.nextInt(CODE_ALPHABET.length())));
        }
        return code.toString();
    }

    private static String field(String body, String name) {
        Matcher match = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(body);
        return match.find() ? match.group(1) : null;
    }

    private static void send(HttpExchange exchange, int status, String json) throws java.io.IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private String tokens(Device device) {
        String accessToken = secret("gpat_");
        String refreshToken = secret("gprt_");
        access.put(accessToken, device);
        refresh.put(refreshToken, device);
        long now = System.currentTimeMillis();
        return "{\"device_id\":\"" + device.id() + "\",\"token_type\":\"DPoP\",\"access_token\":\"" + accessToken
            + "\",\"refresh_token\":\"" + refreshToken + "\",\"expires_in\":600,\"refresh_expires_at_ms\":" + (now + REFRESH_MS)
            + ",\"server_time_ms\":" + now + ",\"scope\":\"device:read\"}";
    }

    private void answer(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // A token issued here stays accepted until logout removes it, although the responses
        // announce expires_in 600; under that OAuth field, an access token is no longer valid once
        // that lifetime has passed.
        Device caller = authorization != null && authorization.startsWith("DPoP ") ? access.get(authorization.substring(5)) : null;
        long now = System.currentTimeMillis();
        // Only the presence of a DPoP header is checked here. Under DPoP, the server verifies the
        // proof's signature against its embedded key, along with its htm, htu and iat claims and,
        // with an access token, its ath.
        if (exchange.getRequestHeaders().getFirst("DPoP") == null) {
            send(exchange, 400, "{\"error\":\"invalid_dpop_proof\"}");
        } else if (path.equals("/v1/device/pairings")) {
            String pairingId = UUID.randomUUID().toString();
            String deviceCode = secret("gpdc_");
            pairings.put(deviceCode, new Pairing(deviceCode, now + 300_000, new int[1]));
            send(exchange, 200, "{\"pairing_id\":\"" + pairingId + "\",\"device_code\":\"" + deviceCode + "\",\"user_code\":\""
                + userCode() + "\",\"expires_in\":300,\"interval\":5,\"server_time_ms\":" + now + "}");
        } else if (path.equals("/v1/device/token") && "refresh_token".equals(field(body, "grant_type"))) {
            Device device = refresh.remove(String.valueOf(field(body, "refresh_token")));
            if (device == null) send(exchange, 400, "{\"error\":\"invalid_grant\"}");
            else send(exchange, 200, tokens(device));
        } else if (path.equals("/v1/device/token")) {
            Pairing pairing = pairings.get(String.valueOf(field(body, "device_code")));
            if (pairing == null || now >= pairing.expiresAt()) {
                send(exchange, 400, "{\"error\":\"expired_token\"}");
            } else if (++pairing.polls()[0] < 2) {
                send(exchange, 400, "{\"error\":\"authorization_pending\",\"retry_after\":5}");
            } else {
                pairings.remove(pairing.deviceCode());
                send(exchange, 200, tokens(new Device(UUID.randomUUID().toString(), now)));
            }
        } else if (caller == null) {
            send(exchange, 401, "{\"error\":\"invalid_token\"}");
        } else if (path.equals("/v1/device/status")) {
            send(exchange, 200, "{\"device_id\":\"" + caller.id() + "\",\"status\":\"paired\",\"paired_at_ms\":" + caller.pairedAt()
                + ",\"session_valid_until_ms\":" + (caller.pairedAt() + REFRESH_MS) + ",\"media_delivery_enabled\":false}");
        } else if (path.equals("/v1/app/dashboard")) {
            String locale = exchange.getRequestHeaders().getFirst("Accept-Language");
            String[] place = switch (String.valueOf(locale)) {
                case "pt-PT" -> new String[] {"PT", "Europe/Lisbon"};
                case "en-US" -> new String[] {"US", "America/New_York"};
                default -> new String[] {"BR", "America/Sao_Paulo"};
            };
            Instant start = Instant.ofEpochMilli(caller.pairedAt()).truncatedTo(ChronoUnit.SECONDS);
            send(exchange, 200, "{\"server_time\":\"" + Instant.ofEpochMilli(now).truncatedTo(ChronoUnit.SECONDS) + "\",\"country\":\"" + place[0]
                + "\",\"locale\":\"" + (locale == null ? "pt-BR" : locale) + "\",\"time_zone\":\"" + place[1] + "\",\"client_status\":\"Ativo\","
                + "\"activation\":{\"kind\":\"trial\",\"state\":\"Vigente\",\"starts_at\":\"" + start + "\",\"ends_at\":\""
                + start.plus(30, ChronoUnit.DAYS) + "\",\"session_limit\":2},\"media_delivery_enabled\":false}");
        } else if (path.equals("/v1/device/logout")) {
            access.values().removeIf(device -> device.id().equals(caller.id()));
            refresh.values().removeIf(device -> device.id().equals(caller.id()));
            send(exchange, 200, "{\"logged_out\":true}");
        } else {
            send(exchange, 404, "{\"error\":\"not_found\"}");
        }
    }

    public static void main(String[] args) throws Exception {
        Path caPem = Path.of(args.length > 0 ? args[0] : "target/device-backend/ca.pem");
        start(56444, caPem);
        System.out.println("DeviceBackend: https://127.0.0.1:56444, CA written to " + caPem.toAbsolutePath());
    }
}
