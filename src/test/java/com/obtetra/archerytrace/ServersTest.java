/*
 * Robolectric tests that drive the app's JavaScript bridge against a local HTTPS server holding
 * the coach, the vote and debug collectors and the update server. Each test gets a new
 * ServersStandIn that offers the APK at target/update.apk as versionCode 2, version 1.1.0, and a
 * new AppFixture started with "es". The app's answers are checked three ways: by the bridge's
 * return values, by the scripts RecordingWebView records as pushed to the page, and by the packets
 * the server stores. AppFixture.await polls while the app works on other threads.
 */
package com.obtetra.archerytrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.File;
import java.security.KeyStore;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.ServersStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ServersTest {
    ServersStandIn servers;
    AppFixture app;

    @Before
    public void start() throws Exception {
        // The recorded scripts are static and outlive a test, so clearing them first keeps last()
        // from matching a script pushed in an earlier test.
        RecordingWebView.scripts.clear();
        servers = new ServersStandIn(Path.of("target/stubs-server.p12"),
                Path.of("src/main/assets/coach-access.txt"));
        // The offer is made before the app starts, so the app's first update check already sees
        // version 1.1.0; the update tests wait on that result without asking for it.
        servers.offer(Files.readAllBytes(Path.of("target/update.apk")), 2, "1.1.0");
        app = new AppFixture();
        app.start("es");
    }

    @After
    public void stop() { servers.close(); }

    @Test
    public void theCoachAnswersOneQuestionAtATime() throws Exception {
        assertEquals("", app.bridge.chatCoach("q1", "{\"question\":\"¿Cómo mejoro la suelta?\"}"));
        // An empty return means the question was taken; a second question asked while the first
        // has no answer yet gets this busy message instead.
        assertEquals("El entrenador ya está respondiendo.", app.bridge.chatCoach("q2", "{\"question\":\"otra\"}"));
        assertTrue(AppFixture.await(() -> RecordingWebView.last("CoachUI.receive(\"q1\"") != null));
        // The server splits the trimmed question on whitespace, so "¿Cómo mejoro la suelta?"
        // counts as 4 words; the final "" is the third argument the app passes to CoachUI.receive.
        assertEquals("CoachUI.receive(\"q1\",\"Entrenador de prueba (sin asistente): recibida tu pregunta de 4 "
                + "palabras: «¿Cómo mejoro la suelta?».\",\"\")", RecordingWebView.last("CoachUI.receive"));
    }

    @Test
    public void aVoteReachesTheCollectorAndLeavesTheOutbox() throws Exception {
        assertEquals("", app.bridge.abVote("{\"test\":\"pantalla\",\"choice\":\"A\"}"));
        // The vote travels on another thread, so the test waits until the collector holds exactly
        // one packet.
        assertTrue(AppFixture.await(() -> servers.votes.size() == 1));
        assertEquals("A", servers.votes.get(0).getJSONObject("data").getString("choice"));
        File outbox = new File(app.activity.getFilesDir(), "votes-outbox");
        // An empty outbox folder shows the app removed the queued vote once the collector answered
        // with its receipt.
        assertTrue(AppFixture.await(() -> outbox.list().length == 0));
    }

    static boolean pushed(String prefix, String text) {
        // Only the newest script with this prefix is checked; earlier pushes are ignored.
        String script = RecordingWebView.last(prefix);
        return script != null && script.contains(text);
    }

    boolean received(String kind, String text) {
        // Iterating a synchronizedList needs its lock held, since the server thread may add
        // packets while the stream runs.
        synchronized (servers.debug) {
            return servers.debug.stream().anyMatch(packet -> kind.equals(packet.optString("kind"))
                    && packet.toString().contains(text));
        }
    }

    @Test
    public void debugPacketsReachTheCollector() throws Exception {
        RawLogger log = new RawLogger();
        // Writes a one-event session log so the debug upload has a file to send; the wait below
        // looks for it as 20260101-120000_s1.csv.
        log.open(app.activity.getExternalFilesDir("sessionlogs"), "20260101-120000_s1");
        log.event(1, "session_start");
        log.close();
        assertEquals("", app.bridge.setDebug(true));
        assertEquals("", app.bridge.debugSnapshot("{\"view\":\"sesiones\"}"));
        assertEquals("", app.bridge.debugArchiveSnapshot(
                "{\"page\":1,\"backup\":{\"storage\":{\"k\":\"v\"}}}", app.bridge.sessionRevision()));
        // debugStatus() is the failure message, so a timeout shows the app's own view of the debug
        // stream.
        assertTrue(app.bridge.debugStatus(), AppFixture.await(() -> received("stream", "debug_start")
                && received("snapshot", "sesiones") && received("snapshot", "atSessions")
                && received("file", "20260101-120000_s1.csv")));
    }

    @Test
    public void anUpdateCheckReportsTheNewerVersion() throws Exception {
        assertTrue(AppFixture.await(() -> pushed("window.AppSupport&&AppSupport.updated(", "\"version\":\"1.1.0\"")));
        assertTrue(new JSONObject(app.bridge.updateStatus()).getBoolean("available"));
    }

    /**
     * Robolectric's JVM can't run the APK signature verifier, so the archive's signer (the build's
     * stand-in certificate) is handed to its package manager beside the real parse of name and
     * version; the installed app is given the same signer.
     */
    @Test
    public void installVerifiesTheDownloadAndOpensTheInstaller() throws Exception {
        PackageManager pm = app.activity.getPackageManager();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(Files.newInputStream(Path.of("target/stubs-server.p12")), "changeit".toCharArray());
        Signature[] signer = {new Signature(keys.getCertificate("server").getEncoded())};
        PackageInfo incoming = pm.getPackageArchiveInfo(new File("target/update.apk").getAbsolutePath(), 0);
        incoming.signatures = signer;
        // The signer is registered under both cache names because the download is checked under
        // either the .tmp name or the final name.
        for (String name : new String[]{"update.apk.tmp", "update.apk"})
            shadowOf(pm).setPackageArchiveInfo(new File(app.activity.getCacheDir(), name).getAbsolutePath(), incoming);
        PackageInfo installed = pm.getPackageInfo(app.activity.getPackageName(), 0);
        installed.signatures = signer;
        shadowOf(pm).installPackage(installed);
        shadowOf(pm).setCanRequestPackageInstalls(true);
        assertTrue(AppFixture.await(() -> app.bridge.updateStatus().contains("\"available\":true")));
        assertEquals("", app.bridge.installUpdate());
        // The download is hashed and checked off the UI thread: the installer opens while the
        // main looper stands still.
        for (int i = 0; i < 1000 && !app.bridge.updateStatus().contains("\"phase\":\"installing\""); i++) Thread.sleep(10);
        assertTrue(app.bridge.updateStatus(), app.bridge.updateStatus().contains("\"phase\":\"installing\""));
        assertTrue(AppFixture.await(() -> pushed("window.AppSupport&&AppSupport.updated(", "\"phase\":\"installing\"")));
        Intent install = shadowOf(app.activity).getNextStartedActivity();
        // The installer gets a content URI for the cached update.apk.
        assertEquals("content://com.example.archerytrace.share/update.apk", install.getDataString());
    }

    @Test
    public void aCorruptedDownloadEndsInError() throws Exception {
        assertTrue(AppFixture.await(() -> app.bridge.updateStatus().contains("\"available\":true")));
        byte[] corrupted = servers.apk.clone();
        // Waiting first lets the app take the size and hash of the good APK; flipping one bit of
        // its middle byte keeps the length but makes the download's SHA-256 differ from that hash.
        corrupted[corrupted.length / 2] ^= 1;
        servers.offer(corrupted, 2, "1.1.0");
        assertEquals("", app.bridge.installUpdate());
        assertTrue(AppFixture.await(() -> pushed("window.AppSupport&&AppSupport.updated(", "\"phase\":\"error\"")));
        assertTrue(RecordingWebView.last("window.AppSupport").contains("La descarga no coincide con la versión publicada"));
    }
}
