/*
 * Hosts one local HTML page in a WebView and links it to native services. The page calls the
 * "Native" interface to read and write the session archive, send sensor commands, and drive
 * updates, debug output, the coach and backups. push() sends JavaScript back to the page on the UI
 * thread. The foreground sensor service starts only after three conditions hold: the page has
 * finished loading, the page has called appReady, and AppLanguage reports a confirmed language,
 * and then BLE permissions must be granted. Backup writing, export copying and restore reading run
 * in order on one shared background executor, and export failures wait in exportError until the
 * page can show them.
 */
package com.obtetra.archerytrace;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** The app's shell: a WebView showing index.html plus a JS bridge to the
 *  foreground BLE service. */
public class MainActivity extends Activity {

    private WebView wv;
    private SessionArchive sessions;
    private CoachClient coach;
    private AppUpdater updates;
    /**
     * started stops the foreground service from being started twice. pageReady is set in
     * onPageFinished, cleared in onDestroy, and push drops scripts while it is false.
     * appInitialized becomes true only after the page calls Bridge.appReady.
     */
    private boolean started, pageReady, appInitialized;
    /**
     * The WebView file-chooser callback that is still waiting for an answer. Each one is answered
     * once, with null meaning cancelled, and the field is then cleared.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * An export failure message waiting to be shown. It is only read and written on the UI thread,
     * and a newer failure overwrites one that has not been delivered yet.
     */
    private String exportError;
    /**
     * Held by writeExport and finishExport so the two never work on the export files at the same
     * time.
     */
    private final Object exportLock = new Object();
    /**
     * Static single-thread executor, so backup jobs from any instance of this activity run one
     * after another, in the order they were submitted, off the UI thread.
     */
    private static final ExecutorService backupFiles =
        Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        wv = new WebView(this);
        sessions = SessionArchive.get(this);
        setContentView(wv);
        // Each value is passed through JSONObject.quote, so quotes or newlines in the coach answer
        // stay inside a JavaScript string literal.
        coach = new CoachClient(this, (id, answer, error) ->
            push("CoachUI.receive(" + JSONObject.quote(id) + "," +
                JSONObject.quote(answer) + "," + JSONObject.quote(error) + ")"));
        // The updater's JSON is inserted unquoted, so it must already be a valid JavaScript
        // expression. The AppSupport guard turns the call into a no-op if the page has not defined
        // that object.
        updates = new AppUpdater(this, json -> push(
            "window.AppSupport&&AppSupport.updated(" + json + ")"));

        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true); // localStorage survives restarts
        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage m) {
                // Page warnings and errors go to DebugStream as "webview_error" events that carry
                // the message, the source and the line number.
                if (m.messageLevel() == ConsoleMessage.MessageLevel.ERROR
                        || m.messageLevel() == ConsoleMessage.MessageLevel.WARNING) {
                    Map<String, Object> f = new HashMap<>();
                    f.put("message", m.message());
                    f.put("source", m.sourceId());
                    f.put("line", m.lineNumber());
                    DebugStream.get(MainActivity.this)
                        .event("webview_error", new JSONObject(f));
                }
                if (m.messageLevel() == ConsoleMessage.MessageLevel.ERROR
                        || m.messageLevel() == ConsoleMessage.MessageLevel.WARNING)
                    Log.w("ArcheryTraceJS", m.message() + " @" + m.sourceId()
                        + ":" + m.lineNumber());
                // Returning false leaves the WebView's own console handling in place as well.
                return false;
            }

            // Shows the page's confirm() dialogs with translated buttons.
            @Override
            public boolean onJsConfirm(WebView v, String url, String msg,
                                       JsResult r) {
                new AlertDialog.Builder(MainActivity.this)
                    .setMessage(msg)
                    .setNegativeButton(AppLanguage.t(
                        MainActivity.this, "Cancelar"),
                        (d, w) -> r.cancel())
                    .setPositiveButton(AppLanguage.t(
                        MainActivity.this, "Confirmar"),
                        (d, w) -> r.confirm())
                    .setOnCancelListener(d -> r.cancel())
                    .show();
                // Returning true means this dialog handles the result. The cancel listener makes
                // sure that dismissing it with back or an outside tap still resolves r.
                return true;
            }

            // File inputs open the camera when capture is requested,
            // otherwise the gallery.
            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb,
                                             FileChooserParams params) {
                // A chooser that is still open is answered with null first, so the earlier request
                // is not left waiting.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = cb;
                if (params != null && params.isCaptureEnabled()) openCamera();
                else openGallery();
                // True tells the WebView that cb will be answered later, by finishFile or
                // cancelFile.
                return true;
            }
        });
        s.setAllowFileAccess(false);    // the shell must not browse app data
        s.setAllowContentAccess(true);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);

        // The page uses only local assets, so all network loads are blocked.
        s.setBlockNetworkLoads(true);
        // Remote DevTools debugging is turned on only when the app is built with the debuggable
        // flag.
        WebView.setWebContentsDebuggingEnabled(
            (getApplicationInfo().flags &
                android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        wv.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                // Marking the page loaded lets push start delivering scripts. resumeApp still
                // waits for appReady and the language check.
                pageReady = true;
                resumeApp();
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view,
                                                       WebResourceRequest req) {
                // Returning true cancels every navigation the page starts, so links and redirects
                // are dropped.
                return true;            // never leave the local page
            }
        });
        // Bridge methods run on a WebView background thread, not the UI thread, which is why
        // several of them post their work with runOnUiThread.
        wv.addJavascriptInterface(new Bridge(), "Native");
        wv.loadUrl("file:///android_asset/index.html");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity with the service while it is in the foreground. onPause clears
        // the registration again.
        SensorService.ui = this;
        // The typeof guard keeps this from throwing when the page has no CoachUI object.
        if (pageReady) push("if(typeof CoachUI!=='undefined')CoachUI.resume()");
        // Saved records may have changed while paused; ask the page to recheck.
        if (pageReady && appInitialized)
            push("window.nativeSessionsChanged&&nativeSessionsChanged()");
        if (pageReady && appInitialized) updates.resume();
        // index.html has run by now: restore the card to what is happening.
        if (pageReady)
            push("liveStatus(" + JSONObject.quote(SensorService.statusText) + ")");
        // Runs on every resume. This covers the first start, and it repeats the permission request
        // after the user comes back from settings.
        resumeApp();
    }

    /** Proceeds only after the page has loaded, sent its native ready signal
     *  and the app language is confirmed. */
    private void resumeApp() {
        // All three gates must pass. For example, if the page has loaded and sent appReady but the
        // language is not confirmed, this returns, and it is tried again on the next onResume,
        // onPageFinished or appReady.
        if (!pageReady || !appInitialized || !AppLanguage.confirmed(this))
            return;
        // An export error that arrived before the page was ready is shown now.
        deliverExportError();
        updates.resume();
        // When permissions are missing they are requested with code 1. Because resumeApp runs on
        // every resume, the request repeats until the service has started.
        if (!started && hasBlePermissions()) {
            started = true;
            startForegroundService(new Intent(this, SensorService.class));
        } else if (!started) {
            requestPermissions(blePermissions(), 1);
        }
    }

    private String[] blePermissions() {
        // API 33 and above asks for scan, connect and notifications. API 31 and 32 ask for scan
        // and connect. Older versions ask for fine location.
        return Build.VERSION.SDK_INT >= 33
            ? new String[]{Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS}
            : Build.VERSION.SDK_INT >= 31
            ? new String[]{Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT}
            : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    private boolean hasBlePermissions() {
        for (String p : blePermissions()) {
            // Skipped by its name suffix, so on API 33 only scan and connect decide the result.
            if (p.endsWith("NOTIFICATIONS")) continue; // notifications are optional
            if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Cleared only if the field still points at this instance, so a newer activity's
        // registration is kept.
        if (SensorService.ui == this) SensorService.ui = null;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Scripts that are queued but have not run yet are dropped, because push checks pageReady
        // when each script runs.
        pageReady = false;
        if (coach != null) coach.close();
        if (updates != null) updates.close();
        super.onDestroy();
    }

    /**
     * Posts to the UI thread because evaluateJavascript must be called there. pageReady is checked
     * when the runnable runs, not when it is queued, so scripts sent before the page loads are
     * lost, not deferred.
     */
    void push(final String js) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                if (pageReady) wv.evaluateJavascript(js, null);
            }
        });
    }

    private java.io.File exportFile() {
        return new java.io.File(getFilesDir(), "export-pending.json");
    }

    private void discardExport() {
        java.io.File f = exportFile();
        // If deleting fails right away, the file is marked for deletion when the process exits.
        if (f.exists() && !f.delete()) f.deleteOnExit();
    }

    private void noticeExport(final String message) {
        // Posted to the UI thread so exportError is only touched there. If the page is not ready,
        // the message waits for resumeApp.
        runOnUiThread(() -> {
            exportError = message;
            deliverExportError();
        });
    }

    private void deliverExportError() {
        if (!pageReady || exportError == null) return;
        String msg = exportError;
        // Cleared before the push, so each message is shown at most once.
        exportError = null;
        push("notice(" + JSONObject.quote(msg) + ")");
    }

    /** Saves the complete archive as an ordinary file in the public Downloads
     *  directory. No storage permission is needed on API 29+. Returns the
     *  user-facing location. */
    private String saveToDownloads(String name, byte[] data)
            throws IOException {
        // API 29 and above write through MediaStore into the shared Downloads collection.
        if (Build.VERSION.SDK_INT >= 29) {
            android.content.ContentValues v =
                new android.content.ContentValues();
            v.put(android.provider.MediaStore.Downloads.DISPLAY_NAME, name);
            v.put(android.provider.MediaStore.Downloads.MIME_TYPE,
                "application/json");
            v.put(android.provider.MediaStore.Downloads.RELATIVE_PATH,
                Environment.DIRECTORY_DOWNLOADS);
            // IS_PENDING 1 hides the entry while it is being written. It is set back to 0 once all
            // bytes are written.
            v.put(android.provider.MediaStore.Downloads.IS_PENDING, 1);
            android.content.ContentResolver resolver = getContentResolver();
            Uri uri = resolver.insert(
                android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
            if (uri == null)
                throw new IOException(
                    AppLanguage.t(this, "sin acceso a Descargas"));
            try {
                try (java.io.OutputStream out = resolver.openOutputStream(uri, "w")) {
                    if (out == null)
                        throw new IOException(
                            AppLanguage.t(this, "sin destino"));
                    out.write(data);
                    out.flush();
                }
                v.clear();
                v.put(android.provider.MediaStore.Downloads.IS_PENDING, 0);
                resolver.update(uri, v, null, null);
                // A value of -1 means the provider reported no size, and the size check is
                // skipped.
                long stored = -1;
                try (android.database.Cursor c = resolver.query(uri,
                        new String[]{android.provider.MediaStore.Downloads.SIZE},
                        null, null, null)) {
                    if (c != null && c.moveToFirst()) stored = c.getLong(0);
                }
                // The public record must be the complete current archive. A
                // mismatch is therefore an error rather than a success note.
                if (stored >= 0 && stored != data.length)
                    throw new IOException(
                        AppLanguage.t(this, "tamaño ") + stored + AppLanguage.t(this, " de ") + data.length);
            } catch (IOException e) {
                // Any IOException, including a failed size check, removes the partly written entry
                // before the error is passed on to the caller.
                try { resolver.delete(uri, null, null); } catch (Exception ignored) {}
                throw e;
            }
            return AppLanguage.t(this, "Descargas") + "/" + name;
        }
        // Android 9 cannot write to public Downloads without a permission.
        // Use app storage and say plainly where the file is.
        java.io.File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) throw new IOException(
            AppLanguage.t(this, "sin almacenamiento"));
        java.io.File out = new java.io.File(dir, name);
        try (java.io.FileOutputStream s = new java.io.FileOutputStream(out)) {
            s.write(data);
            // sync forces the bytes to disk before the path is reported as saved.
            s.getFD().sync();
        }
        return out.getAbsolutePath();
    }

    /** Copies the pending export into the document the user picked. Runs on
     *  the backup executor so the UI thread does not wait for the document
     *  provider. A copy failure deletes the picked document so no truncated
     *  archive is left behind. */
    private void finishExport(int result, Intent data) {
        synchronized (exportLock) {
            // If the picker was cancelled or returned no document, the pending file is removed and
            // nothing is copied.
            if (result != RESULT_OK || data == null || data.getData() == null) {
                discardExport();
                return;
            }
            java.io.File source = exportFile();
            Uri destination = data.getData();
            // A missing pending file produces the same user message as a failed copy.
            if (!source.isFile()) {
                noticeExport(AppLanguage.t(this, "No se pudo guardar la copia"));
                return;
            }
            try (java.io.OutputStream out =
                    getContentResolver().openOutputStream(destination);
                 java.io.InputStream in = new java.io.FileInputStream(source)) {
                if (out == null) throw new IOException(
                    AppLanguage.t(this, "sin destino"));
                // The file is copied in 8 KiB chunks, so it is never held in memory all at once.
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1;)
                    out.write(buffer, 0, read);
            } catch (Exception e) {
                // On failure the pending file is removed and the picked document is deleted.
                // Errors from the delete are ignored, so the user notice is still sent.
                discardExport();
                try { DocumentsContract.deleteDocument(
                    getContentResolver(), destination); } catch (Exception ignored) {}
                noticeExport(AppLanguage.t(this, "No se pudo guardar la copia"));
                return;
            }
            // After a successful copy the pending file is no longer needed.
            discardExport();
        }
    }

    /**
     * Answers the waiting chooser with null, meaning cancelled, and forgets it so it is never
     * answered twice.
     */
    private void cancelFile() {
        if (fileCallback != null) {
            fileCallback.onReceiveValue(null);
            fileCallback = null;
        }
    }

    /** Gallery is the fallback and the no-permission path: ACTION_GET_CONTENT
     *  hands back a single read-only URI with no storage permission at all. */
    private void openGallery() {
        try {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("image/*");
            i.addCategory(Intent.CATEGORY_OPENABLE);
            // Request 42 is routed by onActivityResult to finishFile as a gallery result.
            startActivityForResult(Intent.createChooser(i,
                AppLanguage.t(this, "Galería")), 42);
        } catch (Exception e) {
            // If the chooser cannot be launched, the page's file input is cancelled and a notice
            // is shown.
            cancelFile();
            push("notice(" +
                JSONObject.quote(AppLanguage.t(
                    this, "No se pudo abrir la galería")) + ")");
        }
    }

    /** Takes a photo into the provider's camera.jpg, asking for the camera
     *  permission first; falls back to the gallery without a camera app. */
    private void openCamera() {
        // Without the camera permission the request is made with code 41. fileCallback stays
        // pending until onRequestPermissionsResult either reopens the camera or cancels.
        if (checkSelfPermission(Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 41);
            return;
        }
        try {
            // A fixed provider URI. finishFile hands the same URI back to the page when the
            // capture succeeds.
            Uri out = Uri.parse(
                "content://com.example.archerytrace.share/camera.jpg");
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            i.putExtra(MediaStore.EXTRA_OUTPUT, out);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // The URI is also set as ClipData so the read and write grant flags apply to the
            // camera app that receives it.
            i.setClipData(ClipData.newRawUri("foto", out));
            startActivityForResult(i, 43);
        } catch (Exception e) {
            // Starting the capture failed, for example because no camera app exists. The gallery
            // is opened instead, and the same fileCallback stays pending.
            push("notice(" +
                JSONObject.quote(AppLanguage.t(this,
                    "Sin cámara. Elige una foto de la galería.")) + ")");
            openGallery();
        }
    }

    /**
     * Any result other than RESULT_OK gives null, which the page treats as cancelled. A camera
     * result ignores data and returns the fixed capture URI.
     */
    private void finishFile(int result, Intent data, boolean camera) {
        Uri[] out = null;
        if (result == RESULT_OK) {
            if (camera) out = new Uri[]{Uri.parse(
                "content://com.example.archerytrace.share/camera.jpg")};
            else if (data != null && data.getData() != null)
                out = new Uri[]{data.getData()};
        }
        // The callback is answered and cleared together, so a later result for the same request
        // has nothing left to answer.
        if (fileCallback != null) fileCallback.onReceiveValue(out);
        fileCallback = null;
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        // Code 1 is the BLE request. If it is denied, nothing happens here, and resumeApp asks
        // again on the next resume.
        if (code == 1) {
            if (!started && hasBlePermissions()) {
                started = true;
                startForegroundService(new Intent(this, SensorService.class));
            }
        } else if (code == 41) {
            // If the camera permission is granted, capture is retried. If it is denied, the
            // chooser is cancelled and the user is pointed to the gallery.
            if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED)
                openCamera();
            else {
                cancelFile();
                push("notice(" +
                    JSONObject.quote(AppLanguage.t(this,
                        "Sin permiso de cámara. Elige una foto de la galería.")) + ")");
            }
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // 42 is a gallery result and 43 is a camera result. Both answer the page's file input.
        if (request == 42 || request == 43) {
            finishFile(result, data, request == 43);
            return;
        }
        if (request == 20) {
            // Request 20 is an export copy. It runs on the backup executor so writing to the
            // provider never blocks the UI thread.
            backupFiles.execute(() -> finishExport(result, data));
            return;
        }
        // Only a successful restore pick with a URI is read. A cancelled pick is ignored without
        // any notice.
        if (request != 21 || result != RESULT_OK
                || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        backupFiles.execute(() -> readRestore(uri));
    }

    private void readRestore(Uri uri) {
        try (java.io.InputStream in =
                getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException(
                AppLanguage.t(this, "sin origen"));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Bounded so a huge document cannot exhaust memory.
            final int max = 20 * 1024 * 1024;
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1;) {
                if (out.size() + read > max)
                    throw new IllegalArgumentException(
                        AppLanguage.t(this, "Copia demasiado grande"));
                out.write(buffer, 0, read);
            }
            // The whole document is decoded as UTF-8 and passed to restoreBackup as one quoted
            // string.
            push("restoreBackup(" + JSONObject.quote(
                out.toString("UTF-8")) + ")");
        } catch (Exception e) {
            push("notice(" + JSONObject.quote(
                AppLanguage.t(this, "No se pudo guardar o abrir la copia")) + ")");
        }
    }

    /** Turns a Java map into JSON text. */
    static String toJson(Map<?, ?> f) {
        // Builds the text through JSONObject's map constructor, so each value is converted the way
        // org.json converts it.
        return new org.json.JSONObject(f).toString();
    }

    public class Bridge {
        // The device's full language list, as BCP 47 tags.
        @JavascriptInterface
        public String deviceLanguages() {
            // Returns the device's language list as JSON array text, in the order
            // LocaleList.getDefault lists it.
            org.json.JSONArray out = new org.json.JSONArray();
            android.os.LocaleList list = android.os.LocaleList.getDefault();
            for (int i = 0; i < list.size(); i++)
                out.put(list.get(i).toLanguageTag());
            return out.toString();
        }

        @JavascriptInterface
        public String setLanguage(String language) {
            try {
                AppLanguage.save(MainActivity.this, language);
                runOnUiThread(() -> {
                    if (SensorService.instance != null)
                        SensorService.instance.refreshNotification();
                });
                return "";
            } catch (Exception e) {
                return AppLanguage.t(MainActivity.this,
                    "No se pudo guardar el idioma. Inténtalo de nuevo.");
            }
        }

        @JavascriptInterface
        public void appReady() {
            // markReady is called on the bridge thread before the UI-thread work that follows.
            sessions.markReady();
            runOnUiThread(() -> {
                // Sets the last startup gate, then tries to start the app, asks the service to
                // flush its events, and tells the page to recheck its sessions.
                appInitialized = true;
                resumeApp();
                if (SensorService.instance != null)
                    SensorService.instance.flushEvents();
                push("window.nativeSessionsChanged&&nativeSessionsChanged()");
            });
        }

        @JavascriptInterface
        public void saveSensorGear(String gear) {
            // Failures are only logged, and the page receives no error.
            try { sessions.saveGear(gear); }
            catch (Exception e) {
                Log.w("ArcheryTraceArchive", "Invalid sensor gear", e);
            }
        }

        @JavascriptInterface
        public void checkUpdates() { updates.check(); }

        @JavascriptInterface
        public String updateStatus() { return updates.status(); }

        @JavascriptInterface
        public String installUpdate() { return updates.install(); }

        @JavascriptInterface
        public void resumeInstall() { updates.continueInstall(); }

        @JavascriptInterface
        public void cancelUpdate() { updates.cancelPermission(); }

        @JavascriptInterface
        public String debugStatus() { return DebugStream.get(MainActivity.this).status(); }

        @JavascriptInterface
        public String debugSnapshot(String historyJson) {
            return DebugStream.get(MainActivity.this).snapshot(historyJson);
        }

        @JavascriptInterface
        public String debugArchiveSnapshot(String historyJson, long revision) {
            // Passes the session archive and the revision the page read on to DebugStream.
            return DebugStream.get(MainActivity.this)
                .snapshotArchive(historyJson, sessions, revision);
        }

        @JavascriptInterface
        public String setDebug(boolean enabled) {
            try {
                DebugStream.get(MainActivity.this).setEnabled(enabled);
                return "";
            } catch (Exception e) {
                return AppLanguage.t(MainActivity.this, "No se pudo cambiar el debug");
            }
        }

        @JavascriptInterface
        public String chatCoach(String requestId, String payloadJson) {
            return coach.ask(requestId, payloadJson);
        }

        @JavascriptInterface
        public String abVote(String vote) {
            return AbVotes.get(MainActivity.this).report(vote);
        }

        @JavascriptInterface
        public String diagnostics() {
            return SensorService.diagnostics();
        }

        @JavascriptInterface
        public long sessionRevision() {
            return sessions.revision();
        }

        @JavascriptInterface
        public String readSessions() {
            return sessions.read(true);
        }

        @JavascriptInterface
        public String readSessionIndex() {
            return sessions.read(false);
        }

        @JavascriptInterface
        public String readSession(double id) {
            return sessions.readSession(id);
        }

        @JavascriptInterface
        public String saveSession(String sessionJson, long revision) {
            try {
                return sessions.writeSession(sessionJson, revision)
                    ? "" : sessionConflict();
            } catch (Exception e) {
                return sessionWriteError(e);
            }
        }

        @JavascriptInterface
        public String deleteSession(double id, long revision) {
            try {
                return sessions.deleteSession(id, revision)
                    ? "" : sessionConflict();
            } catch (Exception e) {
                return sessionWriteError(e);
            }
        }

        /** Queues a shot result for the session archive; the outcome is
         *  reported back to the page through nativeShotResult. */
        @JavascriptInterface
        public String saveShotResult(String requestId, double id,
                                     double shotTime, String shotJson) {
            // The shot JSON is parsed right away so malformed input is reported in the return
            // value. The text "null" passes a null shot to writeScore.
            JSONObject shot;
            try {
                shot = "null".equals(shotJson)
                    ? null : new JSONObject(shotJson);
            } catch (Exception e) {
                return sessionWriteError(e);
            }
            // The write runs later through the archive's edit queue. The final result is delivered
            // to nativeShotResult together with the caller's requestId.
            sessions.enqueueEdit(() -> {
                String result;
                try {
                    result = sessions.writeScore(id, shotTime, shot)
                        ? "" : AppLanguage.t(MainActivity.this,
                            "La sesión se ha actualizado. Inténtalo de nuevo.");
                } catch (Exception e) {
                    result = sessionWriteError(e);
                }
                push("window.nativeShotResult&&nativeShotResult(" +
                    JSONObject.quote(requestId) + "," +
                    JSONObject.quote(result) + ")");
            });
            // An empty return here only means the edit was queued, not that it was saved.
            return "";
        }

        /**
         * Asks the page to reload its sessions, shows a notice, and also returns the same message
         * to the caller.
         */
        private String sessionConflict() {
            push("window.nativeSessionsChanged&&nativeSessionsChanged()");
            String message = AppLanguage.t(MainActivity.this,
                "La sesión se ha actualizado. Inténtalo de nuevo.");
            push("notice(" + JSONObject.quote(message) + ")");
            return message;
        }

        /**
         * Logs the full exception and returns one fixed message to the page.
         */
        private String sessionWriteError(Exception e) {
            Log.e("ArcheryTraceArchive", "Could not write session archive", e);
            return AppLanguage.t(MainActivity.this,
                "No se pudo guardar. Libera espacio y vuelve a abrir.");
        }

        @JavascriptInterface
        public String saveSessions(String sessionsJson, long revision) {
            try {
                return sessions.writeFromUi(sessionsJson, revision)
                    ? "" : sessionConflict();
            } catch (Exception e) {
                return sessionWriteError(e);
            }
        }

        @JavascriptInterface
        public String command(String command) {
            // If the service is not running and permissions are missing, a fixed text is returned
            // without calling the service.
            if (SensorService.instance == null && !hasBlePermissions())
                return "Concede los permisos del sensor en los ajustes de la app.";
            try {
                SensorService.command(command);
                return "";
            } catch (Exception e) {
                // The exception's own message is returned to the page as the error text.
                return e.getMessage();
            }
        }

        // Puts the native session archive into the backup, then exports it.
        @JavascriptInterface
        public void exportArchive(String backupJson) {
            // Runs through the archive's edit queue, like shot results. The backup JSON must
            // contain a "storage" object, or getJSONObject throws and the catch shows a notice.
            sessions.enqueueEdit(() -> {
                try {
                    JSONObject backup = new JSONObject(backupJson);
                    JSONObject storage = backup.getJSONObject("storage");
                    JSONArray full = sessions.backupSessions();
                    // With no full archive available, the key is removed so the backup does not
                    // carry stale page data.
                    if (full == null) storage.remove("atSessions");
                    else storage.put("atSessions", full);
                    export(backup.toString());
                } catch (Exception e) {
                    noticeExport(AppLanguage.t(
                        MainActivity.this, "No se pudo preparar la copia"));
                }
            });
        }

        @JavascriptInterface
        public void export(String backupJson) {
            // The write is queued on the backup executor, behind any earlier backup job.
            backupFiles.execute(() -> writeExport(backupJson));
        }

        private void writeExport(String backupJson) {
            // Null or empty input is reported as a preparation failure before any file is touched.
            if (backupJson == null || backupJson.isEmpty()) {
                noticeExport(AppLanguage.t(
                    MainActivity.this, "No se pudo preparar la copia"));
                return;
            }
            synchronized (exportLock) {
                try {
                    byte[] data = backupJson.getBytes(StandardCharsets.UTF_8);
                    // Cache copy that the share intent below hands out.
                    java.io.File pending = new java.io.File(
                        getCacheDir(), "backup.json");
                    try (java.io.FileOutputStream s =
                            new java.io.FileOutputStream(pending)) {
                        s.write(data);
                        s.getFD().sync();
                    }
                    // Checks the written cache file against the byte count before anything is
                    // saved to Downloads.
                    if (pending.length() != data.length)
                        throw new IOException(
                            AppLanguage.t(MainActivity.this, "copia incompleta"));
                    // The timestamp uses the ROOT locale so its digits and separators do not
                    // change with the device language.
                    String name = "ArcheryTrace-" +
                        new java.text.SimpleDateFormat("yyyyMMdd-HHmm",
                            java.util.Locale.ROOT).format(new java.util.Date())
                        + ".json";
                    String saved = saveToDownloads(name, data);
                    String where = AppLanguage.t(MainActivity.this, "Copia guardada en ") + saved + " (" +
                        Math.max(1, data.length / 1024) + " KB)";
                    runOnUiThread(() -> {
                        push("notice(" + JSONObject.quote(where) + ")");
                        // Also offer to share the cached copy through the
                        // app's provider; the Downloads copy stays.
                        try {
                            // The share sheet offers the cache copy through the app's provider.
                            // Share errors are ignored because the Downloads copy already exists.
                            Uri shared = Uri.parse(
                                "content://com.example.archerytrace.share/backup.json");
                            Intent send = new Intent(Intent.ACTION_SEND)
                                .setType("application/json");
                            send.putExtra(Intent.EXTRA_STREAM, shared);
                            send.putExtra(Intent.EXTRA_TITLE, name);
                            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            send.setClipData(ClipData.newRawUri(name, shared));
                            startActivity(Intent.createChooser(send,
                                AppLanguage.t(MainActivity.this, "Compartir copia")));
                        } catch (Exception ignored) {}
                    });
                } catch (Exception e) {
                    // The exception's message is added to the notice so the user sees the reason.
                    Log.w("ArcheryTraceJS", "export: " + e);
                    noticeExport(AppLanguage.t(MainActivity.this,
                        "No se pudo guardar la copia: ") + e.getMessage());
                }
            }
        }

        @JavascriptInterface
        public void restore() {
            // The document picker is started on the UI thread. Its result comes back as request 21
            // to readRestore.
            runOnUiThread(() -> startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .setType("application/json")
                    .addCategory(Intent.CATEGORY_OPENABLE), 21));
        }

        /** Shares a PNG or JPEG image, given as base64 or a data URL,
         *  through the app's provider. */
        @JavascriptInterface
        public void sharePng(String pngDataUrl) {
            try {
                // Null becomes an empty string. A data-URL prefix up to the first comma is
                // removed, leaving only the base64 data.
                String b64 = pngDataUrl == null ? "" : pngDataUrl;
                int comma = b64.indexOf(',');
                if (b64.startsWith("data:") && comma >= 0)
                    b64 = b64.substring(comma + 1);
                byte[] image = android.util.Base64.decode(
                    b64, android.util.Base64.DEFAULT);
                // Detect JPEG independently of the requested MIME so the
                // filename, intent type, and actual bytes can never disagree.
                final boolean jpg = image.length > 2 &&
                    (image[0] & 0xff) == 0xff && (image[1] & 0xff) == 0xd8;
                final String mime = jpg ? "image/jpeg" : "image/png";
                final String name = jpg ? "archerytrace.jpg"
                    : "archerytrace.png";
                // The image is written to the cache, which the provider URI below points to.
                java.io.File out = new java.io.File(
                    getCacheDir(), "share.png");
                try (java.io.FileOutputStream s =
                        new java.io.FileOutputStream(out)) {
                    s.write(image);
                }
                // The share intent is started on the UI thread. A failure there and a decoding or
                // write failure both end in the same notice.
                runOnUiThread(() -> {
                    try {
                        Uri uri = Uri.parse(
                            "content://com.example.archerytrace.share/share.png");
                        Intent send = new Intent(Intent.ACTION_SEND);
                        send.setType(mime);
                        send.putExtra(Intent.EXTRA_STREAM, uri);
                        send.putExtra(Intent.EXTRA_TITLE, name);
                        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        send.setClipData(ClipData.newRawUri("ArcheryTrace", uri));
                        startActivity(Intent.createChooser(send,
                            AppLanguage.t(MainActivity.this, "Compartir")));
                    } catch (Exception e) {
                        push("notice(" + JSONObject.quote(
                            AppLanguage.t(MainActivity.this, "No se pudo compartir")) + ")");
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> push("notice(" +
                    JSONObject.quote(
                        AppLanguage.t(MainActivity.this, "No se pudo compartir")) + ")"));
            }
        }
    }
}
