/*
 * Drives SensorService against WitSensorStandIn. Before each test the app starts in Spanish with
 * Bluetooth on and a sensor ready to advertise. Most tests pair that sensor with role arco and
 * play motion through it. Results are read from the session index, the scripts RecordingWebView
 * caught, SensorService.diagnostics and the commands the sensor received. The last two tests call
 * SensorSessionEvent and CandidateRecorder directly, without the service.
 */
package com.obtetra.archerytrace;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.WitSensorStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class SensorServiceTest {
    static final String ADDRESS = "C4:22:11:00:AB:01";
    AppFixture app;
    SensorService service;
    WitSensorStandIn sensor;

    @Before
    public void start() {
        // scripts is a static list shared by all tests, so it is cleared before each one.
        RecordingWebView.scripts.clear();
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication()
                .getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        app = new AppFixture();
        service = app.start("es");
        // The sensor is built with 87 and 390, which the tests read back as battery 87 and as a
        // 3.9 V voltage.
        sensor = new WitSensorStandIn(adapter, ADDRESS, "WT901BLE68", 87, 390);
        // One second of looper time lets the service's start-up work run before any command is
        // sent.
        advance(1000);
    }

    /**
     * idleFor moves the main looper's clock forward and runs delayed posts without waiting in real
     * time.
     */
    static void advance(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    String command(String json) {
        // command returns an error string. Idling afterwards runs what it posted, so the next
        // assertion sees the result.
        String error = app.bridge.command(json);
        AppFixture.idle();
        return error;
    }

    void pairAsBow() {
        command("{\"action\":\"scan\"}");
        sensor.advertise(-60);
        command("{\"action\":\"pair\",\"value\":\"" + ADDRESS + "\",\"role\":\"arco\"}");
        assertTrue(sensor.accept());
        // Six seconds of looper time let the delayed work after connection run before connected or
        // battery is read.
        advance(6000);
    }

    @Test
    public void scanFindsAndPairConnectsTheSensor() {
        command("{\"action\":\"scan\"}");
        sensor.advertise(-60);
        // The scan result is pushed as a sensorScan call guarded by window.sensorScan, and it must
        // list the advertised address.
        String scan = RecordingWebView.last("window.sensorScan&&sensorScan(");
        assertNotNull(scan);
        assertTrue(scan, scan.contains(ADDRESS));
        command("{\"action\":\"pair\",\"value\":\"" + ADDRESS + "\",\"role\":\"arco\"}");
        assertTrue(sensor.accept());
        advance(6000);
        String state = RecordingWebView.last("window.sensorState&&sensorState(");
        assertTrue(state, state.contains("\"connected\":true"));
        assertTrue(state, state.contains("\"battery\":87"));
    }

    @Test
    public void aPlayedShotIsStoredInTheOpenSession() throws Exception {
        pairAsBow();
        // Clearing here drops the scripts from pairing, so a later nativeSessionsChanged can only
        // come from the shot.
        RecordingWebView.scripts.clear();
        sensor.play(WitSensorStandIn.shot(2000, 3.0), 10000);
        assertTrue(AppFixture.await(() -> app.bridge.readSessionIndex().contains("\"peak_mg\"")));
        assertTrue(AppFixture.await(() -> RecordingWebView.scripts
                .contains("window.nativeSessionsChanged&&nativeSessionsChanged()")));
    }

    @Test
    public void savedGearFillsTheNextSession() throws Exception {
        // Gear saved before pairing fills the session opened on connect. target 6 is not in the
        // saved gear, so the service sets it.
        app.bridge.saveSensorGear("{\"last\":{\"bow\":\"Hoyt\",\"arrows\":\"X10\",\"mode\":\"Outdoor\"}}");
        pairAsBow();
        assertTrue(AppFixture.await(() -> app.bridge.readSessionIndex().contains("\"bow\":\"Hoyt\"")));
        JSONObject session = new JSONObject(app.bridge.readSessionIndex()).getJSONArray("value").getJSONObject(0);
        assertEquals("X10", session.getString("arrows"));
        assertEquals(6, session.getInt("target"));
    }

    @Test
    public void theSessionLogIsAReadableCsv() throws Exception {
        pairAsBow();
        sensor.play(WitSensorStandIn.shot(2000, 3.0), 3000);
        // The log path comes from diagnostics while the session is still open.
        File log = new File(new JSONObject(SensorService.diagnostics()).getString("sessionLog"));
        command("{\"action\":\"end\"}");
        // Ending is asynchronous, so the test waits for finished before it reads the file.
        assertTrue(AppFixture.await(() -> app.bridge.readSessionIndex().contains("\"finished\":true")));
        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals(RawLogger.HEADER, lines.get(0));
        assertTrue(log.getName().endsWith(".csv"));
        for (String line : lines.subList(1, lines.size()))
            assertEquals(line, 11, line.split(",", -1).length);
        // Some row must be digits, 1.0000, 0.0000, anything, then an empty last field. The end row
        // is a first field, nine empty ones and session_end, which is ten commas in all.
        assertTrue(lines.stream().anyMatch(line -> line.matches("\\d+,1\\.0000,0\\.0000,.*,")));
        assertTrue(lines.stream().anyMatch(line -> line.endsWith(",,,,,,,,,,session_end")));
    }

    @Test
    public void rateCommandUnlocksThenWritesTheRate() {
        pairAsBow();
        command("{\"action\":\"rate\",\"value\":50}");
        advance(200);
        int n = sensor.commands.size();
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xAA, 0x69, (byte) 0x88, (byte) 0xB5},
                sensor.commands.get(n - 2));
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xAA, 0x03, 0x08, 0x00}, sensor.commands.get(n - 1));
        assertEquals(50, sensor.rateHz);
    }

    @Test
    public void withoutABatteryServiceTheVoltageIsRead() throws Exception {
        // Passing -1 in place of 87 gives the sensor no battery level. Its 390 then reads as 3.9
        // V, and the battery is the estimated WitParser.batteryPercent(390).
        sensor = new WitSensorStandIn(sensor.adapter(), ADDRESS, "WT901BLE68", -1, 390);
        pairAsBow();
        JSONObject state = new JSONObject(SensorService.diagnostics()).getJSONArray("sensors").getJSONObject(0);
        assertEquals(3.9, state.getDouble("voltage"), 0.001);
        assertEquals(WitParser.batteryPercent(390), state.getInt("battery"));
        assertTrue(state.getBoolean("batteryEstimated"));
    }

    @Test
    public void calibrationSetsTheReleaseThresholdThatDetectionUses() throws Exception {
        pairAsBow();
        // Calibrating with 400 reports a 240 mG release threshold through nativeCalibration. After
        // that, a 1.0 g shot is detected, although without calibration it is not.
        command("{\"action\":\"calibrateShot\",\"value\":400,\"requestId\":\"c1\"}");
        assertTrue(AppFixture.await(() -> RecordingWebView.last("window.nativeCalibration") != null));
        assertTrue(RecordingWebView.last("window.nativeCalibration")
                .contains("\"result\":\"Umbral de suelta: 240 mG\""));
        sensor.play(WitSensorStandIn.shot(2000, 1.0), 10000);
        assertTrue(AppFixture.await(() -> app.bridge.readSessionIndex().contains("\"peak_mg\"")));
    }

    @Test
    public void withoutCalibrationASoftReleaseIsNoShot() throws Exception {
        pairAsBow();
        sensor.play(WitSensorStandIn.shot(2000, 1.0), 10000);
        // The real sleep plus idle gives detection its time. The missing peak_mg is checked only
        // once, so the result depends on this delay.
        Thread.sleep(300);
        AppFixture.idle();
        assertFalse(app.bridge.readSessionIndex().contains("\"peak_mg\""));
    }

    JSONObject state() throws Exception {
        return new JSONObject(SensorService.diagnostics()).getJSONArray("sensors").getJSONObject(0);
    }

    @Test
    public void sensorCommandsChangeItsState() throws Exception {
        pairAsBow();
        command("{\"action\":\"rename\",\"address\":\"" + ADDRESS + "\",\"value\":\"Mi arco\"}");
        // rename, role and enabled take the address and a value, and the change shows in
        // diagnostics at once.
        assertEquals("Mi arco", state().getString("name"));
        command("{\"action\":\"role\",\"address\":\"" + ADDRESS + "\",\"value\":\"codo\"}");
        assertEquals("codo", state().getString("role"));
        command("{\"action\":\"enabled\",\"address\":\"" + ADDRESS + "\",\"value\":false}");
        assertFalse(state().getBoolean("enabled"));
        // With the only sensor disabled, diagnostics reports no session.
        assertFalse(new JSONObject(SensorService.diagnostics()).getBoolean("session"));
        command("{\"action\":\"enabled\",\"address\":\"" + ADDRESS + "\",\"value\":true}");
        command("{\"action\":\"disconnect\"}");
        // disconnect pauses the service but keeps the sensor. connect must be accepted again, and
        // two seconds of looper time let it finish.
        assertTrue(new JSONObject(SensorService.diagnostics()).getBoolean("paused"));
        assertFalse(state().getBoolean("connected"));
        command("{\"action\":\"connect\"}");
        assertTrue(sensor.accept());
        advance(2000);
        assertTrue(state().getBoolean("connected"));
        command("{\"action\":\"forget\",\"address\":\"" + ADDRESS + "\"}");
        // forget removes the sensor from the diagnostics list.
        assertEquals(0, new JSONObject(SensorService.diagnostics()).getJSONArray("sensors").length());
    }

    @Test
    public void invalidSensorCommandsAreRefused() throws Exception {
        command("{\"action\":\"scan\"}");
        // Pairing an address that no scan reported is refused with the Spanish invalid-order
        // status.
        command("{\"action\":\"pair\",\"value\":\"00:11:22:33:44:55\",\"role\":\"arco\"}");
        assertEquals("liveStatus(\"Orden no válida\")", RecordingWebView.last("liveStatus"));
        pairAsBow();
        WitSensorStandIn second = new WitSensorStandIn(sensor.adapter(), "C4:22:11:00:AB:02", "WT901BLE69", 80, 390);
        command("{\"action\":\"scan\"}");
        second.advertise(-50);
        command("{\"action\":\"connect\"}");
        // With one sensor already paired as arco, pairing the second one as arco is refused, and
        // the list stays at one sensor.
        command("{\"action\":\"pair\",\"value\":\"C4:22:11:00:AB:02\",\"role\":\"arco\"}");
        assertEquals("liveStatus(\"Orden no válida\")", RecordingWebView.last("liveStatus"));
        assertEquals(1, new JSONObject(SensorService.diagnostics()).getJSONArray("sensors").length());
        command("{\"action\":\"rename\",\"address\":\"" + ADDRESS + "\",\"value\":\""
                + "x".repeat(33) + "\"}");
        assertEquals("liveStatus(\"Orden no válida\")", RecordingWebView.last("liveStatus"));
        assertEquals("WT901BLE68", state().getString("name"));
    }

    @Test
    public void aStartLeavesTheAdoptedSessionTheOnlyLiveOne() throws Exception {
        // Session 1 is prepared, and session 2 is live for sensor b. A start event from sensor a
        // with eid 1 must make apply return true.
        JSONArray sessions = new JSONArray().put(new JSONObject().put("id", 1).put("prepared", true))
                .put(new JSONObject().put("id", 2).put("sensorId", "b").put("live", true));
        assertTrue(SensorSessionEvent.apply(sessions,
                new JSONObject().put("sid", "a").put("kind", "start").put("eid", 1), new JSONObject()));
        // After the start event, session 1 is live and session 2 is not.
        assertTrue(sessions.getJSONObject(0).getBoolean("live"));
        assertFalse(sessions.getJSONObject(1).getBoolean("live"));
    }

    @Test
    public void aCandidateFileKeepsTenSecondsBeforeTheFirstMark() throws Exception {
        File dir = Files.createTempDirectory("candidates").toFile();
        CandidateRecorder recorder = new CandidateRecorder(dir);
        // Each mark comes before the last one's dump and pushes it, to 20,000 in the end.
        for (long t = 0; t <= 20_000; t += 100) {
            // Marks fall at 11,000, 13,000, 15,000 and 17,000 ms, and only the one at 17,000 is
            // named shot b. So the file is complete once it ends with that line.
            if (t >= 11_000 && t <= 17_000 && t % 2000 == 1000) recorder.mark(t, t < 17_000 ? "reject" : "shot b");
            WitParser.Sample sample = new WitParser.Sample();
            sample.tMs = t;
            recorder.sample(sample);
        }
        String csv = "";
        // The file is awaited by polling the directory up to 500 times, 10 ms apart, until the
        // contents read end with shot b.
        for (int i = 0; i < 500 && !csv.endsWith("shot b\n"); i++, Thread.sleep(10))
            for (File file : dir.listFiles()) csv = Files.readString(file.toPath());
        // The first mark is at 11,000 ms, and ten seconds before it is 1,000 ms. So the sample at
        // 1,000 must be kept and the one at 900 must not.
        assertTrue(csv, csv.contains("\nS,1000,") && !csv.contains("\nS,900,"));
    }
}
