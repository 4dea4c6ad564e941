/*
 * Keeps the configured BLE motion sensors connected as a foreground service. It feeds samples from
 * one chosen primary sensor into a ShotDetector and turns detected shots and user commands into
 * numbered session events. Each event is offered to a persisted EventQueue, then drained on a
 * background HandlerThread into SessionArchive, and acknowledged only after the archive has
 * applied it. The web UI sends JSON commands through the static command(), which posts them to the
 * main-looper handler. State goes back to the UI as JavaScript strings pushed through the static
 * ui reference. A tick every 5 seconds watches Bluetooth state, ends idle sessions and retries
 * event flushes.
 */
package com.obtetra.archerytrace;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Owns sensor connections and completed-shot detection. The Activity is only a view. */
public class SensorService extends Service {
  /**
   * One hour; tick ends the session once this much wall-clock time has passed since the later of
   * startedAt and lastShotAt.
   */
  private static final long IDLE_MS = 60L * 60_000;
  /**
   * Used twice: how long a session survives with no primary sensor, and how long a paused scan may
   * go without sighting a sensor before connections resume on their own.
   */
  private static final long GRACE_MS = 30_000;
  /**
   * Order matters: connectionsChanged takes the first ready, enabled sensor in this order.
   * loadSensors and pair also keep at most one sensor per role.
   */
  private static final List<String> ROLES = Arrays.asList("arco", "cuerda", "codo");
  /**
   * Cleared in onDestroy; drainArchive and posted lambdas compare it with this to stop working for
   * a destroyed service.
   */
  static volatile SensorService instance;
  static volatile MainActivity ui;
  static volatile String statusText = "";
  /**
   * Last JSON snapshot built by refreshSensors, readable without a service instance; reset to an
   * empty object on destroy.
   */
  private static volatile String diagnostics = "{}";

  /**
   * Main-looper handler that runs tick, the grace and scan timers, raw-log flushing and every
   * command.
   */
  final Handler handler = new Handler(Looper.getMainLooper());
  BluetoothAdapter adapter;
  DebugStream debug;
  private SessionArchive archive;
  /**
   * Static, so it outlives a recreated service in the same process; built once and backed by the
   * "inbox" preferences with a synchronous commit.
   */
  private static EventQueue inbox;
  private SharedPreferences prefs;
  private PowerManager.WakeLock wakeLock;
  private HandlerThread archiveThread;
  /**
   * Keyed by Bluetooth address in insertion order; sensorAt and the role scans follow this order.
   */
  private final Map<String, SensorConnection> sensors = new LinkedHashMap<>();
  /**
   * previousPrimary keeps the last non-null primary, so the same sensor reconnecting in the same
   * role does not reset wrist state or advance the end index.
   */
  private SensorConnection primary, previousPrimary;
  private final RawLogger raw = new RawLogger();
  private String sid = "";
  /**
   * eid is the last event id used; event() pre-increments it, so ensureSession's -1 gives the
   * start event id 0.
   */
  private long eid, startedAt, lastShotAt, lastReleaseAt;
  /**
   * offset turns elapsedRealtime into wall-clock milliseconds; it is computed once in onCreate, so
   * later clock changes do not shift sample times.
   */
  private long lastSampleT, offset;
  private long lastFrameAt, rejected;
  private String lastReject = "";
  private ShotDetector detector;
  private CandidateRecorder candidates;
  private Handler archiveHandler;
  /**
   * While true, reconcileConnections closes every sensor and a low-power scan watches for them to
   * disappear.
   */
  private boolean paused;
  private long pausedSeen;

