/*
 * Folds one sensor event (start, shot, remove, end or calibration) into a JSON array of session
 * objects, changing that array and its sessions in place. apply first picks the target session: an
 * unfinished session for the same sensor, then the newest prepared session, then a newly created
 * one, and finally any session for that sensor. It then drops events whose eid is not above the
 * session's lastEvent, dispatches on kind, and recomputes roundDone. Shots are kept sorted by
 * t_ms, and times listed in removed block re-adding. refreshLimbStability rescores automatic
 * readings through LimbStability and GyroBiasEstimator.
 */
package com.obtetra.archerytrace;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Applies one sensor event to the stored session list. */
final class SensorSessionEvent {
 /**
  * Each entry is "eventKey:shotKey"; addShot splits on ':' and stores the event's array under the
  * shot key, or an empty array when the event lacks it.
  */
 private static final String[] TRACE_FIELDS = {
   "pose:pose", "gyro_bias_dps:gyro_bias_dps", "tx:tilt_x", "ty:tilt_y",
   "yw:yaw_deg", "yw2:yaw_c", "pt:pitch_deg", "bm:mag_b", "qx:pos_x",
   "qy:pos_y", "qz:pos_z", "qx2:posp_x", "qy2:posp_y", "qz2:posp_z",
   "pyw:post_yaw", "ppt:post_pitch", "px:traj_x", "py:traj_y",
   "trace_t:trace_t", "post_t:post_t" };

