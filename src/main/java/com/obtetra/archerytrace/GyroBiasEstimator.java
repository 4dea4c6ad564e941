/*
 * Estimates a constant gyroscope bias while the sensor is held still. add keeps about two seconds
 * of steady, gravity-aligned readings. Every 250 ms it compares the integrated gyro rates with the
 * rotation shown by the reported orientation over the same span. The difference per second is
 * stored in x, y and z, and valid is set, only when quarter-window estimates agree with it. pause
 * drops the window but keeps the last result; reset clears both.
 */
package com.obtetra.archerytrace;

import java.util.ArrayDeque;

final class GyroBiasEstimator {
    private static final class Reading {
        long t; double gx, gy, gz; double[] q;
    }

    private final ArrayDeque<Reading> window = new ArrayDeque<>();
    double x, y, z; boolean valid; private long lastUpdate = -1;
    private static final long WINDOW_MS = 2_000, UPDATE_MS = 250;

    void reset() { pause(); x = y = z = 0; valid = false; lastUpdate = -1; }
    void pause() { window.clear(); }

    void add(WitParser.Sample s) {
        double accelNorm = Math.sqrt(s.ax * s.ax + s.ay * s.ay + s.az * s.az);
        double gyroNorm = Math.sqrt(s.gx * s.gx + s.gy * s.gy + s.gz * s.gz);
        // The negated comparisons also reject NaN. Acceleration magnitude must lie between 0.9 and
        // 1.1 and the gyro norm must be under 6, otherwise the window restarts.
        if (!(accelNorm > 0.9) || !(accelNorm < 1.1) || !(gyroNorm < 6)
                || !Float.isFinite(s.roll) || !Float.isFinite(s.pitch) || !Float.isFinite(s.yaw)) {
            pause(); return;
        }
        double[] q = orientation(s.roll, s.pitch, s.yaw);
        // Third row of the quaternion's rotation matrix applied to the acceleration, giving its
        // vertical component; the next check requires it to lie within 15 degrees of the full
        // vector.
        double gravity = 2 * (q[1] * q[3] - q[0] * q[2]) * s.ax + 2
                * (q[2] * q[3] + q[0] * q[1]) * s.ay + (1 - 2 * (q[1] * q[1]
                + q[2] * q[2])) * s.az;
        if (gravity / accelNorm < Math.cos(Math.toRadians(15))) { pause(); return; }
        Reading last = window.peekLast();
        // Time going backwards or a gap over 100 ms restarts the window.
        if (last != null && (s.tMs <= last.t || s.tMs - last.t > 100)) pause();
        Reading first, previous = null;
        Reading reading = new Reading(); reading.t = s.tMs; reading.gx = s.gx; reading.gy = s.gy; reading.gz = s.gz; reading.q = q;
        window.addLast(reading); while (window.size() > 1 && s.tMs - window.peekFirst().t > WINDOW_MS) window.removeFirst();
        first = window.peekFirst();
        long duration = reading.t - first.t;
        // An attempt needs at least 1,900 ms of data, 20 readings and 250 ms since the previous
        // attempt.
        if (duration < 1_900 || window.size() < 20 || s.tMs - lastUpdate < UPDATE_MS) return;
        // Set before the checks that can still reject, so a rejected attempt also waits 250 ms.
        lastUpdate = s.tMs;
        double[] endpoint = rotationVector(first.q, reading.q);
        // More than half a degree of net rotation over the window means the sensor moved.
        if (norm(endpoint[0], endpoint[1], endpoint[2]) > .5) return;
        double[][] segments = new double[4][3];
        int segmentCount = 0; double gx = 0, gy = 0, gz = 0, hx = 0, hy = 0, hz = 0;
        for (Reading item : window) {
            if (previous != null) {
                double dt = (item.t - previous.t) / 1_000d;
                gx += (previous.gx + item.gx) * .5 * dt; gy += (previous.gy + item.gy) * .5 * dt;
                gz += (previous.gz + item.gz) * .5 * dt; hx += (previous.gx + item.gx) * .5 * dt;
                hy += (previous.gy + item.gy) * .5 * dt; hz += (previous.gz + item.gz) * .5 * dt;
                // When a segment reaches a quarter of the window's duration, its own bias is
                // stored and a new segment starts at this reading; with a 2,000 ms window a
                // segment closes about every 500 ms, at most four.
                if (item.t - first.t >= duration / 4 && segmentCount < segments.length) {
                    double[] partial = rotationVector(first.q, item.q);
                    double seconds = (item.t - first.t) / 1_000d;
                    segments[segmentCount++] = new double[]{
                            (hx - partial[0]) / seconds, (hy - partial[1]) / seconds, (hz - partial[2]) / seconds};
                    first = item; hx = hy = hz = 0;
                }
            }
            previous = item;
        }
        double span = duration / 1_000d;
        // Bias is the integrated gyro angle minus the actual rotation, divided by the span in
        // seconds.
        double bx = (gx - endpoint[0]) / span, by = (gy - endpoint[1]) / span,
                bz = (gz - endpoint[2]) / span;
        // Requires at least three segment estimates, and each must lie within 0.25 of the overall
        // bias.
        if (norm(bx, by, bz) > 3 || segmentCount < 3) return;
        for (int i = 0; i < segmentCount; i++)
            if (norm(segments[i][0] - bx, segments[i][1] - by, segments[i][2] - bz) > .25) return;
        // A bias under 0.25 in norm is stored as zero.
        if (norm(bx, by, bz) < .25) bx = by = bz = 0;
        x = bx; y = by; z = bz; valid = true;
    }

    private static double norm(double px, double py, double pz) {
        return Math.sqrt(px * px + py * py + pz * pz);
    }

    /**
     * Converts roll, pitch and yaw in degrees to a unit quaternion ordered w, x, y, z.
     */
    static double[] orientation(double roll, double pitch, double yaw) {
        yaw = Math.toRadians(yaw) / 2; pitch = Math.toRadians(pitch) / 2; roll = Math.toRadians(roll) / 2;
        double cy = Math.cos(yaw), sy = Math.sin(yaw), cp = Math.cos(pitch),
                sp = Math.sin(pitch), cr = Math.cos(roll), sr = Math.sin(roll);
        return new double[]{cr * cp * cy + sr * sp * sy, sr * cp * cy - cr * sp * sy,
                cr * sp * cy + sr * cp * sy, cr * cp * sy - sr * sp * cy};
    }

    /**
     * Returns the rotation from r to w as axis times angle in degrees. The sign flip picks the
     * shorter of the two equivalent quaternions; from identity to a 90-degree turn about x gives
     * about {90, 0, 0}.
     */
    private static double[] rotationVector(double[] r, double[] w) {
        double sign = (r[0] * w[0] + r[1] * w[1] + r[2] * w[2] + r[3] * w[3]) < 0 ? -1 : 1;
        double[] q = {sign * (r[0] * w[0] + r[1] * w[1] + r[2] * w[2] + r[3] * w[3]),
                sign * (r[0] * w[1] - r[1] * w[0] - r[2] * w[3] + r[3] * w[2]),
                sign * (r[0] * w[2] + r[1] * w[3] - r[2] * w[0] - r[3] * w[1]),
                sign * (r[0] * w[3] - r[1] * w[2] + r[2] * w[1] - r[3] * w[0])};
        double length = norm(q[1], q[2], q[3]);
        double k = length > 1e-12 ? Math.toDegrees(2 * Math.atan2(length, q[0])) / length : 0;
        return new double[]{q[1] * k, q[2] * k, q[3] * k};
    }
}