  /**
   * Order matters: saved session fields and detector settings load before loadSensors and
   * connectionsChanged, because connectionsChanged reads detector.sensorPlace and may bump
   * endIndex.
   */
  @Override public void onCreate() {
    super.onCreate();
    instance = this;
    prefs = getSharedPreferences("sensor", MODE_PRIVATE);
    debug = DebugStream.get(this);
    archive = SessionArchive.get(this);
    SharedPreferences inboxPrefs = getSharedPreferences("inbox", MODE_PRIVATE);
    if (inbox == null) {
      inbox = new EventQueue(new EventQueue.Disk() {
        public String read() { return inboxPrefs.getString("events", ""); }
        public boolean write(String value) { return inboxPrefs.edit().putString("events", value).commit(); }
      });
    }
    archiveThread = new HandlerThread("ArcheryTraceArchive");
    archiveThread.start();
    archiveHandler = new Handler(archiveThread.getLooper());
    wakeLock = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ArcheryTrace:sensors");
    wakeLock.setReferenceCounted(false);
    // Snapshot of the gap between wall clock and boot clock; sampleTime adds it to
    // elapsedRealtime.
    offset = System.currentTimeMillis() - SystemClock.elapsedRealtime();
    sid = prefs.getString("sid", "");
    eid = prefs.getLong("eid", 0);
    startedAt = prefs.getLong("startedAt", 0);
    lastShotAt = prefs.getLong("lastShotAt", 0);
    lastReleaseAt = prefs.getLong("lastReleaseAt", 0);
    // The listener may reference candidates before the field is assigned, because no sample can
    // arrive until sensors connect further down.
    detector = new ShotDetector(new ShotDetector.Listener() {
      public void onShot(Map<String, Object> shot) {
        // Marks the candidate stream 2500 ms before the latest sample, so the mark sits ahead of
        // the shot that just completed.
        candidates.mark(lastSampleT - 2500, "shot hold=" + shot.get("drawms") + " score=" + shot.get("score"));
        recordShot(shot);
      }
      public void onLive(double yaw, double pitch, boolean still, long holdMs) {}
    });
    detector.boreAxis = prefs.getInt("boreAxis", detector.boreAxis);
    detector.boreSign = prefs.getInt("boreSign", 1);
    // The stored threshold falls back to the detector's own default when nothing was calibrated.
    detector.thresholdMg = prefs.getFloat("thresholdMg", (float) detector.thresholdMg);
    detector.endIndex = prefs.getInt("detectorEnd", 0);
    candidates = new CandidateRecorder(getExternalFilesDir("candidates"));
    // Each rejected candidate is counted and its reason is kept for diagnostics, the raw log, the
    // candidate file, the debug stream and logcat.
    detector.rejectSink = (t, reason) -> {
      rejected++;
      lastReject = reason;
      raw.event(t, "reject " + reason);
      candidates.mark(t, "reject " + reason);
      debug.event("reject", new JSONObject(Collections.singletonMap("reason", reason)));
      Log.i("ArcheryTraceShot", "descartado: " + reason);
    };
    // The service goes foreground before it starts any Bluetooth work.
    refreshNotification();
    BluetoothManager manager = getSystemService(BluetoothManager.class);
    adapter = manager == null ? null : manager.getAdapter();
    loadSensors();
    // A session id left in preferences means a session was still open, so its raw log is reopened
    // under a new file name.
    if (!sid.isEmpty()) openRaw();
    reconcileConnections();
    connectionsChanged();
    handler.postDelayed(tick, 2000);
    // Drains events that an earlier instance queued but never archived.
    flushEvents();
  }

