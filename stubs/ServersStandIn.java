/*
 * Stand-in for the four servers the app talks to over HTTPS, which can't be had here: the coach
 * (assistant.example), the votes and debug collectors (votes-collector.example,
 * debug-collector.example) and the update server (updates.example). One HTTPS server on
 * 127.0.0.1:443 dispatches on the Host header; the build makes its certificate with keytool and
 * points those names at this machine through jdk.net.hosts.file. Every request must carry the
 * bearer token of the app's coach-access.txt. The coach is no assistant: it answers with a plain
 * reply computed from the question. The collectors keep each packet and return the receipt
 * their clients check. The update server offers the APK it is given, with its size and SHA-256.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class ServersStandIn implements AutoCloseable {
    public final List<JSONObject> votes = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> debug = Collections.synchronizedList(new ArrayList<>());
    private final HttpsServer server;
    private final String token;
    /** The APK the update server offers, its versionCode and version name. */
    public volatile byte[] apk;
    public volatile int versionCode;
    public volatile String version;

    /** keyStore is the PKCS12 file the build made with keytool, password "changeit". */
    public ServersStandIn(Path keyStore, Path accessToken) throws Exception {
        token = Files.readString(accessToken).trim();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keyStore.toFile())) {
            keys.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Offers an update: the APK bytes, its versionCode and its version name. */
    public void offer(byte[] apk, int versionCode, String version) {
        this.apk = apk;
        this.versionCode = versionCode;
        this.version = version;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))
                    && !host.equals("updates.example")) {
                send(exchange, 401, "{\"error\":\"Acceso no válido\"}");
                return;
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")))
                body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            String text = new String(body, StandardCharsets.UTF_8);
            if (host.equals("assistant.example") && path.equals("/chat")) {
                String question = new JSONObject(text).optString("question", "").trim();
                int words = question.isEmpty() ? 0 : question.split("\\s+").length;
                send(exchange, 200, "Entrenador de prueba (sin asistente): recibida tu pregunta de "
                        + words + " palabras: «" + question + "».");
            } else if ((host.equals("votes-collector.example") || host.equals("debug-collector.example"))
                    && path.equals("/v1/collect")) {
                JSONObject packet = new JSONObject(text);
                (host.startsWith("votes") ? votes : debug).add(packet);
                send(exchange, 200, new JSONObject().put("ok", true).put("seq", packet.getLong("seq")).toString());
            } else if (host.equals("updates.example") && path.equals("/downloads/latest.json") && apk != null) {
                send(exchange, 200, new JSONObject().put("versionCode", versionCode).put("version", version)
                        .put("url", "https://updates.example/downloads/ArcheryTrace.apk")
                        .put("bytes", apk.length).put("sha256", sha256(apk)).toString());
            } else if (host.equals("updates.example") && path.equals("/downloads/ArcheryTrace.apk") && apk != null) {
                exchange.sendResponseHeaders(200, apk.length);
                try (OutputStream output = exchange.getResponseBody()) { output.write(apk); }
            } else {
                send(exchange, 404, "{\"error\":\"No encontrado\"}");
            }
        } catch (Exception e) {
            send(exchange, 400, "{\"error\":\"Petición no válida\"}");
        } finally {
            exchange.close();
        }
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    private static void send(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }

    @Override public void close() { server.stop(0); }
}