 /**
  * Returns true once the event is recorded, and false when no session accepts it or its eid is
  * stale. Missing sid, kind or eid, or an unknown kind, throws JSONException.
  */
 static boolean apply(JSONArray sessions, JSONObject event, JSONObject settings)
   throws JSONException {
  String sid = event.getString("sid"), kind = event.getString("kind");
  long eid = event.getLong("eid"), wt = event.optLong("recordedAt",
    System.currentTimeMillis());
  // Only start and shot events may adopt or create a session; the other kinds can only reach an
  // existing one.
  boolean open = "start".equals(kind) || "shot".equals(kind);
  JSONObject session = null;
  // The first pass takes the earliest unfinished session in array order whose sensorId matches.
  for (int i = 0; i < sessions.length(); i++) {
   JSONObject candidate = sessions.optJSONObject(i);
   if (candidate != null && sid.equals(candidate.optString("sensorId"))
     && !candidate.optBoolean("finished")) {
    session = candidate;
    break;
   }
  }
  if (session == null && open) {
   // The second pass adopts the newest prepared session, unless that session awaits this sensor at
   // an eid at or above this event's. Adopting binds the sensor and clears both awaiting and
   // prepared.
   for (int i = sessions.length() - 1; i >= 0; i--) {
    JSONObject candidate = sessions.optJSONObject(i);
    if (candidate == null) continue;
    JSONObject awaiting = candidate.optJSONObject("awaiting");
    boolean awaited = awaiting != null && sid.equals(awaiting.optString("sid"))
      && eid <= awaiting.optLong("eid", -1);
    if (candidate.optBoolean("prepared") && !awaited) {
     session = candidate;
     session.put("sensorId", sid).remove("awaiting");
     session.remove("prepared");
     break;
    }
   }
  }
  if (session == null && open) {
   // A session that awaits this sid with an eid at or above the event's means the event predates
   // that session's end, so it is rejected rather than opening a duplicate session.
   for (int i = sessions.length() - 1; i >= 0; i--) {
    JSONObject candidate = sessions.optJSONObject(i);
    JSONObject awaiting = candidate == null ? null : candidate.optJSONObject("awaiting");
    if (awaiting != null && sid.equals(awaiting.optString("sid"))
      && eid <= awaiting.optLong("eid", -1))
     return false;
   }
   long id = wt;
   try {
    // The text before the first '-' is read as seconds. For example, "2000000000-a" gives
    // 2000000000000, which is kept, while "42-a" gives 42000, which is too small, so wt is used
    // instead.
    id = Long.parseLong(sid.split("-", 2)[0]) * 1000;
    if (id <= 1_000_000_000_000L) id = wt;
   }
   catch (NumberFormatException ignored) { id = wt; }
   // Collisions are resolved by incrementing, so two sessions created in the same millisecond get
   // id and id+1.
   Set<Long> used = new HashSet<>();
   for (int i = 0; i < sessions.length(); i++) {
    JSONObject candidate = sessions.optJSONObject(i);
    if (candidate != null) used.add(candidate.optLong("id"));
   }
   while (used.contains(id)) id++;
   session = new JSONObject()
     .put("id", id).put("sensorId", sid).put("live", true)
     .put("shots", new JSONArray()).put("ends", new JSONArray())
     .put("removed", new JSONArray()).put("target", 3)
     .put("profile", "Recurvo · arco").put("metric", 2).put("notes", "");
   // hydrate runs after the defaults, so last-used settings can overwrite target.
   hydrate(session, settings);
   sessions.put(session);
  }
  if (session == null) {
   // For non-opening kinds, this falls back to the newest session for this sensor even if it is
   // finished, so remove, end or calibration after an end still land there.
   for (int i = sessions.length() - 1; i >= 0; i--) {
    JSONObject candidate = sessions.optJSONObject(i);
    if (candidate != null && sid.equals(candidate.optString("sensorId"))) {
     session = candidate;
     break;
    }
   }
  }
  // Event ids must strictly increase per session, so duplicates and out-of-order older events are
  // dropped. With the default of -1, eid 0 is accepted first.
  if (session == null || eid <= session.optLong("lastEvent", -1)) return false;
  switch (kind) {
   case "calibration" -> session.put("calibration", field(event, "result"));
   case "start" -> {
    // A start leaves this as the only live session.
    for (int i = 0; i < sessions.length(); i++) {
     JSONObject candidate = sessions.optJSONObject(i);
     if (candidate != null && candidate != session && candidate.optBoolean("live"))
      candidate.put("live", false);
    }
    session.put("live", true).put("build", field(event, "build"));
    if (event.has("recovery")) session.put("recovery", event.get("recovery"));
    copyPlace(session, event);
   }
   case "shot" -> { copyPlace(session, event); addShot(session, event, wt); }
   case "remove" -> removeShots(session, event);
   // Finishing takes the session out of the first pass. awaiting records this sid and eid, so
   // replayed start or shot events with eid at or below it can neither adopt a prepared session
   // nor create a new one.
   case "end" -> session.put("live", false).put("finished", true)
     .put("awaiting", new JSONObject().put("sid", sid).put("eid", eid));
   default -> throw new JSONException("Unsupported sensor event: " + kind);
  }
  session.put("lastEvent", eid).put("lastWt", wt);
  updateRoundStatus(session);
  return true;
 }

 private static void updateRoundStatus(JSONObject session) throws JSONException {
  String mode = session.optString("mode");
  // A round (tanda) is 10 ends Indoor and 6 Outdoor. Any other mode, or tanda being off, gives
  // length 0 and roundDone false.
  int tandaLength = !session.optBoolean("tanda") ? 0
    : "Indoor".equals(mode) ? 10 : "Outdoor".equals(mode) ? 6 : 0;
  if (tandaLength == 0) { session.put("roundDone", false); return; }
  // This collects the set ids of non-candidate shots. Removing each matched end id from the set
  // counts an end at most once, even if ids repeat. For example, Outdoor with shots spread across
  // 6 ends gives closed=6, so roundDone is true.
  Set<Long> consumed = new HashSet<>();
  JSONArray shots = array(session, "shots");
  for (int i = 0; i < shots.length(); i++) {
   JSONObject shot = shots.getJSONObject(i);
   if (!shot.optBoolean("candidate") && shot.optLong("set_id") > 0)
    consumed.add(shot.getLong("set_id"));
  }
  int closed = 0;
  JSONArray ends = array(session, "ends");
  for (int i = 0; i < ends.length(); i++) {
   JSONObject end = ends.optJSONObject(i);
   if (end != null && consumed.remove(end.optLong("id"))) closed++;
  }
  session.put("roundDone", closed >= tandaLength);
 }

