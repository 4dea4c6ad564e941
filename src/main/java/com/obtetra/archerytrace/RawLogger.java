package com.obtetra.archerytrace;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/**
 * Writes a BLE sensor stream, plus event rows, to a CSV file.
 */
public final class RawLogger {

    public static final String HEADER =
            "t_ms,ax_g,ay_g,az_g,gx_dps,gy_dps,gz_dps,roll_deg,pitch_deg,yaw_deg,event";

    // Written through a 64 KiB buffer.
    private BufferedWriter out;
    private File file;

    // Reused across samples.
    private final StringBuilder buf = new StringBuilder(160);

    /** Open a new CSV in `dir`. Returns the file, or null if storage failed. */
    public synchronized File open(File dir, String name) {
        close();
        try {
            if (!dir.exists() && !dir.mkdirs()) return null;
            file = new File(dir, name + ".csv");
            out = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(file, false),
                            StandardCharsets.UTF_8),
                    65536);
            out.write(HEADER);
            out.write('\n');
            return file;
        } catch (Exception e) {
            close();
            return null;
        }
    }

    public synchronized boolean isOpen() { return out != null; }

    public synchronized File file() { return file; }

    public synchronized void sample(WitParser.Sample s) {
        if (out == null) return;
        buf.setLength(0);
        buf.append(s.tMs);
        appendFloat(s.ax); appendFloat(s.ay); appendFloat(s.az);
        appendFloat(s.gx); appendFloat(s.gy); appendFloat(s.gz);
        appendFloat(s.roll); appendFloat(s.pitch); appendFloat(s.yaw);
        buf.append(",\n");
        try { out.append(buf); }
        catch (Exception e) { close(); }
    }

    private void appendFloat(float v) {
        buf.append(',').append(String.format(Locale.ROOT, "%.4f", v));
    }

    /** Writes an event row; commas and newlines in the text are replaced. */
    public synchronized void event(long tMs, String event) {
        if (out == null) return;
        try {
            out.write(tMs + ",,,,,,,,,,"
                    + event.replace(',', ';').replace('\n', ' ') + "\n");
        } catch (Exception e) {
            close();
        }
    }

    /** Push buffered rows to disk. Keeps the file open so later rows append. */
    public synchronized void flush() {
        try { if (out != null) out.flush(); }
        catch (Exception ignored) {}
    }

    public synchronized void close() {
        try {
            if (out != null) { try { out.flush(); } finally { out.close(); } }
        } catch (Exception ignored) {}
        out = null;
    }

    /**
     * Keeps the `keep` newest files in `dir` and deletes the older ones.
     */
    public static void prune(File dir, int keep) {
        if (dir == null) return;
        File[] files = dir.listFiles();
        if (files == null || files.length <= keep) return;
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (int i = keep; i < files.length; i++) files[i].delete();
    }
}