  /** Creates the notification channel and keeps the service in the foreground. */
  void refreshNotification() {
    // Creating a channel with an existing id only updates its name, so calling this again
    // refreshes the translated text.
    NotificationManager manager = getSystemService(NotificationManager.class);
    manager.createNotificationChannel(new NotificationChannel(
        "live", AppLanguage.t(this, "ArcheryTrace en vivo"), NotificationManager.IMPORTANCE_LOW));
    Notification notification = new Notification.Builder(this, "live")
        .setContentTitle("ArcheryTrace")
        .setContentText(AppLanguage.t(this, "Escucha de sensores activa"))
        .setSmallIcon(R.drawable.ic_notification)
        .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).setOngoing(true).build();
    startForeground(1, notification);
  }

  private void loadSensors() {
    String encoded = prefs.getString("sensors", null);
    // Returning without writing "sensors" when the old address is invalid means the migration is
    // tried again on the next start.
    if (encoded == null) {          // Migrate the original one-sensor storage.
      String address = prefs.getString("address", "");
      if (BluetoothAdapter.checkBluetoothAddress(address)) {
        String name = prefs.getString("name", "WIT");
        String role = prefs.getString("sensorPlace", "arco");
        sensors.put(address, new SensorConnection(this, address, name, name,
            ROLES.contains(role) ? role : "arco", true));
        saveSensors();
      }
      return;
    }
    try {
      JSONArray stored = new JSONArray(encoded);
      for (int index = 0; index < stored.length(); index++) {
        JSONObject item = stored.getJSONObject(index);
        String address = item.getString("address");
        String advertised = item.optString("advertisedName", "WIT");
        String role = item.getString("role");
        // Entries with a bad address, an unknown role or a role already taken by an earlier entry
        // are skipped. A JSON error stops the loop but keeps the sensors already added.
        if (BluetoothAdapter.checkBluetoothAddress(address) && ROLES.contains(role)
            && sensorAt(role) == null)
          sensors.put(address, new SensorConnection(this, address, advertised,
              item.optString("name", advertised), role, item.optBoolean("enabled", true)));
      }
    } catch (JSONException exception) { Log.e("ArcheryTraceSensor", "Could not read sensor configuration", exception); }
  }

  private void saveSensors() {
    JSONArray array = new JSONArray();
    try {
      for (SensorConnection sensor : sensors.values()) array.put(sensor.configuration());
    } catch (JSONException exception) { throw new IllegalStateException(exception); }
    // Removes the legacy single-sensor keys, so migration cannot run again once a list is stored.
    prefs.edit().putString("sensors", array.toString()).remove("address").remove("name").apply();
  }

  /**
   * Returns the first sensor in map order holding the role, or null.
   */
  private SensorConnection sensorAt(String role) {
    for (SensorConnection sensor : sensors.values())
      if (role.equals(sensor.role)) return sensor;
    return null;
  }

  private boolean bluetoothOn() { return adapter != null && adapter.isEnabled(); }

  /** Connects every sensor unless paused or Bluetooth is off, in which case they are closed. */
  private void reconcileConnections() {
    for (SensorConnection sensor : sensors.values()) {
      if (paused || !bluetoothOn()) sensor.close();
      else sensor.connect();
    }
  }

  /** Picks the first enabled, ready sensor in role order as the single source for detection. */
  void connectionsChanged() {
    SensorConnection selected = null;
    for (String role : ROLES) {
      SensorConnection candidate = sensorAt(role);
      if (candidate != null && candidate.enabled && candidate.ready)
        { selected = candidate; break; }
    }
    // Detection state is reset only when the chosen sensor changes, or when its role differs from
    // the one the detector is tracking.
    if (primary != selected
        || (selected != null && !selected.role.equals(detector.sensorPlace))) {
      if (primary != null) rawEvent("disconnect_or_switch " + detector.sensorPlace);
      primary = selected;
      detector.resetTracking();
      lastFrameAt = 0;
      if (primary != null) {
        // Example: the primary drops and the same object returns in the same role; it matches
        // previousPrimary and sensorPlace, so only tracking resets and endIndex stays.
        if (primary != previousPrimary || !primary.role.equals(detector.sensorPlace)) {
          detector.resetWrist();
          // A different sensor or role during an open session starts a new end.
          if (!sid.isEmpty()) detector.endIndex++;
        }
        previousPrimary = primary;
        detector.sensorPlace = primary.role;
        rawEvent("notifications_ready " + primary.role);
      }
    }
    // Every call cancels the grace timer; it is reposted only while no primary exists, so each
    // call restarts the 30-second count.
    handler.removeCallbacks(endAfterGrace);
    if (primary != null) {
      // The wake lock is not reference-counted, so one release undoes any number of acquires.
      if (!wakeLock.isHeld()) wakeLock.acquire();
      ensureSession();
    } else {
      if (wakeLock.isHeld()) wakeLock.release();
      if (!sid.isEmpty()) handler.postDelayed(endAfterGrace, GRACE_MS);
    }
    // Status priority: Bluetooth off, then no sensors, then paused, then ready, then waiting.
    status(!bluetoothOn() ? "Activa el Bluetooth"
        : sensors.isEmpty() ? "Sin sensor"
        : paused ? "Desconectado"
        : primary != null ? "Sensor listo" : "Esperando al sensor");
  }

  long sampleTime() { return SystemClock.elapsedRealtime() + offset; }
  boolean autoRate() { return prefs.getBoolean("autoRate", true); }

  /**
   * Only the primary sensor feeds debug, rate logging and detection; other connected sensors are
   * ignored here.
   */
  void onBle(SensorConnection source, byte[] value, long notificationT) {
    if (source == primary) debug.ble(value, notificationT);
  }

  void onRate(SensorConnection source, long notificationT) {
    if (source == primary)
      raw.event(notificationT, String.format(Locale.ROOT, "rate_hz=%.1f", source.rate));
  }

  void onSample(SensorConnection source, WitParser.Sample sample) {
    if (source != primary) return;
    // lastSampleT lets onShot place its candidate mark relative to the newest sample.
    lastSampleT = sample.tMs;
    lastFrameAt = System.currentTimeMillis();
    debug.sample(sample);
    raw.sample(sample);
    detector.onSample(sample);
    candidates.sample(sample);
  }

  // BLE -----------------------------------------------------------------------
  static boolean isWit(String name, List<ParcelUuid> services) {
    if (services != null)
      for (ParcelUuid service : services)
        if (service.getUuid().toString().startsWith("0000ffe5")) return true;
    if (name == null) return false;
    String upper = name.toUpperCase(Locale.ROOT);
    return upper.startsWith("WT") || upper.startsWith("BWT") || upper.startsWith("WIT");
  }

  /**
   * Null when no pairing scan runs; each scan gets a new callback, and the identity checks drop
   * results from replaced ones.
   */
  private ScanCallback scanCallback;
  private long lastScanPush;
  /**
   * Address to smoothed RSSI; insertion order gives the UI discovery order.
   */
  private final Map<String, Double> seen = new LinkedHashMap<>();
  private final Map<String, String> seenNames = new HashMap<>();
  private final Runnable scanTimeout = () -> finishScan(bluetoothOn() ? "" : "Activa el Bluetooth");
  /**
   * Only records when any configured sensor was last sighted during a pause.
   */
  private final ScanCallback pauseCallback = new ScanCallback() {
    @Override public void onScanResult(int mode, ScanResult match) {
      pausedSeen = SystemClock.elapsedRealtime();
    }
  };
  /**
   * Example: last sighting at 100 s and a check at 140 s gives 40 s, over the grace, so
   * auto-connect resumes because the sensors stopped advertising. Otherwise it checks again in 10
   * s.
   */
  private final Runnable pauseCheck = new Runnable() { public void run() {
    if (!paused) return;
    if (SystemClock.elapsedRealtime() - pausedSeen > GRACE_MS) resumeAuto(false);
    else handler.postDelayed(this, 10_000);
  }};
  /**
   * Ends the session only if no primary came back during the grace period.
   */
  private final Runnable endAfterGrace = () -> {
    if (primary == null) { endSession(); refreshSensors(); }
  };
  /**
   * Reschedules itself every second; closeRaw removes it.
   */
  private final Runnable rawFlush = new Runnable() { public void run() {
    raw.flush();
    handler.postDelayed(this, 1000);
  }};

  /**
   * Clears earlier results, so pair only accepts addresses found by this scan. resumeAuto(true)
   * also leaves any pause and retries the configured sensors.
   */
  private void startScan() {
    stopScan();
    seen.clear();
    seenNames.clear();
    lastScanPush = 0;
    boolean enabled = bluetoothOn();
    BluetoothLeScanner scanner = enabled ? adapter.getBluetoothLeScanner() : null;
    if (scanner == null)
      { pushScan(true, !enabled ? "Activa el Bluetooth" : "No se pudo iniciar la búsqueda."); return; }
    resumeAuto(true);
    scanCallback = new ScanCallback() {
      @Override public void onScanResult(int mode, ScanResult match) {
        if (this != scanCallback) return;
        ScanRecord record = match.getScanRecord();
        String name = record == null ? null : record.getDeviceName();
        List<ParcelUuid> services = record == null ? null : record.getServiceUuids();
        if (!isWit(name, services)) return;
        String address = match.getDevice().getAddress();
        // Sensors already configured are not offered for pairing.
        if (sensors.containsKey(address)) return;
        double rssi = match.getRssi();
        // Exponential smoothing, e.g. old -70 and new -60 gives -70 + 10 × 0.35 = -66.5.
        seen.merge(address, rssi, (old, value) -> old + (value - old) * 0.35);
        if (name != null) seenNames.put(address, name);
        pushScan(false, "");
      }
      @Override public void onScanFailed(int error) {
        // Old callbacks can arrive after a new scan replaced them.
        if (this != scanCallback) return;
        Log.w("ArcheryTraceSensor", "BLE scan failed: " + error);
        finishScan("No se pudo iniciar la búsqueda.");
      }
    };
    try {
      scanner.startScan(null, new ScanSettings.Builder()
          .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
      // Without a failure or stop, the scan ends itself after 30 s.
      handler.postDelayed(scanTimeout, 30_000);
    } catch (SecurityException exception) {
      finishScan("Concede los permisos del sensor en los ajustes de la app.");
    } catch (IllegalStateException exception) {
      // Android can disable Bluetooth after bluetoothOn() but before startScan().
      finishScan(!bluetoothOn() ? "Activa el Bluetooth" : "No se pudo iniciar la búsqueda.");
    }
  }

  /**
   * The field is nulled before stopping, so late callbacks from the old scan fail the identity
   * check even if stopScan throws.
   */
  private void stopScan() {
    handler.removeCallbacks(scanTimeout);
    ScanCallback previous = scanCallback;
    scanCallback = null;
    if (previous != null && bluetoothOn()) try {
      BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
      if (scanner != null) scanner.stopScan(previous);
    } catch (IllegalStateException | SecurityException exception) {
      Log.w("ArcheryTraceSensor", "Could not stop BLE scan", exception);
    }
  }

  private void finishScan(String error) { stopScan(); pushScan(true, error); }

  /**
   * Progress pushes are limited to one per 250 ms; the final push (done) always goes out.
   */
  private void pushScan(boolean done, String error) {
    long now = SystemClock.elapsedRealtime();
    if (!done && now - lastScanPush < 250) return;
    lastScanPush = now;
    JSONArray found = new JSONArray();
    for (Map.Entry<String, Double> item : seen.entrySet()) {
      String address = item.getKey();
      try {
        found.put(new JSONObject().put("address", address)
            .put("name", seenNames.getOrDefault(address, "WIT"))
            .put("rssi", Math.round(item.getValue())));
      } catch (JSONException exception) { throw new IllegalStateException(exception); }
    }
    // quote() escapes the error text for the JavaScript call.
    push("window.sensorScan&&sensorScan(" + found + "," + done + ","
        + JSONObject.quote(error) + ")");
  }

  /**
   * Rejects addresses not found by the current scan, unknown or occupied roles, and already
   * configured sensors; apply turns the exception into "Orden no válida".
   */
  private void pair(String address, String role) {
    if (!seen.containsKey(address) || !ROLES.contains(role)
        || sensorAt(role) != null || sensors.containsKey(address))
      throw new IllegalArgumentException("Invalid sensor or occupied role");
    stopScan();
    String advertised = seenNames.getOrDefault(address, "WIT");
    sensors.put(address, new SensorConnection(this, address, advertised, advertised, role, true));
    saveSensors();
    // resumeAuto(false) reconciles all sensors, so the new one connects right away.
    resumeAuto(false);
  }

  /**
   * Stops any earlier pause scan first while paused may still be true. Setting paused before
   * reconcile closes every sensor, and ending the session first means connectionsChanged schedules
   * no grace timer.
   */
  private void disconnectUntilOff() {
    stopPauseScan();
    paused = true;
    reconcileConnections();
    endSession();
    connectionsChanged();
    if (bluetoothOn() && adapter.getBluetoothLeScanner() != null) {
      List<ScanFilter> filters = new ArrayList<>();
      // The low-power scan is filtered to the configured addresses, so pausedSeen only moves when
      // one of them advertises.
      for (SensorConnection sensor : sensors.values())
        filters.add(new ScanFilter.Builder().setDeviceAddress(sensor.address).build());
      if (!filters.isEmpty()) {
        pausedSeen = SystemClock.elapsedRealtime();
        adapter.getBluetoothLeScanner().startScan(filters,
            new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build(), pauseCallback);
        handler.postDelayed(pauseCheck, 10_000);
      }
    }
  }

  private void stopPauseScan() {
    handler.removeCallbacks(pauseCheck);
    // The pause scan only exists while paused, so nothing is stopped otherwise.
    if (paused && bluetoothOn() && adapter.getBluetoothLeScanner() != null)
      adapter.getBluetoothLeScanner().stopScan(pauseCallback);
  }

  private void resumeAuto(boolean replaceMissing) {
    stopPauseScan();
    paused = false;
    // With replaceMissing and Bluetooth on, each sensor gets retryConnection instead of the usual
    // connect/close reconcile.
    if (replaceMissing && bluetoothOn())
      for (SensorConnection sensor : sensors.values()) sensor.retryConnection();
    else reconcileConnections();
    connectionsChanged();
  }

  private void rawEvent(String event) { raw.event(System.currentTimeMillis(), event); }

  private void openRaw() {
    File folder = getExternalFilesDir("sessionlogs");
    RawLogger.prune(folder, 50);
    // Log files are named local time stamp, underscore, session id.
    String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
    if (folder != null && raw.open(folder, stamp + "_" + sid) != null) {
      rawEvent("log_start sid=" + sid);
      // Removing before posting keeps a single flush loop when the log is reopened.
      handler.removeCallbacks(rawFlush);
      handler.post(rawFlush);
    }
  }

  private void closeRaw(String reason) {
    if (!raw.isOpen()) return;
    rawEvent("log_end " + reason);
    raw.close();
    handler.removeCallbacks(rawFlush);
  }

  private void ensureSession() {
    if (!sid.isEmpty()) return;
    startedAt = System.currentTimeMillis();
    // Whole seconds since the epoch plus eight characters of a random UUID, e.g. startedAt
    // 12345678 ms gives "12345-" followed by those characters and "-trace".
    sid = (startedAt / 1000) + "-" + UUID.randomUUID().toString().substring(0, 8) + "-trace";
    eid = -1;
    prefs.edit().putString("sid", sid).putLong("startedAt", startedAt).apply();
    openRaw();
    rawEvent("session_start");
    Map<String, Object> config = new HashMap<>();
    config.put("build", 1);
    config.put("sensorPlace", detector.sensorPlace);
    // The start event records the role the detector is tracking when the session opens.
    event("start", config);
  }

  private void endSession() {
    if (sid.isEmpty()) return;
    rawEvent("session_end");
    closeRaw("session_end");
    // The end event is sent before sid is cleared, so it still carries the closing session's id.
    event("end", new HashMap<>());
    sid = "";
    lastShotAt = 0;
    prefs.edit().putString("sid", "").putLong("lastShotAt", 0).apply();
    refreshSensors();
  }

  private void recordShot(Map<String, Object> shot) {
    long t = ((Number) shot.get("t")).longValue();
    // Drops repeat detections of one release, e.g. last release at 10000 and t = 10600 is within
    // 800 ms and ignored, while 10900 is recorded.
    if (Math.abs(t - lastReleaseAt) <= 800) return;
    // A shot can open a session when none exists, so detection never drops a shot for lack of one.
    ensureSession();
    shot.put("set", shot.get("endIdx"));
    shot.put("sensorPlace", primary.role);
    rawEvent("shot t=" + t + " peak_mg=" + shot.get("peak") + " score=" + shot.get("score")
        + " hold_ms=" + shot.get("drawms") + " settle_ms=" + shot.get("settle")
        + " end=" + shot.get("endIdx"));
    Log.i("ArcheryTraceShot", "tiro hold=" + shot.get("drawms")
        + " score=" + shot.get("score") + " settle=" + shot.get("settle"));
    lastReleaseAt = t;
    lastShotAt = System.currentTimeMillis();
    // detectorEnd is saved with each shot, so the end numbering survives a service restart.
    prefs.edit().putLong("lastShotAt", lastShotAt).putLong("lastReleaseAt", lastReleaseAt)
        .putInt("detectorEnd", detector.endIndex).apply();
    event("shot", shot);
  }

  private void event(String kind, Map<String, Object> fields) {
    // Adds kind, sid, a fresh eid and recordedAt to the caller's map, changing it in place.
    fields.put("kind", kind);
    fields.put("sid", sid);
    fields.put("eid", ++eid);
    fields.put("recordedAt", System.currentTimeMillis());
    JSONObject event = new JSONObject(fields);
    debug.event("sensor_event", event);
    prefs.edit().putLong("eid", eid).apply();
    // If the queue refuses the event, the exception message becomes the status line; the eid is
    // still used up.
    try { inbox.offer(event.toString()); flushEvents(); }
    catch (IllegalStateException failure) { status(failure.getMessage()); }
  }

  void flushEvents() {
    // Waits until the archive is ready; events stay queued until a later call.
    if (!archive.ready() || inbox.size() == 0) return;
    // Coalesce pending drains into a single run.
    archiveHandler.removeCallbacks(drainArchive);
    archiveHandler.post(drainArchive);
  }

  /**
   * Runs on archiveThread in batches of 32 until the queue is empty or this service is no longer
   * the live instance.
   */
  private final Runnable drainArchive = () -> {
    boolean changed = false;
    try {
      while (instance == this) {
      List<EventQueue.Entry> pending = inbox.batch(32);
      if (pending.isEmpty()) break;
        List<JSONObject> events = new ArrayList<>(pending.size());
        for (EventQueue.Entry item : pending) {
          String encoded = item.payload;
          // Payloads wrapped as liveEvent(...) are unwrapped to their JSON argument before
          // parsing.
          if (encoded.startsWith("liveEvent(") && encoded.endsWith(")"))
            encoded = encoded.substring("liveEvent(".length(), encoded.length() - 1);
          JSONObject event = new JSONObject(encoded);
          // Shot events without recordedAt take it from t when t is above 10^12, that is, when it
          // already holds epoch milliseconds.
          if (!event.has("recordedAt") && "shot".equals(event.optString("kind"))
              && event.optLong("t") > 1_000_000_000_000L)
            event.put("recordedAt", event.getLong("t"));
          events.add(event);
        }
        // The batch is applied to the archive before it is acknowledged in the queue.
        changed |= archive.apply(events);
        // Acknowledges up to the batch's last id, which happens only after apply returned.
        inbox.ackThrough(pending.get(pending.size() - 1).id);
        // Calibration results reach the UI only after they have been archived.
        for (JSONObject event : events)
          if ("calibration".equals(event.optString("kind")))
            push("window.nativeCalibration&&nativeCalibration(" + event + ")");
      }
    } catch (Exception exception) {
      Log.e("ArcheryTraceArchive", "Could not apply sensor event", exception);
      handler.post(() -> {
        if (instance == this) status("No se pudo guardar. Libera espacio y vuelve a abrir.");
      });
    } finally {
      if (changed) push("window.nativeSessionsChanged&&nativeSessionsChanged()");
      // refreshSensors reads service state, so it is posted back to the main looper rather than
      // run here.
      handler.post(() -> { if (instance == this) refreshSensors(); });
    }
  };

  static void command(String command) {
    SensorService service = instance;
    // Callers receive this exception when no service instance exists.
    if (service == null) throw new IllegalStateException("Conecta el sensor e inténtalo de nuevo");
    service.handler.post(() -> service.apply(command));
  }

  /**
   * "value" carries the address, role, name or number depending on the action, and "address"
   * defaults to it. Any exception reports "Orden no válida" and skips refreshSensors.
   */
  private void apply(String command) {
    try {
      JSONObject request = new JSONObject(command);
      String value = request.optString("value");
      SensorConnection sensor = sensors.get(request.optString("address", value));
      switch (request.getString("action")) {
        case "sensorPlace":
          // A bare role change is only allowed when exactly one sensor is configured.
          if (sensors.size() == 1 && ROLES.contains(value))
            changeRole(sensors.values().iterator().next(), value); break;
        case "rate": {
          SensorConnection active = primary;
          // Only the primary sensor's rate is changed; 50 is the default when no value is given.
          if (active == null || !active.setRate(request.optInt("value", 50)))
            status("Sensor sin conexión");
          break;
        }
        case "calibrateShot":
          double shotPeak = request.optDouble("value", 0);
          Map<String, Object> calibration = new HashMap<>();
          // Only peaks above 150 count; the release threshold is set to 60 % of the peak, e.g. a
          // peak of 400 gives 240 mG.
          if (shotPeak > 150) {
            detector.thresholdMg = shotPeak * 0.60;
            prefs.edit().putFloat("thresholdMg", (float) detector.thresholdMg).apply();
            calibration.put("result", AppLanguage.t(this, "Umbral de suelta: ")
                + Math.round(detector.thresholdMg) + " mG");
          } else calibration.put("result", "Pico no válido");
          calibration.put("applied", shotPeak > 150); calibration.put("requestId", request.optString("requestId"));
          // The result travels as a calibration event, which drainArchive echoes to
          // nativeCalibration.
          event("calibration", calibration); break;
        case "axis":
          int axis = request.optInt("value", 0);
          // Values 0–2 pick that axis with a positive sign, 3–5 the same axes with a negative
          // sign, e.g. 4 gives axis 1, sign -1.
          detector.boreAxis = axis % 3; detector.boreSign = axis < 3 ? 1 : -1;
          prefs.edit().putInt("boreAxis", detector.boreAxis)
              .putInt("boreSign", detector.boreSign).apply();
          detector.resetTracking(); break;
        case "remove":
          // A request without sid matches the current session; one naming another session is
          // ignored.
          if (sid.equals(request.optString("sid", sid))) {
            Map<String, Object> removal = new HashMap<>();
            removal.put("times", request.optJSONArray("value")); event("remove", removal);
          } break;
        case "end":
          if (sid.equals(request.optString("sid", sid))) endSession(); break;
        case "pair": pair(value, request.getString("role")); break;
        case "scan": startScan(); break;
        case "stopScan": stopScan(); break;
        case "roles": selectRoles(request.getJSONArray("value")); break;
        case "role": if (sensor != null) changeRole(sensor, value); break;
        case "rename":
          if (sensor != null) {
            // Names over 32 characters are rejected; an empty name falls back to the advertised
            // name.
            String name = value.trim();
            if (name.length() > 32) throw new IllegalArgumentException("Invalid sensor name");
            sensor.name = name.isEmpty()
                ? sensor.advertisedName : name;
            saveSensors();
          } break;
        case "enabled":
          if (sensor != null) {
            sensor.enabled = request.getBoolean("value");
            saveSensors();
            // While paused, this restarts the pause scan so its filter matches the sensor list.
            if (paused) disconnectUntilOff();
            else {
              reconcileConnections();
              connectionsChanged();
              // With no enabled sensor left, the session ends right away instead of waiting out
              // the grace period.
              if (sensors.values().stream().noneMatch(item -> item.enabled)) endSession();
            }
          } break;
        case "disconnect": disconnectUntilOff(); break;
        case "connect": resumeAuto(false); break;
        case "forget":
          if (sensor != null) {
            sensors.remove(sensor.address);
            sensor.close();
            saveSensors();
            connectionsChanged();
            if (sensors.values().stream().noneMatch(item -> item.enabled)) endSession();
          } break;
        case "mark": rawEvent(request.optString("value", "mark")); break;
        case "debug": debug.setEnabled(request.optBoolean("value", false)); break;
      }
      refreshSensors();
    } catch (Exception exception) {
      status("Orden no válida");
    }
  }

  /**
   * Roles must be known and distinct. The call does nothing when fewer sensors are ready than
   * roles requested.
   */
  private void selectRoles(JSONArray roles) throws JSONException {
    Set<String> selected = new LinkedHashSet<>();
    for (int index = 0; index < roles.length(); index++) {
      String role = roles.getString(index);
      if (!ROLES.contains(role) || !selected.add(role))
        throw new IllegalArgumentException("Invalid sensor roles");
    }
    List<SensorConnection> ready = new ArrayList<>();
    for (SensorConnection sensor : sensors.values()) if (sensor.ready) ready.add(sensor);
    if (selected.size() > ready.size()) return;
    List<SensorConnection> spares = new ArrayList<>();
    for (SensorConnection sensor : ready) if (!selected.contains(sensor.role)) spares.add(sensor);
    // Each selected role without a ready holder takes a spare, and any non-ready holder swaps into
    // the spare's old role. The count check above ensures enough spares.
    for (String role : selected) {
      SensorConnection occupant = sensorAt(role);
      if (occupant != null && occupant.ready) continue;
      SensorConnection spare = spares.remove(0);
      if (occupant != null) occupant.role = spare.role;
      spare.role = role;
    }
    // Example: selecting arco, held by disconnected A, with B ready as codo, makes B arco and A
    // codo; only B ends up enabled.
    for (SensorConnection sensor : sensors.values())
      sensor.enabled = sensor.ready && selected.contains(sensor.role);
    saveSensors();
    connectionsChanged();
  }

  private void changeRole(SensorConnection sensor, String role) {
    // Swaps roles with any current holder, so a role is never held twice.
    if (!ROLES.contains(role) || role.equals(sensor.role)) return;
    SensorConnection occupant = sensorAt(role);
    if (occupant != null) occupant.role = sensor.role;
    sensor.role = role;
    saveSensors();
    connectionsChanged();
  }

  private static void push(String script) {
    // With no activity attached, scripts are dropped.
    MainActivity activity = ui;
    if (activity != null) activity.push(script);
  }

  private void status(String value) {
    // The sensor snapshot is pushed on every call, but liveStatus only when the text changes.
    boolean changed = !value.equals(statusText);
    statusText = value;
    refreshSensors();
    if (changed) push("liveStatus(" + JSONObject.quote(value) + ")");
  }

  /**
   * Rebuilds the snapshot kept for diagnostics() and pushes it; "connected" is true if any sensor
   * is ready, not only the primary.
   */
  void refreshSensors() {
    try {
      JSONArray available = new JSONArray();
      boolean ready = false;
      long samples = 0;
      for (SensorConnection sensor : sensors.values()) {
        available.put(sensor.diagnostics());
        ready |= sensor.ready;
        samples += sensor.totalSamples;
      }
      diagnostics = new JSONObject().put("status", statusText)
          .put("connected", ready).put("pending", inbox.size())
          .put("commands", 0).put("version", 1).put("receivedAt", lastShotAt)
          .put("rate", primary == null ? 0 : Math.round(primary.rate))
          .put("name", primary == null ? "" : primary.name)
          .put("paired", !sensors.isEmpty()).put("session", !sid.isEmpty())
          .put("paused", paused)
          .put("samples", samples).put("lastSampleAt", lastFrameAt)
          .put("rejected", rejected).put("lastReject", lastReject)
          .put("profileAffectsDetection", false)
          .put("sensorPlace", primary == null ? JSONObject.NULL : primary.role)
          .put("sessionLog", raw.file() == null ? JSONObject.NULL : raw.file().getAbsolutePath())
          .put("sensors", available).toString();
      push("window.sensorState&&sensorState(" + diagnostics + ")");
    } catch (JSONException exception) { throw new IllegalStateException(exception); }
  }

  static String diagnostics() { return diagnostics; }

  @Override public void onDestroy() {
    // Clearing instance first stops the drain loop and makes already-posted lambdas do nothing.
    instance = null;
    statusText = "";
    diagnostics = "{}";
    handler.removeCallbacksAndMessages(null);
    // quitSafely lets an already-queued drain finish before the thread ends.
    archiveThread.quitSafely();
    stopScan(); stopPauseScan();
    if (wakeLock.isHeld()) wakeLock.release();
    for (SensorConnection sensor : sensors.values()) sensor.close();
    closeRaw("service_stop");
    debug.close();
    super.onDestroy();
  }

  private final Runnable tick = new Runnable() { public void run() {
    // A pairing scan is closed with an error as soon as Bluetooth turns off.
    if (!bluetoothOn() && scanCallback != null) finishScan("Activa el Bluetooth");
    if (bluetoothOn() && !paused) {
      long currentTime = SystemClock.elapsedRealtime();
      for (SensorConnection sensor : sensors.values()) sensor.tick(currentTime);
    } else if (!bluetoothOn() && !"Activa el Bluetooth".equals(statusText)) {
      reconcileConnections(); connectionsChanged();
    }
    if (!bluetoothOn() && !"Activa el Bluetooth".equals(statusText)) status("Activa el Bluetooth");
    else if (bluetoothOn() && "Activa el Bluetooth".equals(statusText)) connectionsChanged();
    long lastActivity = Math.max(startedAt, lastShotAt);
    // lastActivity > 0 skips the idle check when no start time is known.
    if (!sid.isEmpty() && lastActivity > 0 && System.currentTimeMillis() - lastActivity > IDLE_MS)
      endSession();
    refreshSensors();
    flushEvents();
    handler.postDelayed(this, 5000);
  }};

  /**
   * START_STICKY asks the system to recreate the service after it is killed; onBind returns null,
   * so no component can bind to it.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) { return START_STICKY; }
  @Override public IBinder onBind(Intent intent) { return null; }
}
