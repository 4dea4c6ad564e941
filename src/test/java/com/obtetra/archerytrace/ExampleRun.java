package com.obtetra.archerytrace;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.ServersStandIn;
import stubs.WitSensorStandIn;

/**
 * Example runner, not a test (the README's start command): starts the stand-ins and the app, then
 * does the page's part in its order, since Robolectric's WebView runs no JavaScript. It prints
 * each bridge call's return and every script native code pushes to the page. Arguments:
 * -Dlanguage=es and -Dshot=holdMs,peakG.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ExampleRun {
    static final String ADDRESS = "C4:22:11:00:AB:01";
    /**
     * Index of the first script in RecordingWebView.scripts not yet printed. run clears the list
     * at its start, so this index starts in step with it.
     */
    int printed;

    /** Prints the call and its return, then the scripts pushed since the last print. */
    void show(String call, Object returned) {
        // idle comes first so the work posted by the call has run, and its scripts are recorded
        // before they are printed.
        AppFixture.idle();
        System.out.println(call + (returned == null ? "" : " -> " + returned));
        // RecordingWebView adds scripts under the same lock, so the list cannot grow while it is
        // being walked.
        synchronized (RecordingWebView.scripts) {
            for (; printed < RecordingWebView.scripts.size(); printed++)
                System.out.println("  page <- " + RecordingWebView.scripts.get(printed));
        }
    }

    void await(String what, BooleanSupplier condition) throws InterruptedException {
        // A timeout only prints a note, and the run goes on to the next step.
        if (!AppFixture.await(condition)) System.out.println("  (no " + what + " within ten seconds)");
    }

    @Test
    public void run() throws Exception {
        String language = System.getProperty("language", "es");
        // shot is hold time in milliseconds and peak in g; the default 2000,3.0 means a 2000 ms
        // hold and a 3.0 g peak. The value must contain a comma, because shot[1] is read later.
        String[] shot = System.getProperty("shot", "2000,3.0").split(",");
        RecordingWebView.scripts.clear();
        // try-with-resources closes the servers once the run ends, including when a step throws.
        try (ServersStandIn servers = new ServersStandIn(Path.of("target/stubs-server.p12"),
                Path.of("src/main/assets/coach-access.txt"))) {
            servers.offer(Files.readAllBytes(Path.of("target/update.apk")), 2, "1.1.0");
            BluetoothAdapter adapter = RuntimeEnvironment.getApplication()
                    .getSystemService(BluetoothManager.class).getAdapter();
            shadowOf(adapter).setEnabled(true);
            // The sensor is built with 87 and 390. SensorServiceTest reads these back as battery
            // 87 and, with no battery level, as a 3.9 V voltage.
            WitSensorStandIn sensor = new WitSensorStandIn(adapter, ADDRESS, "WT901BLE68", 87, 390);
            AppFixture app = new AppFixture();
            MainActivity.Bridge page = app.bridge;
            System.out.println("MainActivity loaded " + shadowOf(app.webView).getLastLoadedUrl());

            show("Native.setLanguage(\"" + language + "\")", page.setLanguage(language));
            page.appReady();
            show("Native.appReady()", null);
            // The service is built only after appReady and the idle inside show, the same order
            // AppFixture.start uses.
            app.startService();
            show("Native.readSessionIndex()", page.readSessionIndex());
            show("Native.updateStatus()", page.updateStatus());

            show("Native.command(scan)", page.command("{\"action\":\"scan\"}"));
            sensor.advertise(-60);
            show("(sensor advertises)", null);
            show("Native.command(pair)", page.command("{\"action\":\"pair\",\"value\":\"" + ADDRESS + "\",\"role\":\"arco\"}"));
            sensor.accept();
            // Six seconds of main-looper time let the delayed work posted during pairing run
            // before the connection is shown.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
            show("(sensor connected)", null);

            sensor.play(WitSensorStandIn.shot(Long.parseLong(shot[0]), Double.parseDouble(shot[1])), 10000);
            // peak_mg shows up in the session index only once a shot has been stored, so this wait
            // covers detection.
            await("shot", () -> page.readSessionIndex().contains("\"peak_mg\""));
            String index = page.readSessionIndex();
            show("(shot played: hold " + shot[0] + " ms, peak " + shot[1] + " g) Native.readSessionIndex()", index);

            // If no shot was detected the list is empty, and the session and score steps are
            // skipped.
            JSONArray sessions = new JSONObject(index).getJSONArray("value");
            if (sessions.length() > 0) {
                // Id and time go to the bridge as doubles. The long casts only shape the printed
                // text.
                double id = sessions.getJSONObject(0).getDouble("id");
                JSONObject session = new JSONObject(page.readSession(id));
                show("Native.readSession(" + (long) id + ")", session);
                JSONArray shots = session.getJSONObject("value").getJSONArray("shots");
                if (shots.length() > 0) {
                    double time = shots.getJSONObject(0).getDouble("t_ms");
                    show("Native.saveShotResult(\"s1\", " + (long) id + ", " + (long) time + ", {score: 9})",
                            page.saveShotResult("s1", id, time, "{\"score\":9}"));
                    await("shot result", () -> RecordingWebView.last("window.nativeShotResult") != null);
                    show("(score saved) Native.readSession(" + (long) id + ")", page.readSession(id));
                }
            }

            page.exportArchive("{\"app\":\"ArcheryTrace\",\"storage\":{}}");
            // peek leaves the chooser intent in place for getNextStartedActivity below. Waiting
            // for it means export has reached the share step.
            await("export", () -> shadowOf(app.activity).peekNextStartedActivity() != null);
            Intent chooser = shadowOf(app.activity).getNextStartedActivity();
            show("Native.exportArchive(...)", null);
            // chooser is null when the wait timed out. Otherwise the shared URI sits on the send
            // intent nested in EXTRA_INTENT.
            System.out.println("  Downloads <- " + app.downloads.names + ", share sheet: "
                    + (chooser == null ? null : ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT))
                    .getParcelableExtra(Intent.EXTRA_STREAM)));

            show("Native.chatCoach(\"q1\", ...)", page.chatCoach("q1", new JSONObject().put("question",
                    "¿Cómo mejoro la suelta?").put("language", language).toString()));
            await("coach reply", () -> RecordingWebView.last("CoachUI.receive") != null);
            show("(coach replied)", null);

            show("Native.abVote({test: pantalla, choice: A})", page.abVote("{\"test\":\"pantalla\",\"choice\":\"A\"}"));
            // The vote reaches the collector asynchronously, so the run waits until exactly one
            // vote has arrived there.
            await("vote", () -> servers.votes.size() == 1);
            System.out.println("  votes collector <- " + servers.votes);

            page.checkUpdates();
            // checkUpdates returns before the check completes, so updateStatus is polled until it
            // reports available as true.
            await("update", () -> page.updateStatus().contains("\"available\":true"));
            show("Native.checkUpdates(); Native.updateStatus()", page.updateStatus());

            show("Native.setDebug(true)", page.setDebug(true));
            show("Native.debugSnapshot({view: sesiones})", page.debugSnapshot("{\"view\":\"sesiones\"}"));
            await("snapshot", () -> servers.debug.stream().anyMatch(p -> "snapshot".equals(p.optString("kind"))));
            show("Native.debugStatus()", page.debugStatus());
            synchronized (servers.debug) {
                for (JSONObject packet : servers.debug)
                    System.out.println("  debug collector <- " + packet.optString("kind") + " "
                            + packet.toString().substring(0, Math.min(160, packet.toString().length())));
            }
            show("Native.diagnostics()", page.diagnostics());
            page.setDebug(false);
        }
    }
}
