/*
 * Queues vote JSON as gzip-compressed envelope files in a private outbox directory and uploads
 * them one at a time on a background daemon thread. Files are named by a zero-padded sequence
 * number, so sorting by name gives the order they were written, and the counter resumes past the
 * highest name on disk. Disk use is capped by deleting the oldest files. A file is deleted only
 * after the server returns a matching receipt, and any failure pauses uploads for 30 seconds.
 */
package com.obtetra.archerytrace;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

final class AbVotes {
    /**
     * The 2 MiB cap is measured on compressed file sizes.
     */
    private static final long MAX_DISK = 2L * 1024L * 1024L;
    private static AbVotes shared;

    private final File dir;
    private final String token;
    private final String stream;
    /**
     * A single thread keeps uploads sequential, and daemon status means the thread does not keep
     * the process alive.
     */
    private final ScheduledExecutorService sender = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "ab-votes");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * seq is the next sequence number to assign; retryAt is the epoch-millisecond time before
     * which tick does nothing.
     */
    private long seq, retryAt;
    /**
     * Volatile because it is written on the sender thread; it holds the in-flight upload and is
     * null between uploads.
     */
    private volatile HttpURLConnection connection;

    /**
     * Synchronized so callers share one instance, which holds only the application context.
     */
    static synchronized AbVotes get(Context context) {
        if (shared == null) shared = new AbVotes(context.getApplicationContext());
        return shared;
    }

    private AbVotes(Context context) {
        dir = new File(context.getFilesDir(), "votes-outbox");
        dir.mkdirs();
        token = AppAccess.read(context);
        stream = DebugStream.get(context).stream();
        File[] existing = files();
        // The sorted list ends with the highest number, so for a newest file 000000000041.json.gz
        // the split gives 41 and seq becomes 42. Leftover .tmp files do not match the filter.
        seq = existing.length == 0 ? 1L : Long.parseLong(existing[existing.length - 1].getName().split("\\.")[0]) + 1L;
        // The first tick runs after 5 s, and each later tick starts 30 s after the previous one
        // ends.
        sender.scheduleWithFixedDelay(this::tick, 5L, 30L, TimeUnit.SECONDS);
    }

    /**
     * Returns "" on success, and also when there is no token, so reporting is silently skipped.
     * Otherwise it returns a user-facing error message.
     */
    String report(String json) {
        if (token.isEmpty()) return "";
        if (json == null || json.length() > 4096) return "Voto no válido";
        try {
            // The number is used up even if the write below fails, which leaves a gap in the
            // sequence.
            long value = seq++;
            // Padding 7 to 000000000007 makes the name sort match the numeric sort.
            File file = new File(dir, String.format(Locale.ROOT, "%012d.json.gz", value));
            // Writing to .tmp and then renaming means the uploader, which lists only .json.gz
            // names, never sees a partly written file.
            File temporary = new File(dir, file.getName() + ".tmp");
            try (FileOutputStream output = new FileOutputStream(temporary);
                 GZIPOutputStream gzip = new GZIPOutputStream(output)) {
                // new JSONObject(json) throws if the input is not a JSON object; the catch turns
                // that into the error message.
                gzip.write(new JSONObject().put("version", 1).put("stream", stream).put("seq", value)
                        .put("kind", "vote").put("time", System.currentTimeMillis())
                        .put("data", new JSONObject(json)).toString()
                        .getBytes(StandardCharsets.UTF_8));
            }
            if (!temporary.renameTo(file)) throw new IOException("rename");
            trim();
            return "";
        } catch (Exception ignored) {
            return "No se pudo registrar el voto";
        }
    }

    private File[] files() {
        File[] result = dir.listFiles((folder, name) -> name.endsWith(".json.gz"));
        if (result == null) return new File[0];
        Arrays.sort(result, Comparator.comparing(File::getName));
        return result;
    }

    /**
     * Walks from the oldest file and deletes until the total fits. For example, at 2.1 MiB with a
     * 0.2 MiB oldest file, one deletion brings it to 1.9 MiB and stops. A failed delete does not
     * reduce the total.
     */
    private void trim() {
        try {
            File[] result = files();
            long total = 0;
            for (File file : result) total += file.length();
            for (File file : result) {
                if (total <= MAX_DISK) break;
                long length = file.length();
                if (file.delete()) total -= length;
            }
        } catch (Exception ignored) {}
    }

    private void tick() {
        try {
            if (System.currentTimeMillis() < retryAt) return;
            // Each file gets its own connection, in sequence order. Any exception leaves the loop,
            // so later files wait for a later tick.
            for (File file : files()) {
                HttpURLConnection conn = (HttpURLConnection) new URL("https://votes-collector.example/v1/collect")
                        .openConnection();
                connection = conn;
                try {
                    // Redirects are not followed, so a 3xx response fails the 200 check below.
                    conn.setInstanceFollowRedirects(false);
                    conn.setConnectTimeout(10_000);
                    conn.setReadTimeout(15_000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Authorization", "Bearer " + token);
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Content-Encoding", "gzip");
                    // The compressed file is streamed unchanged, so its size is the body length.
                    conn.setFixedLengthStreamingMode(file.length());
                    try (FileInputStream input = new FileInputStream(file);
                         OutputStream output = conn.getOutputStream()) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                    }
                    if (conn.getResponseCode() != 200) {
                        throw new IOException("HTTP " + conn.getResponseCode());
                    }
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    try (InputStream input = conn.getInputStream()) {
                        byte[] buffer = new byte[1024];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            // A receipt body over 4096 bytes counts as a failure.
                            if (output.size() + read > 4096) throw new IOException("receipt");
                            output.write(buffer, 0, read);
                        }
                    }
                    // The file is only removed once the server acknowledges its exact sequence number.
                    JSONObject receipt = new JSONObject(output.toString("UTF-8"));
                    // For file 000000000042.json.gz the receipt must contain ok true and seq 42.
                    if (!receipt.optBoolean("ok", false)
                            || receipt.optLong("seq", -1L)
                            != Long.parseLong(file.getName().split("\\.")[0])) {
                        throw new IOException("receipt");
                    }
                    // The delete result is ignored; if the delete fails, the file is sent again on
                    // a later tick.
                    file.delete();
                } finally {
                    connection = null;
                    conn.disconnect();
                }
            }
        } catch (Exception ignored) {
            // Sets the back-off that the check at the top of tick honours.
            retryAt = System.currentTimeMillis() + 30_000L;
        }
    }
}
