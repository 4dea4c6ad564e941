/*
 * Sends one chat request at a time to a fixed HTTPS endpoint and returns the result through a
 * callback. The constructor reads an access token once. ask checks the token, body size and busy
 * flag on the caller's thread, then posts on a single background thread and returns at once. close
 * shares the current connection with that worker and can disconnect it.
 */
package com.obtetra.archerytrace;

import android.app.Activity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class CoachClient {
    private static final String ENDPOINT = "https://assistant.example/chat";

    interface Reply { void accept(String id, String content, String error); }

    private final Activity activity;
    private final Reply reply;
    private final String token;
    private final ExecutorService executor = java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * Claimed by ask and released in the worker's finally block, so a second ask while one is
     * running is refused rather than queued.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    private volatile HttpURLConnection connection;

    CoachClient(Activity activity, Reply reply) {
        this.activity = activity; this.reply = reply; String value = "";
        // The token is accepted only if the asset fits in one 256-byte read with nothing after it
        // and trims to 32 to 128 letters, digits, underscores or hyphens; otherwise it stays empty
        // and ask always refuses.
        try (InputStream input = activity.getAssets().open("coach-access.txt")) {
            byte[] buffer = new byte[256]; int count = input.read(buffer);
            String candidate = new String(buffer, 0, count, StandardCharsets.UTF_8).trim();
            if (input.read() == -1 && candidate.matches("[A-Za-z0-9_-]{32,128}")) value = candidate;
        } catch (Exception ignored) {}
        token = value;
    }

    /**
     * Returns a message when the request is refused up front, or an empty string once it is
     * queued; the answer arrives later through reply on the executor thread, not the UI thread.
     */
    String ask(String id, String body) {
        if (token.isEmpty()) return "Esta compilación no tiene acceso al entrenador.";
        // The limit counts UTF-8 bytes, not characters.
        if (body == null || body.getBytes(StandardCharsets.UTF_8).length > 4_000_000)
            return "La consulta es demasiado grande. No se han recortado tus datos; pide un intervalo de fechas.";
        if (!busy.compareAndSet(false, true)) return "El entrenador ya está respondiendo.";
        executor.execute(() -> {
            String response = "", error = "";
            try {
                URL url = new URI(ENDPOINT).toURL();
                connection = (HttpURLConnection) url.openConnection();
                // Redirects are not followed, so a 3xx status takes the error-stream path below.
                connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(15_000);
                connection.setReadTimeout(330_000); connection.setRequestMethod("POST"); connection.setDoOutput(true);
                connection.setRequestProperty("Authorization", "Bearer " + token);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept-Language", AppLanguage.language(activity));
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8); connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
                int code = connection.getResponseCode();
                try (InputStream input = code == 200 ? connection.getInputStream() : connection.getErrorStream()) {
                    if (input == null) throw new IOException();
                    try (java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream()) {
                        byte[] buffer = new byte[4096]; int count;
                        while ((count = input.read(buffer)) != -1) {
                            // A response over 2,000,000 bytes throws and is reported as a
                            // connection failure.
                            if (output.size() + count > 2_000_000) throw new IOException();
                            output.write(buffer, 0, count);
                        }
                        response = output.toString("UTF-8");
                    }
                }
                if (code != 200) {
                    // A non-200 body that is not JSON throws here and also ends in the catch
                    // block.
                    error = new JSONObject(response).optString("error", "No se pudo responder a la pregunta.");
                    response = "";
                }
            } catch (Exception ignored) {
                error = "No se pudo conectar con el entrenador. Comprueba tu conexión e inténtalo de nuevo.";
            } finally {
                // The shared field is cleared and the connection disconnected before busy is
                // released, so the next ask starts only after this connection is gone.
                HttpURLConnection active = connection; connection = null; if (active != null) active.disconnect();
                busy.set(false);
            }
            // Results for a destroyed activity are dropped.
            if (!activity.isDestroyed()) reply.accept(id, response, error);
        });
        return "";
    }

    void close() {
        HttpURLConnection active = connection; if (active != null) active.disconnect();
        executor.shutdownNow();
    }
}
