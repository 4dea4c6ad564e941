/*
 * Keeps a rolling 14-second window of motion samples and, once an event is marked, writes a CSV
 * file with the samples from 10 s before the first mark up to the first sample at least 3 s after
 * the latest mark, followed by all event labels. sample feeds the window and triggers the dump
 * when a sample reaches dumpAt; mark opens or extends the capture. The file is written on a new
 * thread, which then prunes the directory to the 150 newest files and 50 MiB.
 */
package com.obtetra.archerytrace;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class CandidateRecorder {
    public static final long BEFORE_MS = 10_000, AFTER_MS = 3_000, KEEP_MS = 14_000;
    public static final int MAX_FILES = 150;
    public static final long MAX_BYTES = 50L * 1024 * 1024;
    /**
     * ring and times are parallel queues: each row of values matches the timestamp at the same
     * position.
     */
    private final ArrayDeque<float[]> ring = new ArrayDeque<>();
    private final ArrayDeque<Long> times = new ArrayDeque<>();
    private final File dir; private final List<String> labels = new ArrayList<>();
    /**
     * A dumpAt of -1 means no capture is pending; pendingFrom may then be negative.
     */
    private long pendingFrom = -1, dumpAt = -1;
    public CandidateRecorder(File directory) { dir = directory; }

    public synchronized void sample(WitParser.Sample sample) {
        ring.addLast(new float[]{sample.ax, sample.ay, sample.az, sample.gx, sample.gy, sample.gz,
                sample.roll, sample.pitch, sample.yaw});
        times.addLast(sample.tMs);
        // A sample at t=20,000 evicts entries older than 6,000; for a single mark, 10 s before
        // plus 3 s after fits inside this window. While a capture is pending, entries from its
        // start on stay, so marks spread further apart still get their 10 s before.
        while (!times.isEmpty() && sample.tMs - times.peekFirst() > KEEP_MS
                && (dumpAt < 0 || times.peekFirst() < pendingFrom)) { times.pollFirst(); ring.pollFirst(); }
        if (dumpAt >= 0 && sample.tMs >= dumpAt) dump();
    }

    public synchronized void mark(long tMs, String event) {
        // Commas and newlines are replaced so the label stays one CSV row, with empty fields
        // placing the text under the event column.
        labels.add("E," + tMs + ",,,,,,,,,," + event.replace(',', ';').replace('\n', ' '));
        // Only the first mark sets the start; later marks push dumpAt, so marks at 5,000 and 7,000
        // give a start of -5,000 and dumpAt 10,000.
        if (dumpAt < 0) pendingFrom = tMs - BEFORE_MS;
        dumpAt = Math.max(dumpAt, tMs + AFTER_MS);
    }

    private void dump() {
        if (dir == null) { reset(); return; }
        StringBuilder sb = new StringBuilder(
                "type,t_ms,ax_g,ay_g,az_g,gx_dps,gy_dps,gz_dps,roll_deg,pitch_deg,yaw_deg,event\n");
        Iterator<Long> time = times.iterator();
        for (float[] row : ring) {
            long tMs = time.next();
            if (tMs < pendingFrom) continue;
            sb.append("S,").append(tMs);
            for (float value : row) sb.append(',').append(String.format(Locale.ROOT, "%.4f", value));
            sb.append(",\n");
        }
        for (String label : labels) sb.append(label).append('\n');
        String content = sb.toString();
        // Any label containing "shot" names the file with _shot, otherwise _reject.
        boolean confirmed = labels.toString().contains("shot");
        String name = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date())
                + (confirmed ? "_shot" : "_reject") + ".csv";
        // Content and name are already built, so state resets before the write and a new capture
        // can begin at once.
        reset();
        new Thread(() -> {
            try {
                dir.mkdirs();
                try (FileWriter writer = new FileWriter(new File(dir, name))) { writer.write(content); }
                File[] files = dir.listFiles();
                if (files == null) return;
                // newest first, so the oldest files are removed
                Arrays.sort(files, (left, right) -> Long.compare(right.lastModified(), left.lastModified()));
                long total = 0;
                for (int i = 0; i < files.length; i++) {
                    total += files[i].length();
                    // Deletes every file from index 150 on, and every file from the one whose
                    // running total first exceeds 50 MiB.
                    if (i >= MAX_FILES || total > MAX_BYTES) files[i].delete();
                }
            } catch (Exception ignored) {}
        }).start();
    }

    private void reset() { labels.clear(); pendingFrom = -1; dumpAt = -1; }
}
