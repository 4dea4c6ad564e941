package com.obtetra.archerytrace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** In-memory motion buffer stored as integer sensor counts. */
final class SensorMotion {

    private static final double ANGLE_SCALE = 0.0054931640625;

    private final List<Long> times = new ArrayList<>();
    private final List<int[]> accelCounts = new ArrayList<>();
    private final List<int[]> angles = new ArrayList<>();
    private final List<int[]> gyro = new ArrayList<>();

    void add(long tMs, double ax, double ay, double az, double roll,
             double pitch, double yaw, double gx, double gy, double gz) {
        times.add(tMs);
        accelCounts.add(counts(ax, ay, az, 2_048));
        angles.add(counts(roll, pitch, yaw, 32_768.0 / 180.0));
        gyro.add(counts(gx, gy, gz, 16.384));
    }

    Map<String, Object> data() {
        Map<String, Object> out = new HashMap<>();
        out.put("version", 1);
        out.put("t", times);
        out.put("accel", accelCounts);
        out.put("angles", angles);
        out.put("gyro", gyro);
        Map<String, Object> scales = new HashMap<>();
        scales.put("accel", 1.0 / 2_048.0);
        scales.put("angles", ANGLE_SCALE);
        scales.put("gyro", 0.06103515625);
        out.put("scales", scales);
        return out;
    }

    /** Angular dispersion of the recorded orientations. */
    double anchorDispersion() {
        return LimbStability.dispersion(times.size(), index -> times.get(index).doubleValue(),
                index -> {
                    int[] value = angles.get(index);
                    return GyroBiasEstimator.orientation(
                            value[0] * ANGLE_SCALE,
                            value[1] * ANGLE_SCALE,
                            value[2] * ANGLE_SCALE);
                });
    }

    private static int[] counts(double x, double y, double z, double scale) {
        return new int[]{
                (int) Math.round(x * scale),
                (int) Math.round(y * scale),
                (int) Math.round(z * scale),
        };
    }
}