 private static void hydrate(JSONObject session, JSONObject settings) throws JSONException {
  // This copies the last-used bow, arrows and mode from settings.last and skips empty values.
  // bowStyle is set only when a bow exists and defaults to "recurve".
  JSONObject last = settings.optJSONObject("last");
  if (last == null) return;
  for (String key : new String[] { "bow", "arrows" }) {
   String value = last.optString(key, "");
   if (!value.isEmpty()) session.put(key, value);
  }
  if (session.has("bow")) session.put("bowStyle", last.optString("style", "recurve"));
  String mode = last.optString("mode", "");
  // target is 3 for Indoor, 6 for Outdoor and 0 for other modes. scoreFormat is null for Libre and
  // otherwise takes last.fmt.
  if (!mode.isEmpty()) session.put("mode", mode).put("target",
    "Indoor".equals(mode) ? 3 : "Outdoor".equals(mode) ? 6 : 0)
    .put("scoreFormat", "Libre".equals(mode) ? JSONObject.NULL : field(last, "fmt"));
 }

 private static void copyPlace(JSONObject session, JSONObject event) throws JSONException {
  // An absent or null sensorPlace leaves the session's previous place unchanged.
  if (!event.isNull("sensorPlace"))
   session.put("sensorPlace", event.getString("sensorPlace"));
 }

 /** Corrects only zero-dispersion automatic readings. */
 static boolean refreshLimbStability(JSONArray sessions) throws JSONException {
  // Walks every shot of every session and passes the session's sensorPlace as a fallback; the
  // result is true if any shot was rewritten.
  boolean changed = false;
  for (int s = 0; s < sessions.length(); s++) {
   JSONObject session = sessions.optJSONObject(s);
   JSONArray shots = session == null ? null : session.optJSONArray("shots");
   if (shots == null) continue;
   String place = session.optString("sensorPlace");
   for (int i = 0; i < shots.length(); i++) {
    JSONObject shot = shots.optJSONObject(i);
    if (shot != null) changed |= refreshLimbStability(shot, place);
   }
  }
  return changed;
 }

 private static boolean refreshLimbStability(JSONObject shot, String sessionPlace)
   throws JSONException {
  // Only automatic, non-candidate shots with metric 4, aim_score exactly 100 and aim_sd_deg 0 (or
  // missing) qualify. The rewrite sets a metric other than 4, so a second pass leaves the shot
  // alone.
  if (shot.optInt("metric") != 4 || shot.optDouble("aim_score") != 100d
    || shot.optDouble("aim_sd_deg", 0d) != 0d || shot.optBoolean("manual")
    || shot.optBoolean("candidate")) return false;
  JSONObject motion = shot.optJSONObject("motion");
  String place = shot.isNull("sensorPlace") ? "" : shot.optString("sensorPlace");
  // A shot without its own place borrows the session's, but only when that place maps to a metric
  // other than 4 and the motion carries the legacy axes.
  boolean session = place.isEmpty();
  if (session) {
   if (LimbStability.metric(sessionPlace) == 4
     || !hasLegacyLimbAxes(motion)) return false;
   place = sessionPlace;
  }
  int metric = LimbStability.metric(place);
  if (metric == 4) return false;
  double dispersion = archivedAnchorDispersion(motion);
  if (session) shot.put("sensorPlace", place);
  // When dispersion is finite, the score comes from LimbStability.score and the deviation is
  // rounded to three decimals, for example 0.12345 to 0.123. A NaN dispersion stores nulls. The
  // place is written back only when borrowed.
  shot.put("metric", metric).put("aim_score",
    Double.isFinite(dispersion) ? LimbStability.score(dispersion, metric)
      : JSONObject.NULL).put("aim_sd_deg",
    Double.isFinite(dispersion) ? Math.round(dispersion * 1000) / 1000.0
      : JSONObject.NULL);
  return true;
 }

