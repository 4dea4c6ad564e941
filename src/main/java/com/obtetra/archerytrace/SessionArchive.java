/*
 * Keeps archery sessions, held as JSON, in SQLite. Each session becomes a metadata row, and each
 * of its shots becomes a row whose summary is stored apart from its diagnostic trace keys. The
 * first open imports the legacy JSON file, or records that the archive is null. Mutating methods
 * are synchronized and bump a revision counter. Callers pass that revision back so stale writes
 * are refused. Reads rebuild the JSON by walking slot-ordered cursors. apply() merges sensor
 * events through SensorSessionEvent and rewrites only the sessions whose text changed.
 */
package com.obtetra.archerytrace;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.AtomicFile;
import android.util.Log;

import java.io.File;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class SessionArchive extends SQLiteOpenHelper {
    /**
     * Keys that save() moves out of each shot object into the trace column. shot() merges them
     * back only when a trace read is requested, so plain reads omit them.
     */
    private static final String[] TRACE_KEYS = {
            "motion", "pose", "gyro_bias_dps", "tilt_x", "tilt_y", "yaw_deg", "yaw_c", "pitch_deg",
            "mag_b", "pos_x", "pos_y", "pos_z", "posp_x", "posp_y", "posp_z", "post_yaw", "post_pitch",
            "traj_x", "traj_y", "trace_t", "post_t", "window"
    };

    /**
     * Created lazily from the application context and shared for the life of the process.
     */
    private static SessionArchive instance;

    private final AtomicFile legacyFile;
    private final SharedPreferences preferences;
    private final ExecutorService edits = Executors.newSingleThreadExecutor();
    /**
     * Cached by open() once initialization has succeeded, so a failed legacy import is retried on
     * the next call.
     */
    private SQLiteDatabase database;
    /**
     * Mirrors the single archive row: false means the archive is null, true means it is a
     * (possibly empty) array.
     */
    private boolean present;
    private volatile boolean ready;
    /**
     * Volatile so revision() and reply() can read it, but it is only incremented inside
     * synchronized methods after a write commits.
     */
    private volatile long revision;

    static synchronized SessionArchive get(Context context) {
        if (instance == null) instance = new SessionArchive(context.getApplicationContext());
        return instance;
    }

    private SessionArchive(Context context) {
        super(context, "sessions.db", null, 1);
        setWriteAheadLoggingEnabled(true);
        legacyFile = new AtomicFile(new File(context.getFilesDir(), "sessions.json"));
        preferences = context.getSharedPreferences("session_archive", Context.MODE_PRIVATE);
        // Ready if the flag was saved earlier, or if a legacy file or its AtomicFile ".bak" backup
        // exists to import.
        ready = preferences.getBoolean("ready", false) || legacyFile.getBaseFile().exists() ||
                new File(legacyFile.getBaseFile().getPath() + ".bak").exists();
    }

    @Override public void onConfigure(SQLiteDatabase database) {
        // Needed for the ON DELETE CASCADE on shots to take effect, so that deleting session rows
        // in replace() and deleteSession() also removes their shots.
        database.setForeignKeyConstraintsEnabled(true);
    }

    @Override public void onCreate(SQLiteDatabase database) {
        // Holds exactly one row, written by replace(), whose 0 or 1 says whether the archive is
        // null.
        database.execSQL("CREATE TABLE archive (present INTEGER NOT NULL)");
        // slot orders the sessions; id holds identifier() text, so numeric ids are matched as
        // exact strings.
        database.execSQL("CREATE TABLE sessions (slot INTEGER PRIMARY KEY, id TEXT, metadata TEXT NOT NULL)");
        database.execSQL("CREATE INDEX session_id ON sessions(id)");
        // Shots are keyed by their session slot and 0-based position. time holds the shot's t_ms
        // in identifier() form, which writeScore() searches on.
        database.execSQL("CREATE TABLE shots (slot INTEGER NOT NULL REFERENCES sessions(slot) ON DELETE CASCADE, " +
                "ordinal INTEGER NOT NULL, time TEXT, summary TEXT NOT NULL, trace TEXT, PRIMARY KEY(slot, ordinal))");
        database.execSQL("CREATE INDEX shot_time ON shots(slot, time)");
    }

    @Override public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Only schema version 1 exists, so any upgrade fails loudly instead of guessing at a
        // migration.
        throw new IllegalStateException("Unsupported session database upgrade");
    }

    long revision() {
        return revision;
    }

    boolean ready() {
        return ready;
    }

    /**
     * Edits run one at a time, in submission order, on a single background thread.
     */
    void enqueueEdit(Runnable edit) {
        edits.execute(edit);
    }

    synchronized void markReady() {
        ready = true;
        // apply() persists asynchronously, but the in-memory flag is already set for ready()
        // callers.
        preferences.edit().putBoolean("ready", true).apply();
    }

    void saveGear(String gearJson) throws Exception {
        // Parsing and reserializing rejects malformed gear with a JSONException before anything is
        // stored. apply() reads this value back.
        preferences.edit().putString("gear", new JSONObject(gearJson).toString()).apply();
    }

    /**
     * A present archive row means the store was already initialized. Without one, the legacy file
     * is imported, or the archive is marked null.
     */
    private SQLiteDatabase open() throws Exception {
        if (database != null) return database;
        SQLiteDatabase opened = getWritableDatabase();
        try (Cursor cursor = opened.rawQuery("SELECT present FROM archive", null)) {
            if (cursor.moveToFirst()) {
                present = cursor.getInt(0) != 0;
                database = opened;
                return opened;
            }
        }

        JSONArray legacy = null;
        File source = legacyFile.getBaseFile();
        if (source.exists() || new File(source.getPath() + ".bak").exists()) {
            // AtomicFile.readFully falls back to the ".bak" backup when that exists. A literal
            // null document leaves legacy as null, so the archive is recorded as absent.
            String raw = new String(legacyFile.readFully(), StandardCharsets.UTF_8);
            if (!raw.trim().equals("null")) legacy = new JSONArray(raw);
        }
        replace(opened, legacy);
        database = opened;
        return opened;
    }

    /**
     * Limb stability is refreshed on the incoming array before anything is stored. Then one
     * transaction clears all sessions (their shots cascade), saves each element at slot equal to
     * its index, and rewrites the archive flag.
     */
    private void replace(SQLiteDatabase database, JSONArray sessions) throws Exception {
        if (sessions != null) SensorSessionEvent.refreshLimbStability(sessions);
        database.beginTransaction();
        try {
            database.delete("sessions", null, null);
            if (sessions != null) {
                for (int session = 0; session < sessions.length(); session++) {
                    save(database, session, sessions.get(session));
                }
            }
            database.delete("archive", null, null);
            database.execSQL("INSERT INTO archive VALUES (?)", new Object[]{sessions == null ? 0 : 1});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        // Updated only after the commit, so a failed transaction leaves the in-memory flag
        // matching the database.
        present = sessions != null;
    }

    /**
     * Upserts one session at the given slot and diffs its shots against the stored rows. The
     * session is copied by reparsing, so the caller's object is not modified.
     */
    private static void save(SQLiteDatabase database, long slot, Object session) throws Exception {
        JSONObject object = session instanceof JSONObject ? new JSONObject(session.toString()) : null;
        JSONArray shots = object == null ? null : object.optJSONArray("shots");
        // The metadata keeps an empty shots array as a marker that the session has shots. Readers
        // refill it from the shots table.
        if (shots != null) object.put("shots", new JSONArray());
        ContentValues values = new ContentValues();
        values.put("slot", slot);
        // Non-object sessions, or those without a numeric id, leave id null and cannot be found by
        // the id-based methods.
        if (object != null && object.opt("id") instanceof Number) values.put("id", identifier(object.getDouble("id")));
        values.put("metadata", object == null ? encode(session) : object.toString());
        String[] slotArgs = {Long.toString(slot)};
        // Updating first and inserting only when no row matched keeps the existing session row in
        // place.
        if (database.update("sessions", values, "slot=?", slotArgs) == 0) {
            database.insertOrThrow("sessions", null, values);
        }
        // A session without a shots array must not keep old shot rows. Otherwise readAll() would
        // meet unexpected rows for this slot.
        if (shots == null) {
            database.delete("shots", "slot=?", slotArgs);
            return;
        }
        try (Cursor shot = database.rawQuery("SELECT ordinal, time, summary, trace FROM shots " +
                "WHERE slot=? ORDER BY ordinal", slotArgs)) {
            // Walks the stored rows for this slot alongside the new shots and writes only the
            // ordinals whose time, summary or trace differ.
            boolean existing = shot.moveToFirst();
            for (int ordinal = 0; ordinal < shots.length(); ordinal++) {
                Object value = shots.get(ordinal);
                String time = null;
                String summary;
                String trace = null;
                if (value instanceof JSONObject) {
                    JSONObject shotObject = (JSONObject) value;
                    JSONObject diagnostic = new JSONObject();
                    for (String key : TRACE_KEYS) {
                        // remove() strips each trace key from the copy, so the summary holds only
                        // the non-diagnostic fields.
                        if (shotObject.has(key)) diagnostic.put(key, shotObject.remove(key));
                    }
                    // Only a numeric t_ms becomes a time, which writeScore() then uses to locate
                    // the shot.
                    if (shotObject.opt("t_ms") instanceof Number) {
                        time = identifier(shotObject.getDouble("t_ms"));
                    }
                    summary = shotObject.toString();
                    if (diagnostic.length() > 0) trace = diagnostic.toString();
                } else {
                    summary = encode(value);
                }
                // The cursor advances only when its row matched this ordinal. For example, with
                // stored ordinals 0–2 and four new shots, ordinal 3 finds the cursor exhausted and
                // is always written.
                boolean aligned = existing && shot.getInt(0) == ordinal;
                boolean matches = aligned &&
                        Objects.equals(time, shot.getString(1)) &&
                        summary.equals(shot.getString(2)) &&
                        Objects.equals(trace, shot.getString(3));
                if (!matches) {
                    ContentValues data = new ContentValues();
                    data.put("slot", slot);
                    data.put("ordinal", ordinal);
                    data.put("time", time);
                    data.put("summary", summary);
                    data.put("trace", trace);
                    database.replaceOrThrow("shots", null, data);
                }
                if (aligned) existing = shot.moveToNext();
            }
        }
        // Removes stored shots beyond the new length. For example, with five stored shots and
        // three new ones, ordinals 3 and 4 are deleted.
        database.delete("shots", "slot=? AND ordinal>=?",
                new String[]{Long.toString(slot), Integer.toString(shots.length())});
    }

    /**
     * Wrapping the value in an array gives the JSON form of any value, including quoted strings
     * and null. Stripping the brackets then leaves that literal; for example, ["abc"] becomes
     * "abc" with its quotes.
     */
    private static String encode(Object value) {
        String wrapped = new JSONArray().put(value).toString();
        return wrapped.substring(1, wrapped.length() - 1);
    }

    private static String identifier(double value) {
        // Maps -0.0 to 0 so both give "0.0". Integral ids come out as, for example, "12.0", and
        // every lookup must use this same form.
        return Double.toString(value == 0 ? 0 : value);
    }

    /**
     * Expects the summary at column and the trace at column + 1. Trace keys are copied back into
     * the parsed summary only when it is an object and a trace is stored.
     */
    private static Object shot(Cursor shot, int column, boolean trace) throws Exception {
        Object value = new JSONTokener(shot.getString(column)).nextValue();
        if (trace && value instanceof JSONObject && !shot.isNull(column + 1)) {
            JSONObject shotObject = (JSONObject) value;
            JSONObject diagnostic = new JSONObject(shot.getString(column + 1));
            Iterator<String> keys = diagnostic.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                shotObject.put(key, diagnostic.get(key));
            }
        }
        return value;
    }

    private static JSONArray shots(SQLiteDatabase database, long slot, boolean trace) throws Exception {
        JSONArray value = new JSONArray();
        try (Cursor shot = database.rawQuery("SELECT " + (trace ? "summary, trace" : "summary") +
                " FROM shots WHERE slot=? ORDER BY ordinal", new String[]{Long.toString(slot)})) {
            while (shot.moveToNext()) value.put(shot(shot, 0, trace));
        }
        return value;
    }

    /**
     * Merges two cursors, both ordered by slot, in a single pass. Each session consumes the shot
     * rows that share its slot. This relies on save() leaving no shot rows for sessions without a
     * shots array, so the shot cursor never lags behind.
     */
    private JSONArray readAll(SQLiteDatabase database, boolean trace) throws Exception {
        if (!present) return null;
        JSONArray sessions = new JSONArray();
        String shotColumns = trace ? "slot, summary, trace" : "slot, summary";
        try (Cursor session = database.rawQuery("SELECT slot, metadata FROM sessions ORDER BY slot", null);
             Cursor shot = database.rawQuery("SELECT " + shotColumns + " FROM shots ORDER BY slot, ordinal", null)) {
            boolean shotReady = shot.moveToFirst();
            while (session.moveToNext()) {
                long slot = session.getLong(0);
                Object value = new JSONTokener(session.getString(1)).nextValue();
                if (value instanceof JSONObject && ((JSONObject) value).optJSONArray("shots") != null) {
                    JSONArray shots = ((JSONObject) value).getJSONArray("shots");
                    while (shotReady && shot.getLong(0) == slot) {
                        shots.put(shot(shot, 1, trace));
                        shotReady = shot.moveToNext();
                    }
                }
                sessions.put(value);
            }
        }
        return sessions;
    }

    /**
     * Loads every session but fills in shots only for live or prepared sessions, or those whose
     * sensorId matches an event's sid. The other sessions keep their empty shots arrays.
     */
    synchronized boolean apply(List<JSONObject> events) throws Exception {
        SQLiteDatabase database = open();
        Set<String> eventSessions = new HashSet<>();
        for (JSONObject event : events) eventSessions.add(event.getString("sid"));
        JSONArray sessions = new JSONArray();
        List<Long> slots = new ArrayList<>();
        List<String> previous = new ArrayList<>();
        long nextSlot = 0;
        try (Cursor rows = database.rawQuery("SELECT slot, metadata FROM sessions ORDER BY slot", null)) {
            while (rows.moveToNext()) {
                long slot = rows.getLong(0);
                Object value = new JSONTokener(rows.getString(1)).nextValue();
                if (value instanceof JSONObject && ((JSONObject) value).optJSONArray("shots") != null) {
                    JSONObject session = (JSONObject) value;
                    if (session.optBoolean("live") || session.optBoolean("prepared") ||
                            eventSessions.contains(session.optString("sensorId"))) {
                        session.put("shots", shots(database, slot, true));
                    }
                }
                slots.add(slot);
                // Captured after the shots are filled in, so the later comparison sees only the
                // changes made by the events.
                previous.add(value.toString());
                sessions.put(value);
                // Stored slots may have gaps after deleteSession(), so new sessions are placed
                // after the highest slot, not at the list size.
                nextSlot = slot + 1;
            }
        }

        JSONObject gear = new JSONObject(preferences.getString("gear", "{}"));
        boolean changed = false;
        for (JSONObject event : events) changed |= SensorSessionEvent.apply(sessions, event, gear);
        // When no event changed anything, nothing is written and the revision stays the same.
        if (!changed) return false;

        database.beginTransaction();
        try {
            for (int session = 0; session < sessions.length(); session++) {
                Object value = sessions.get(session);
                // Only new or changed sessions are saved. This keeps the sessions whose shots were
                // never loaded, and are still empty here, from losing their stored shot rows.
                if (session >= slots.size() || !previous.get(session).equals(value.toString())) {
                    SensorSessionEvent.refreshLimbStability(new JSONArray().put(value));
                    save(database, session < slots.size() ? slots.get(session) : nextSlot++, value);
                }
            }
            if (!present) database.execSQL("UPDATE archive SET present=1");
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        present = true;
        revision++;
        return true;
    }

    /**
     * A revision mismatch means another write happened since the caller last read, so nothing is
     * replaced and false is returned. A literal null document marks the archive as absent.
     */
    synchronized boolean writeFromUi(String sessionsJson, long expectedRevision) throws Exception {
        if (expectedRevision != revision) return false;
        replace(open(), sessionsJson.trim().equals("null") ? null : new JSONArray(sessionsJson));
        revision++;
        return true;
    }

    /**
     * Requires a numeric id and a shots array. The session is then stored at the lowest slot
     * already holding that id, or appended at one past the highest slot.
     */
    synchronized boolean writeSession(String sessionJson, long expectedRevision) throws Exception {
        if (expectedRevision != revision) return false;
        JSONObject session = new JSONObject(sessionJson);
        if (!(session.opt("id") instanceof Number) || session.optJSONArray("shots") == null) {
            throw new IllegalArgumentException("Invalid session");
        }
        SQLiteDatabase database = open();
        long slot;
        // The inner COALESCE gives 0 for an empty table (-1 + 1). For example, with slots 0 and 2
        // and no matching id, the session goes to slot 3.
        try (Cursor existing = database.rawQuery("SELECT COALESCE((SELECT MIN(slot) FROM sessions WHERE id=?), " +
                "(SELECT COALESCE(MAX(slot),-1)+1 FROM sessions))", new String[]{identifier(session.getDouble("id"))})) {
            if (!existing.moveToFirst()) throw new IllegalStateException("Session slot unavailable");
            slot = existing.getLong(0);
        }
        SensorSessionEvent.refreshLimbStability(new JSONArray().put(session));
        database.beginTransaction();
        try {
            save(database, slot, session);
            if (!present) database.execSQL("UPDATE archive SET present=1");
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        present = true;
        revision++;
        return true;
    }

    /**
     * Returns true even when no session had this id, but the revision advances only when rows were
     * actually deleted (their shots cascade).
     */
    synchronized boolean deleteSession(double id, long expectedRevision) throws Exception {
        if (expectedRevision != revision) return false;
        if (open().delete("sessions", "id=?", new String[]{identifier(id)}) > 0) revision++;
        return true;
    }

    /**
     * Has no revision check. It edits the result of the first shot whose session id and time
     * match, and refuses candidate shots. A null result removes the field, and the trace column is
     * left untouched.
     */
    synchronized boolean writeScore(double sessionId, double shotTime, JSONObject result) throws Exception {
        SQLiteDatabase database = open();
        try (Cursor shot = database.rawQuery("SELECT shots.slot, shots.ordinal, shots.summary FROM shots " +
                "JOIN sessions ON sessions.slot=shots.slot WHERE sessions.id=? AND shots.time=? " +
                "ORDER BY shots.slot, shots.ordinal LIMIT 1", new String[]{identifier(sessionId), identifier(shotTime)})) {
            if (!shot.moveToFirst()) return false;
            String slot = shot.getString(0);
            String ordinal = shot.getString(1);
            JSONObject summary = new JSONObject(shot.getString(2));
            if (summary.optBoolean("candidate")) return false;
            if (result == null) summary.remove("result");
            else summary.put("result", result);
            ContentValues data = new ContentValues();
            data.put("summary", summary.toString());
            database.update("shots", data, "slot=? AND ordinal=?", new String[]{slot, ordinal});
            revision++;
            return true;
        }
    }

    synchronized JSONArray backupSessions() throws Exception {
        return readAll(open(), true);
    }

    /**
     * Streams the full trace history as JSON text without building it in memory. The lock is held
     * only for the revision checks and open(), so the second check throws
     * ConcurrentModificationException if any write happened while streaming.
     */
    void writeDebugHistory(Writer output, long expectedRevision) throws Exception {
        SQLiteDatabase database;
        synchronized (this) {
            checkDebugRevision(expectedRevision);
            database = open();
            if (!present) {
                output.write("null");
                return;
            }
        }
        output.write('[');
        boolean firstSession = true;
        try (Cursor session = database.rawQuery("SELECT slot, metadata FROM sessions ORDER BY slot", null);
             Cursor shot = database.rawQuery("SELECT slot, summary, trace FROM shots ORDER BY slot, ordinal", null)) {
            boolean shotReady = shot.moveToFirst();
            while (session.moveToNext()) {
                if (!firstSession) output.write(',');
                firstSession = false;
                String metadata = session.getString(1);
                Object value = new JSONTokener(metadata).nextValue();
                // Non-object sessions, and sessions without shots, are written exactly as stored.
                if (!(value instanceof JSONObject) || ((JSONObject) value).optJSONArray("shots") == null) {
                    output.write(metadata);
                    continue;
                }

                long slot = session.getLong(0);
                JSONObject object = (JSONObject) value;
                object.remove("shots");
                String prefix = object.toString();
                // Drops the closing brace of the metadata object so that a shots member can be
                // appended. The comma is skipped when the object is otherwise empty.
                output.write(prefix, 0, prefix.length() - 1);
                if (object.length() != 0) output.write(',');
                output.write("\"shots\":[");
                boolean firstShot = true;
                while (shotReady && shot.getLong(0) == slot) {
                    if (!firstShot) output.write(',');
                    firstShot = false;
                    String summary = shot.getString(1);
                    String trace = shot.getString(2);
                    if (trace == null) {
                        output.write(summary);
                    } else {
                        // Joins the summary and trace objects as text. For example, {"a":1} and
                        // {"pose":2} become {"a":1,"pose":2}. The comma is skipped when the
                        // summary is {}. This works because save() only stores a trace for object
                        // shots.
                        output.write(summary, 0, summary.length() - 1);
                        if (summary.length() > 2) output.write(',');
                        output.write(trace, 1, trace.length() - 1);
                    }
                    shotReady = shot.moveToNext();
                }
                output.write("]}");
            }
        }
        output.write(']');
        synchronized (this) {
            checkDebugRevision(expectedRevision);
        }
    }

    private void checkDebugRevision(long expectedRevision) {
        if (revision != expectedRevision) throw new ConcurrentModificationException();
    }

    synchronized String read(boolean trace) {
        try {
            Object sessions = readAll(open(), trace);
            // With a trace, the value goes out as a JSON string holding the array's text, not as a
            // nested array.
            if (trace && sessions != null) sessions = ((JSONArray) sessions).toString();
            return reply(sessions);
        } catch (Exception failure) {
            // Failures are logged and reported as ok:false, never thrown to the caller.
            Log.e("ArcheryTraceArchive", "Could not read session archive", failure);
            return "{\"ok\":false}";
        }
    }

    synchronized String readSession(double id) {
        try {
            SQLiteDatabase database = open();
            try (Cursor session = database.rawQuery("SELECT slot, metadata FROM sessions WHERE id=? ORDER BY slot LIMIT 1",
                    new String[]{identifier(id)})) {
                // An unknown id still replies ok, with a null value.
                if (!session.moveToFirst()) return reply(null);
                JSONObject value = new JSONObject(session.getString(1));
                if (value.optJSONArray("shots") != null) {
                    value.put("shots", shots(database, session.getLong(0), true));
                }
                return reply(value);
            }
        } catch (Exception failure) {
            Log.e("ArcheryTraceArchive", "Could not read session", failure);
            return "{\"ok\":false}";
        }
    }

    /**
     * Every reply carries the current revision, which callers pass back as expectedRevision on
     * their next write.
     */
    private String reply(Object sessions) throws Exception {
        return new JSONObject().put("ok", true).put("revision", revision)
                .put("value", sessions == null ? JSONObject.NULL : sessions).toString();
    }
}
