/*
 * Captures debug data (sensor samples, raw BLE bytes, events, app snapshots, CSV logs and device
 * state) into gzip-compressed JSON packets in a private outbox folder and uploads them one at a
 * time over HTTP. Capture calls append to an in-memory buffer under the instance lock. A worker
 * thread flushes that buffer every second and adds a device-state packet every 30 seconds. A
 * separate sender thread posts packets in sequence order and deletes each one only after the
 * server echoes its sequence number. The persisted enabled flag gates every path, and close stops
 * both threads so that get builds a fresh instance.
 */
package com.obtetra.archerytrace;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class DebugStream {
    static final String ENDPOINT = "https://debug-collector.example/v1/collect";
    /**
     * 64 << 20 is 67,108,864 bytes. This is both the outbox's disk budget and the uncompressed
     * size limit for a snapshot packet.
     */
    private static final long MAX_DISK = 64L << 20;
    private static final String SNAPSHOT_TOO_LARGE = "La copia de debug es demasiado grande";
    /**
     * Process-wide instance, replaced by get once it has been closed.
     */
    private static DebugStream shared;

    private final Context context;
    private final File dir;
    private final SharedPreferences prefs;
    /**
     * Every packet write, and therefore every change to seq, runs on this single thread, so packet
     * numbers are handed out in order without extra locking.
     */
    private final ScheduledExecutorService worker =
            Executors.newSingleThreadScheduledExecutor();
    /**
     * Kept apart from the worker so that a slow or hanging upload never delays flushing captured
     * data to disk.
     */
    private final ScheduledExecutorService sender =
            Executors.newSingleThreadScheduledExecutor();
    private final List<JSONObject> buffer = new ArrayList<>();
    private final String token;
    private volatile boolean enabled;
    private volatile boolean closed;
    private volatile long samples;
    private volatile long sent;
    private volatile long dropped;
    private volatile long lastSent;
    private volatile String error = "";
    /**
     * Published so that setEnabled(false) and close can disconnect an upload in progress from
     * another thread, which makes the sender's blocked read or write fail.
     */
    private volatile HttpURLConnection connection;
    /**
     * Number for the next packet, persisted under "next" so that numbers keep rising across
     * restarts.
     */
    private long seq;
    private long retryAt;
    /**
     * Starts at 0, so the first tick after start writes a device-state packet at once.
     */
    private long lastNative;
    private JSONArray processExits;
    /**
     * Random identifier created once and stored in preferences; every packet carries it alongside
     * its seq.
     */
    private volatile String stream;

    /**
     * Uses the application context so the shared instance does not hold on to an activity.
     */
    static synchronized DebugStream get(Context context) {
        if (shared == null || shared.closed) {
            shared = new DebugStream(context.getApplicationContext());
        }
        return shared;
    }

    private DebugStream(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("debug", Context.MODE_PRIVATE);
        dir = new File(context.getFilesDir(), "debug-outbox");
        dir.mkdirs();
        token = AppAccess.read(context);
        stream = prefs.getString("stream", "");
        seq = prefs.getLong("next", 0);
        enabled = prefs.getBoolean("enabled", false);
        if (stream.isEmpty()) {
            stream = UUID.randomUUID().toString();
            // commit writes synchronously, so the identifier is stored before any packet can carry
            // it.
            prefs.edit().putString("stream", stream).commit();
        }
        // Fixed delay means a slow run pushes the next one back instead of overlapping it.
        worker.scheduleWithFixedDelay(this::tick, 1, 1, TimeUnit.SECONDS);
        sender.scheduleWithFixedDelay(this::sendTick, 1, 1, TimeUnit.SECONDS);
    }

    boolean enabled() { return enabled; }

    /**
     * Disabling hands the buffered items to the worker with force set, because savePacket skips
     * writes while disabled and tick stops flushing. Enabling clears the error and the retry
     * delay, logs a start event and queues a fresh device-state and log archive.
     */
    synchronized void setEnabled(boolean value) {
        if (value == enabled) return;
        enabled = value;
        prefs.edit().putBoolean("enabled", value).commit();
        if (!value) {
            List<JSONObject> pending = new ArrayList<>(buffer);
            buffer.clear();
            if (!pending.isEmpty()) worker.execute(() -> {
                try { save("stream", new JSONArray(pending), true); }
                catch (Exception ignored) { error = "No se pudo conservar el último bloque de debug"; }
            });
            HttpURLConnection current = connection;
            if (current != null) current.disconnect();
        } else {
            error = "";
            retryAt = 0;
            event("debug_start", new JSONObject());
            archiveNative();
        }
    }

    /**
     * The values array order is the column order the packet stores. The counter grows only when
     * the item was built without an exception, even if add then drops it.
     */
    synchronized void sample(WitParser.Sample s) {
        if (!enabled) return;
        try {
            JSONArray v = new JSONArray();
            double[] values = {s.tMs, s.ax, s.ay, s.az, s.gx, s.gy, s.gz, s.roll, s.pitch, s.yaw};
            for (double value : values) v.put(value);
            add(new JSONObject().put("type", "sample").put("values", v));
            samples++;
        } catch (Exception ignored) {}
    }

    /**
     * Each byte becomes two lowercase hex digits; masking with 0xF undoes sign extension. For
     * example, byte 0xA5 (-91) gives (b >> 4) & 0xF = 10 → 'a' and b & 0xF = 5 → '5', so the
     * result is "a5".
     */
    synchronized void ble(byte[] value, long t) {
        if (!enabled) return;
        StringBuilder hex = new StringBuilder(value.length * 2);
        for (byte b : value) {
            hex.append(Character.forDigit((b >> 4) & 0xF, 16));
            hex.append(Character.forDigit(b & 0xF, 16));
        }
        try {
            add(new JSONObject().put("type", "ble").put("t", t).put("hex", hex.toString()));
        } catch (Exception ignored) {}
    }

    synchronized void event(String name, JSONObject data) {
        if (!enabled) return;
        try {
            add(new JSONObject().put("type", "event").put("t", System.currentTimeMillis())
                    .put("name", name).put("data", data));
        } catch (Exception ignored) {}
    }

    /**
     * The caller holds the instance lock. Beyond 10,000 pending items new ones are discarded and
     * counted rather than growing memory.
     */
    private void add(JSONObject item) {
        if (buffer.size() < 10000) buffer.add(item);
        else {
            dropped++;
            error = "Cola de captura llena: hay datos de debug sin conservar";
        }
    }

    /**
     * Returns "" when the data is queued and a Spanish message otherwise. Validation and writing
     * happen later on the worker, so later failures appear only in status. 32 << 20 caps input at
     * 33,554,432 chars.
     */
    String snapshot(String data) {
        if (!enabled) return "El debug está desactivado";
        if (data == null || data.length() > 32 << 20) return SNAPSHOT_TOO_LARGE;
        worker.execute(() -> {
            // Re-checked because the task may run after debug was switched off.
            if (!enabled) return;
            try {
                // Accept only a single top-level JSON object
                try (JsonReader reader = new JsonReader(new StringReader(data))) {
                    // skipValue parses and discards the whole object. The END_DOCUMENT check
                    // rejects trailing content such as a second object, so only one well-formed
                    // object is stored.
                    if (reader.peek() != JsonToken.BEGIN_OBJECT) throw new IOException("snapshot");
                    reader.skipValue();
                    if (reader.peek() != JsonToken.END_DOCUMENT) throw new IOException("snapshot");
                    // The original string is stored verbatim rather than re-serialised.
                    save("snapshot", data);
                }
            } catch (Exception e) {
                error = "No se pudo guardar la copia de debug";
            }
        });
        return "";
    }

    /**
     * Streams a nested document without building it in memory. The result is
     * {packet…,"data":{backup…,"backup":{settings…,"storage":{storage…,"atSessions":<history>}}}}.
     * The nested keys are removed first so they are not written twice, and the four closing braces
     * close storage, settings, backup and the packet in that order.
     */
    String snapshotArchive(String backupJson, SessionArchive archive, long revision) {
        if (!enabled) return "El debug está desactivado";
        if (backupJson == null || backupJson.length() > 32 << 20) return SNAPSHOT_TOO_LARGE;
        worker.execute(() -> {
            if (!enabled) return;
            try {
                JSONObject backup = new JSONObject(backupJson);
                JSONObject settings = backup.getJSONObject("backup");
                JSONObject storage = settings.getJSONObject("storage");
                backup.remove("backup");
                settings.remove("storage");
                storage.remove("atSessions");
                savePacket("snapshot", false, (writer, packet) -> {
                    writeMember(writer, packet, "data");
                    writeMember(writer, backup, "backup");
                    writeMember(writer, settings, "storage");
                    writeMember(writer, storage, "atSessions");
                    archive.writeDebugHistory(writer, revision);
                    writer.write("}}}}");
                });
            } catch (Exception e) {
                // SnapshotLimit's exception carries SNAPSHOT_TOO_LARGE as its message, so size
                // overruns get that specific status text; any other failure, including the history
                // changing during the write, gets the general one.
                String message = e.getMessage();
                error = SNAPSHOT_TOO_LARGE.equals(message)
                        ? SNAPSHOT_TOO_LARGE
                        : "No se pudo guardar la copia de debug";
            }
        });
        return "";
    }

    // Writes the object without its closing brace and opens a new member named `name`.
    private static void writeMember(Writer writer, JSONObject object, String name) throws IOException {
        String raw = object.toString();
        writer.write(raw, 0, raw.length() - 1);
        if (object.length() != 0) writer.write(',');
        writer.write(JSONObject.quote(name));
        writer.write(':');
    }

    /**
     * Queues a device-state packet, then one "file" packet per CSV found under the two external
     * folders, oldest first, with contents Base64-encoded. A file over 33,554,432 bytes is skipped
     * with an error and the loop continues.
     */
    void archiveNative() {
        worker.execute(() -> {
            if (!enabled) return;
            try {
                save("native", nativeData());
                lastNative = System.currentTimeMillis();
                for (String root : new String[]{"sessionlogs", "candidates"}) {
                    File rootDir = context.getExternalFilesDir(root);
                    File[] files = rootDir == null ? null : rootDir.listFiles();
                    if (files == null) continue;
                    Arrays.sort(files, Comparator.comparingLong(File::lastModified));
                    for (File file : files) {
                        // Stops between files as soon as debug is switched off.
                        if (!enabled) return;
                        if (!file.isFile() || !file.getName().endsWith(".csv")) continue;
                        if (file.length() > 32L << 20) {
                            error = "Un registro supera el tamaño de envío";
                            continue;
                        }
                        try (InputStream input = new FileInputStream(file);
                             ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                            byte[] buffer = new byte[32768];
                            for (int read; (read = input.read(buffer)) != -1; )
                                bytes.write(buffer, 0, read);
                            save("file", new JSONObject().put("name", root + "/" + file.getName())
                                    .put("base64", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)));
                        }
                    }
                }
            } catch (Exception e) {
                error = "No se pudo preparar el estado nativo";
            }
        });
    }

    /**
     * Gathers several preference stores, sensor diagnostics, build data, permission grants keyed
     * by short name, this class's own status and recent process exits.
     */
    private JSONObject nativeData() throws Exception {
        JSONObject permissions = new JSONObject();
        for (String permission : new String[]{"BLUETOOTH_SCAN", "BLUETOOTH_CONNECT",
                "ACCESS_FINE_LOCATION", "POST_NOTIFICATIONS"})
            permissions.put(permission, context.checkSelfPermission("android.permission." + permission)
                    == PackageManager.PERMISSION_GRANTED);
        return new JSONObject()
                .put("sensor", new JSONObject(context.getSharedPreferences("sensor",
                        Context.MODE_PRIVATE).getAll()))
                .put("queue", new JSONObject(context.getSharedPreferences("inbox",
                        Context.MODE_PRIVATE).getAll()))
                .put("debug", new JSONObject(prefs.getAll()))
                .put("updates", new JSONObject(context.getSharedPreferences("MainActivity",
                        Context.MODE_PRIVATE).getAll()))
                .put("diagnostics", new JSONObject(SensorService.diagnostics()))
                .put("sdk", Build.VERSION.SDK_INT)
                .put("model", Build.MODEL).put("permissions", permissions)
                .put("upload", new JSONObject(status()))
                .put("android", Build.VERSION.RELEASE)
                .put("processExits", processExits())
                .put("version", context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionName);
    }

    /**
     * Cached after the first call, even when empty or when the read failed, so later packets
     * repeat the same list. Exit history needs API 30; a null package name asks for this app's own
     * exits, up to 5 of them.
     */
    private JSONArray processExits() {
        if (processExits != null) return processExits;
        processExits = new JSONArray();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return processExits;
        try {
            ActivityManager manager = context.getSystemService(ActivityManager.class);
            if (manager == null) return processExits;
            for (ApplicationExitInfo exit : manager.getHistoricalProcessExitReasons(
                    null, 0, 5)) {
                processExits.put(new JSONObject()
                        .put("at", exit.getTimestamp())
                        .put("reason", exit.getReason())
                        .put("status", exit.getStatus()));
            }
        } catch (Exception e) {
            Log.w("ArcheryTraceDebug", "Could not read process exit history", e);
        }
        return processExits;
    }

    /**
     * Receives the header packet and must write one complete JSON document to the writer.
     */
    private interface PacketWriter {
        void write(Writer writer, JSONObject packet) throws Exception;
    }

    // Aborts a snapshot write once the uncompressed size exceeds the limit.
    private static final class SnapshotLimit extends FilterOutputStream {
        /**
         * Counts the UTF-8 bytes going into gzip, so the limit applies to the uncompressed size.
         * The check runs before forwarding, so a chunk that crosses the limit is never written.
         */
        private long bytes;
        SnapshotLimit(OutputStream output) { super(output); }

        private void count(int value) throws IOException {
            bytes += value;
            if (bytes > MAX_DISK) throw new IOException(SNAPSHOT_TOO_LARGE);
        }

        @Override public void write(int value) throws IOException {
            count(1);
            out.write(value);
        }

        /**
         * Overridden so that array writes are counted once by length and passed through whole, not
         * byte by byte.
         */
        @Override public void write(byte[] value, int off, int len) throws IOException {
            count(len);
            out.write(value, off, len);
        }
    }

    private void save(String kind, Object data) throws Exception {
        save(kind, data, false);
    }

    /**
     * For "snapshot" the data must be a String; it is copied after the header in 8192-char pieces
     * and the final brace closes the packet object. Every other kind embeds the data as the
     * packet's "data" member.
     */
    private void save(String kind, Object data, boolean force) throws Exception {
        savePacket(kind, force, (writer, packet) -> {
            if ("snapshot".equals(kind)) {
                writeMember(writer, packet, "data");
                String raw = (String) data;
                for (int i = 0; i < raw.length(); i += 8192)
                    writer.write(raw, i, Math.min(8192, raw.length() - i));
                writer.write('}');
            } else writer.write(packet.put("data", data).toString());
        });
    }

    /**
     * The sequence number is reserved and persisted before the file is written, so a failed write
     * leaves a gap but never reuses a number.
     */
    private void savePacket(String kind, boolean force, PacketWriter content) throws Exception {
        if (!enabled && !force) return;
        long packetSeq = seq++;
        if (!prefs.edit().putLong("next", seq).commit()) throw new IOException("sequence");
        JSONObject packet = new JSONObject()
                .put("version", 1).put("stream", stream).put("seq", packetSeq)
                .put("kind", kind).put("time", System.currentTimeMillis());
        // Zero-padding to 12 digits makes name order match numeric order: seq 42 becomes
        // 000000000042.json.gz.
        File target = new File(dir, String.format(Locale.ROOT, "%012d.json.gz", packetSeq));
        // Writing to .tmp and renaming means files(), which lists only ".json.gz", never picks up
        // a half-written packet.
        File temporary = new File(dir, target.getName() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary);
             GZIPOutputStream gzip = new GZIPOutputStream(output);
             Writer writer = new BufferedWriter(new OutputStreamWriter("snapshot".equals(kind)
                     ? new SnapshotLimit(gzip) : gzip, StandardCharsets.UTF_8))) {
            content.write(writer, packet);
        } catch (Throwable write) {
            if (temporary.exists()) temporary.delete();
            throw write;
        }
        if (!temporary.renameTo(target)) {
            if (temporary.exists()) temporary.delete();
            throw new IOException("rename");
        }
        if (temporary.exists()) temporary.delete();
        // Drop the oldest packets while the outbox exceeds its disk budget
        File[] files = files();
        long size = 0;
        for (File file : files) size += file.length();
        // Files are sorted by sequence number, so the oldest packets are deleted first until the
        // total fits the budget.
        for (File file : files) {
            if (size <= MAX_DISK) break;
            long length = file.length();
            if (file.delete()) {
                size -= length;
                synchronized (this) { dropped++; }
                error = "Cola llena: hay datos de debug sin enviar";
            }
        }
    }

    /**
     * Returns an empty array if the folder cannot be listed.
     */
    private File[] files() {
        File[] files = dir.listFiles((ignored, name) -> name.endsWith(".json.gz"));
        if (files == null) return new File[0];
        Arrays.sort(files, Comparator.comparing(File::getName));
        return files;
    }

    private void tick() {
        if (!enabled) return;
        try {
            List<JSONObject> block;
            // The swap holds the lock only briefly, so capture calls are not blocked during the
            // disk write.
            synchronized (this) { block = new ArrayList<>(buffer); buffer.clear(); }
            // Forced so that a block taken just before disabling is still written.
            if (!block.isEmpty()) save("stream", new JSONArray(block), true);
            if (System.currentTimeMillis() - lastNative > 30_000) {
                save("native", nativeData());
                lastNative = System.currentTimeMillis();
            }
        } catch (Exception e) {
            error = "No se pudo guardar el debug; revisa el espacio disponible";
        }
    }

    /**
     * Uploads pending packets in sequence order and stops at the first failure, then waits 5
     * seconds before trying again. The file is already gzip, so its bytes are sent unchanged with
     * a fixed length.
     */
    private void sendTick() {
        if (!enabled || System.currentTimeMillis() < retryAt) return;
        try {
            for (File file : files()) {
                if (!enabled) return;
                HttpURLConnection current = (HttpURLConnection) new URL(ENDPOINT).openConnection();
                connection = current;
                try {
                    // Redirects are not followed, so any redirect response counts as a failure.
                    current.setInstanceFollowRedirects(false);
                    current.setConnectTimeout(10_000);
                    current.setReadTimeout(15_000);
                    current.setRequestMethod("POST");
                    current.setDoOutput(true);
                    current.setRequestProperty("Authorization", "Bearer " + token);
                    current.setRequestProperty("Content-Type", "application/json");
                    current.setRequestProperty("Content-Encoding", "gzip");
                    current.setFixedLengthStreamingMode(file.length());
                    try (InputStream input = new FileInputStream(file);
                         OutputStream output = current.getOutputStream()) {
                        byte[] bytes = new byte[32768];
                        for (int read; (read = input.read(bytes)) != -1; ) {
                            // Returning here skips the receipt, so the file stays and is sent
                            // again once debug is re-enabled.
                            if (!enabled) return;
                            output.write(bytes, 0, read);
                        }
                    }
                    // Any status other than 200 becomes "HTTP <code>"; the catch block picks out
                    // 507 for its own message.
                    if (current.getResponseCode() != 200)
                        throw new IOException("HTTP " + current.getResponseCode());
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    try (InputStream input = current.getInputStream()) {
                        byte[] chunk = new byte[1024];
                        for (int read; (read = input.read(chunk)) != -1; ) {
                            // The receipt is limited to 4096 bytes.
                            if (body.size() + read > 4096) throw new IOException("receipt");
                            body.write(chunk, 0, read);
                        }
                    }
                    // The server must acknowledge exactly this packet's sequence number
                    JSONObject receipt = new JSONObject(body.toString("UTF-8"));
                    // Takes the number before the first dot: "000000000042.json.gz" gives 42.
                    long receiptSeq = Long.parseLong(file.getName().split("\\.")[0]);
                    if (!receipt.optBoolean("ok", false) ||
                            receipt.optLong("seq", -1) != receiptSeq) throw new IOException("receipt");
                    // If the delete fails, the packet is uploaded again on the next pass.
                    if (file.delete()) { sent++; lastSent = System.currentTimeMillis(); error = ""; }
                } finally {
                    connection = null;
                    current.disconnect();
                }
            }
        } catch (Exception e) {
            error = "HTTP 507".equals(e.getMessage())
                    ? "agents no tiene espacio; datos pendientes"
                    : "Sin conexión con agents; datos pendientes";
            retryAt = System.currentTimeMillis() + 5_000;
        }
    }

    /**
     * The pending count is the number of outbox files. Any JSON error yields "{}".
     */
    String status() {
        try {
            return new JSONObject().put("enabled", enabled).put("stream", stream)
                    .put("samples", samples).put("sent", sent)
                    .put("pending", files().length).put("dropped", dropped)
                    .put("lastSent", lastSent).put("error", error).toString();
        } catch (Exception e) { return "{}"; }
    }

    String stream() { return stream; }

    /**
     * Setting closed makes the next get build a new instance. shutdownNow interrupts both threads
     * after the live upload is disconnected.
     */
    void close() {
        closed = true;
        enabled = false;
        HttpURLConnection current = connection;
        if (current != null) current.disconnect();
        worker.shutdownNow();
        sender.shutdownNow();
    }
}