 private static boolean hasLegacyLimbAxes(JSONObject motion) {
  // A legacy layout is exactly up=(1,0,0) and forward=(0,1,0); missing entries read as NaN and
  // fail to match.
  return motion != null && matchesAxes(motion.optJSONArray("up"), 1, 0, 0)
    && matchesAxes(motion.optJSONArray("forward"), 0, 1, 0);
 }

 private static boolean matchesAxes(JSONArray values, int x, int y, int z) {
  return values != null && values.length() == 3 && values.optDouble(0) == x
    && values.optDouble(1) == y && values.optDouble(2) == z;
 }

 private static double archivedAnchorDispersion(JSONObject motion) {
  // Requires motion version 1, a positive finite angles scale, and t and angles arrays of equal
  // length no longer than 400; otherwise it returns NaN.
  if (motion == null || motion.optInt("version") != 1) return Double.NaN;
  JSONObject scales = motion.optJSONObject("scales");
  double scale = scales == null ? Double.NaN : scales.optDouble("angles");
  JSONArray times = motion.optJSONArray("t"), angles = motion.optJSONArray("angles");
  if (times == null || angles == null || times.length() != angles.length()
    || times.length() > 400 || !Double.isFinite(scale) || scale <= 0d) return Double.NaN;
  // Each sample's three angles are multiplied by the scale and turned into an orientation;
  // malformed or non-finite samples are passed as null.
  return LimbStability.dispersion(times.length(), times::optDouble, index -> {
   JSONArray item = angles.optJSONArray(index);
   if (item == null || item.length() != 3) return null;
   double x = item.optDouble(0) * scale, y = item.optDouble(1) * scale,
     z = item.optDouble(2) * scale;
   return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
     ? GyroBiasEstimator.orientation(x, y, z) : null;
  });
 }

 private static void addShot(JSONObject session, JSONObject event, long wt)
   throws JSONException {
  long time = event.getLong("t");
  JSONArray shots = array(session, "shots");
  // A time listed in removed, or already present as a shot's t_ms, is ignored, so replayed shot
  // events do not duplicate shots.
  if (contains(array(session, "removed"), time)) return;
  for (int i = 0; i < shots.length(); i++)
   if (shots.getJSONObject(i).optLong("t_ms") == time) return;
  // dt defaults to 50 and is at least 1, so generated timelines never collapse to zeros.
  int dt = Math.max(1, event.optInt("dt", 50));
  boolean manual = event.optBoolean("manual"), candidate = event.optBoolean("candidate");
  // Manual shots get null peak, instab and motion, and gyro_bias_valid is false. Manual or
  // candidate shots get null aim_score and null aim and heart-rate fields.
  JSONObject shot = new JSONObject()
    .put("t_ms", time).put("wt", wt).put("set_id", field(event, "set"))
    .put("metric", event.optInt("metric", 2))
    .put("manual", manual).put("candidate", candidate)
    .put("profile", event.optString("profile", session.optString("profile")))
    .put("bow", field(session, "bow")).put("arrows", field(session, "arrows"))
    .put("sensorPlace", field(session, "sensorPlace"))
    .put("aim_score", manual || candidate ? JSONObject.NULL : field(event, "score"))
    .put("peak_mg", manual ? JSONObject.NULL : field(event, "peak"))
    .put("instab_mg", manual ? JSONObject.NULL : field(event, "instab"))
    .put("settle_ms", duration(event, "settle"))
    .put("draw_ms", duration(event, "drawms"))
    .put("rmssd", field(event, "rmssd")).put("dt", dt)
    .put("rate", field(event, "rate"))
    .put("clock", event.optString("clock", "estimated"))
    .put("gyro_bias_valid", !manual && event.optBoolean("gyro_bias_valid"))
    .put("motion", manual || event.optJSONObject("motion") == null ? JSONObject.NULL
      : event.get("motion"));
  for (String key : new String[] { "aim_sd_deg", "aim_dx_deg", "aim_dy_deg", "hr_bpm" })
    shot.put(key, manual || candidate ? JSONObject.NULL : field(event, key));
  for (String field : TRACE_FIELDS) {
   String[] names = field.split(":");
   shot.put(names[1], array(event, names[0]));
  }
  JSONArray mp = array(event, "mp"), mq = array(event, "mq");
  // The event's own pre_t and post_t are used when they match the magnetic sample counts;
  // otherwise the timelines are generated.
  shot.put("window", new JSONObject()
    .put("pre", timeline(event, "pre_t", mp.length(), dt, true))
    .put("post", timeline(event, "post_t", mq.length(), dt, false))
    .put("mag_pre", mp).put("mag_post", mq));
  // A new shot goes through the same zero-dispersion correction as stored shots.
  refreshLimbStability(shot, session.optString("sensorPlace"));
  // The shot is inserted before the first shot with a later t_ms, which keeps the list ascending;
  // equal times were already rejected above.
  JSONArray ordered = new JSONArray();
  boolean inserted = false;
  for (int i = 0; i < shots.length(); i++) {
   JSONObject item = shots.getJSONObject(i);
   if (!inserted && item.optLong("t_ms") > time) {
    ordered.put(shot);
    inserted = true;
   }
   ordered.put(item);
  }
  if (!inserted) ordered.put(shot);
  session.put("shots", ordered);
 }

