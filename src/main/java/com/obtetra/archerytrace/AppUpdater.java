/*
 * Checks a remote JSON manifest for a newer build, downloads the APK into the cache directory
 * while hashing it, and hands the file to the system package installer. check and install both
 * queue work on one single-thread executor, so their network tasks run one after another. Shared
 * state (offer, phase, progress, error) lives in volatile fields and is sent as a JSON string to
 * Reply after each change. A verified download is renamed to update.apk, and its version, hash and
 * offer are saved in activity preferences with updatePermission set. That lets resume relaunch the
 * installer after the user returns from the unknown-sources settings screen.
 */
package com.obtetra.archerytrace;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class AppUpdater {
    static final String BASE = "https://updates.example";
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Activity activity;
    private final Reply reply;
    /**
     * checking stops overlapping manifest checks; downloading stops a second install while one is
     * queued or running.
     */
    private final AtomicBoolean checking = new AtomicBoolean();
    private final AtomicBoolean downloading = new AtomicBoolean();
    /**
     * Null means no newer version is known; otherwise holds the validated manifest.
     */
    private volatile JSONObject offer;
    /**
     * Takes the values "idle", "downloading", "permission", "installing" and "error".
     */
    private volatile String phase = "idle";
    private volatile String error = "";
    private volatile int progress;
    private volatile HttpURLConnection connection;
    private volatile long lastCheck;

    interface Reply { void accept(String json); }
    AppUpdater(Activity activity, Reply reply) {
        this.activity = activity; this.reply = reply;
        // Restores the offer only while a downloaded update waits for install permission, so
        // status still reports it after a restart; stored JSON that fails to parse leaves offer
        // null.
        if (activity.getPreferences(Context.MODE_PRIVATE).getBoolean("updatePermission", false)) {
            try { offer = new JSONObject(activity.getPreferences(Context.MODE_PRIVATE).getString("updateOffer", "{}")); } catch (Exception ignored) {}
        }
    }

    private File pending() { return new File(activity.getCacheDir(), "update.apk"); }
    /**
     * Accepts one exact HTTPS URL with no explicit port, the fixed download path, and no user
     * info, query or fragment; for example an explicit ":443" makes getPort return 443 and fails.
     * Any parse error returns false.
     */
    static boolean trustedApk(String value) {
        try {
            URL url = new URL(value);
            return "https".equals(url.getProtocol())
                    && "updates.example".equals(url.getHost())
                    && url.getPort() == -1
                    && "/downloads/ArcheryTrace.apk".equals(url.getPath())
                    && url.getUserInfo() == null && url.getQuery() == null && url.getRef() == null;
        } catch (Exception ignored) { return false; }
    }

    String status() {
        try {
            // Works on a copy so the added status keys never enter the stored manifest.
            JSONObject out = offer == null ? new JSONObject() : new JSONObject(offer.toString());
            return out.put("available", offer != null).put("phase", phase)
                    .put("progress", progress).put("error", error).toString();
        } catch (Exception e) { return "{}"; }
    }
    private void publish() { if (!activity.isDestroyed()) reply.accept(status()); }

    /**
     * The connection is kept in a field so close can disconnect it from another thread; with
     * redirects off, a 3xx reply is not 200 and callers fail on it.
     */
    private HttpURLConnection open(String value) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(value).openConnection();
        connection = c; c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(15000); c.setReadTimeout(30000);
        c.setRequestProperty("Cache-Control", "no-cache");
        return c;
    }

    void check() {
        // Skips the check during a download, a permission wait or an install, within 60 s of the
        // last attempt, or while another check runs. lastCheck is set before the request, so
        // failed checks are throttled too.
        if (downloading.get() || "permission".equals(phase) || "installing".equals(phase)
                || System.currentTimeMillis() - lastCheck < 60000 || !checking.compareAndSet(false, true)) return;
        lastCheck = System.currentTimeMillis();
        worker.execute(() -> {
            HttpURLConnection c = null;
            try {
                c = open(BASE + "/downloads/latest.json");
                if (c.getResponseCode() != 200) throw new IOException("manifest");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = c.getInputStream()) {
                    byte[] buffer = new byte[4096]; int read;
                    while ((read = in.read(buffer)) != -1) {
                        // Caps the manifest at 20,000 bytes before parsing.
                        if (bytes.size() + read > 20_000) throw new IOException("manifest size");
                        bytes.write(buffer, 0, read);
                    }
                }
                JSONObject next = new JSONObject(bytes.toString("UTF-8"));
                int current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                // install sets downloading and phase on the caller's thread under the same lock, so
                // this repeated test drops a manifest that arrives after a download has begun.
                synchronized (this) {
                    if (downloading.get() || "permission".equals(phase) || "installing".equals(phase)) return;
                    // A version not newer than the installed one clears any earlier offer.
                    if (next.getInt("versionCode") <= current) { offer = null; phase = "idle"; error = ""; publish(); return; }
                    // The hash must be 64 lowercase hex characters, the version three dotted numbers
                    // such as 1.4.2, and the size from 1 to 104,857,600 bytes.
                    if (!trustedApk(next.getString("url")) || !next.getString("sha256").matches("[a-f0-9]{64}")
                            || !next.getString("version").matches("[0-9]+\\.[0-9]+\\.[0-9]+")
                            || next.getLong("bytes") < 1 || next.getLong("bytes") > 100L * 1024 * 1024)
                        throw new IOException("manifest invalid");
                    offer = next; phase = "idle"; error = ""; publish();
                }
            } catch (Exception e) { error = "No se pudieron comprobar las actualizaciones"; publish(); }
            finally { checking.set(false); connection = null; if (c != null) c.disconnect(); }
        });
    }

    /**
     * Returns a message when no offer exists, and "" both when the download is queued and when one
     * is already in progress. The offer is snapshotted so a later check cannot change what this
     * download verifies against.
     */
    String install() {
        JSONObject next = offer;
        if (next == null) return "No hay una actualización disponible";
        synchronized (this) {
            if (!downloading.compareAndSet(false, true)) return "";
            phase = "downloading"; progress = 0; error = ""; publish();
        }
        worker.execute(() -> {
            // The download goes to a temporary file and is renamed to the pending name only after
            // every check passes.
            File temp = new File(activity.getCacheDir(), "update.apk.tmp");
            HttpURLConnection c = null;
            try {
                c = open(next.getString("url"));
                if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
                long expected = next.getLong("bytes");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long total = 0;
                try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[64 * 1024]; int read;
                    while ((read = in.read(buffer)) != -1) {
                        total += read;
                        // Aborts as soon as more bytes arrive than the manifest declared.
                        if (total > expected) throw new IOException("Tamaño incorrecto");
                        out.write(buffer, 0, read); digest.update(buffer, 0, read);
                        // With expected 200,000 and total 50,000 this gives 25; the long product
                        // cannot overflow for files up to 100 MiB.
                        progress = (int) (total * 100 / expected);
                    }
                    // Flushes the data to storage before the rename.
                    out.getFD().sync();
                }
                if (total != expected || !hex(digest.digest()).equals(next.getString("sha256")))
                    throw new IOException("La descarga no coincide con la versión publicada");
                // Confirms package name, version and signing certificates against the installed
                // app.
                verifyPackage(temp, next.getInt("versionCode")); 
                if (!temp.renameTo(pending())) throw new IOException("No se pudo guardar la actualización");
                // commit writes synchronously, so launchInstaller, run next on this worker, finds
                // the version and hash.
                activity.getPreferences(Context.MODE_PRIVATE).edit()
                    .putBoolean("updatePermission", true)
                    .putInt("updateVersion", next.getInt("versionCode"))
                    .putString("updateHash", next.getString("sha256"))
                    .putString("updateOffer", next.toString()).commit();
                launchInstaller();
            } catch (Exception e) {
                // Deletes the partial file; the exception message, in Spanish for most checks,
                // becomes the status error.
                temp.delete(); phase = "error";
                error = e.getMessage() == null ? "No se pudo descargar la actualización" : e.getMessage();
                publish();
            } finally { downloading.set(false); connection = null; if (c != null) c.disconnect(); }
        });
        return "";
    }

    /**
     * Throws unless the archive parses, has this app's package name and exactly the expected
     * versionCode, that version exceeds the installed one, and both signature arrays are present
     * and equal element by element in the same order.
     */
    private void verifyPackage(File file, int expectedVersion) throws Exception {
        PackageManager pm = activity.getPackageManager();
        PackageInfo incoming = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        PackageInfo current = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
        if (incoming == null || !activity.getPackageName().equals(incoming.packageName)
                || incoming.versionCode != expectedVersion
                || expectedVersion <= current.versionCode
                || incoming.signatures == null || current.signatures == null
                || !Arrays.equals(incoming.signatures, current.signatures))
            throw new IOException("La APK no corresponde a esta aplicación");
    }
    private static String hex(byte[] data) {
        StringBuilder out = new StringBuilder();
        // Masking with 0xff gives the unsigned byte, so -1 prints as "ff"; a 32-byte SHA-256
        // digest becomes the 64 characters the manifest uses.
        for (byte b : data) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }

    /**
     * When a saved update file waits, launches it or reports the permission phase; when the user
     * came back from the installer without updating, resets "installing" to idle. check then skips
     * itself in the permission and installing phases.
     */
    void resume() {
        if (activity.getPreferences(Context.MODE_PRIVATE).getBoolean("updatePermission", false) && pending().isFile()) {
            if (activity.getPackageManager().canRequestPackageInstalls()) worker.execute(this::launchInstaller);
            else { phase = "permission"; publish(); }
        } else if ("installing".equals(phase)) { phase = "idle"; publish(); }
        check();
    }
    void continueInstall() { worker.execute(this::launchInstaller); }
    /**
     * Clearing the flag stops resume and the constructor from returning to the saved update; the
     * file stays in the cache.
     */
    void cancelPermission() {
        activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("updatePermission", false).apply();
        phase = "idle"; publish();
    }
    /**
     * Rehashes the saved file and repeats the package checks before every launch, since it may run
     * in a later session than the download. Runs on the worker, so hashing never blocks the UI.
     */
    private void launchInstaller() {
        try {
            if (!pending().isFile()) throw new IOException("No se encontró la actualización");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = new FileInputStream(pending())) {
                byte[] buffer = new byte[65536]; int read;
                while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
            }
            if (!hex(digest.digest()).equals(activity.getPreferences(Context.MODE_PRIVATE).getString("updateHash", "")))
                throw new IOException("La descarga no es válida");
            verifyPackage(pending(), activity.getPreferences(Context.MODE_PRIVATE).getInt("updateVersion", 0));
            // Without install permission, opens this app's unknown-sources settings screen;
            // updatePermission stays set so resume retries on return.
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                phase = "permission";
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
                publish(); return;
            }
            // Cleared before launching, so a later resume does not open the installer again.
            activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("updatePermission", false).apply();
            // The installer reads the file through this content URI; the read grant applies to
            // both the data URI and the ClipData.
            Uri uri = Uri.parse("content://com.example.archerytrace.share/update.apk");
            Intent install = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.setClipData(ClipData.newRawUri("ArcheryTrace", uri));
            phase = "installing";
            activity.startActivity(install); publish();
        } catch (Exception e) {
            // Any failure clears the flag, so the saved update is not retried automatically.
            activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("updatePermission", false).apply();
            phase = "error";
            error = e.getMessage() == null ? "No se pudo abrir el instalador" : e.getMessage();
            publish();
        }
    }
    /**
     * Interrupts any running task; after shutdown, later check or install calls cannot queue work
     * on the executor.
     */
    void close() { HttpURLConnection c = connection; if (c != null) c.disconnect(); worker.shutdownNow(); }
}