 private static void removeShots(JSONObject session, JSONObject event) throws JSONException {
  JSONArray times = event.optJSONArray("times");
  // Without a times array, the single t is used, or 0 when absent. removed gains each time once,
  // and the shots with matching t_ms are dropped.
  if (times == null) times = new JSONArray().put(event.optLong("t"));
  JSONArray removed = array(session, "removed"), shots = array(session, "shots");
  JSONArray kept = new JSONArray();
  for (int i = 0; i < times.length(); i++) {
   long value = times.getLong(i);
   if (!contains(removed, value)) removed.put(value);
  }
  for (int i = 0; i < shots.length(); i++) {
   JSONObject shot = shots.getJSONObject(i);
   if (!contains(times, shot.getLong("t_ms"))) kept.put(shot);
  }
  session.put("removed", removed).put("shots", kept);
 }

 private static JSONArray array(JSONObject object, String name) {
  JSONArray value = object.optJSONArray(name);
  return value == null ? new JSONArray() : value;
 }

 private static Object field(JSONObject object, String name) {
  // A missing or null value becomes JSONObject.NULL, because put with a Java null would remove the
  // key instead of storing null.
  return object.isNull(name) ? JSONObject.NULL : object.opt(name);
 }

 private static Object duration(JSONObject event, String name) {
  double value = event.optDouble(name, -1);
  // A missing, non-numeric or negative value becomes null; otherwise it is rounded, for example
  // 123.6 to 124.
  return value < 0 ? JSONObject.NULL : Math.round(value);
 }

 private static boolean contains(JSONArray values, long value) {
  for (int i = 0; i < values.length(); i++)
   if (values.optLong(i, Long.MIN_VALUE) == value) return true;
  return false;
 }

 private static JSONArray timeline(JSONObject event, String name, int length, int dt,
   boolean before) {
  JSONArray source = array(event, name);
  // A generated pre timeline is negative and ends one step before zero, and post starts one step
  // after. For length 3 and dt 50, pre is -150,-100,-50 and post is 50,100,150.
  if (source.length() == length) return source;
  JSONArray generated = new JSONArray();
  for (int i = 0; i < length; i++) generated.put((before ? i - length : i + 1) * dt);
  return generated;
 }
}
