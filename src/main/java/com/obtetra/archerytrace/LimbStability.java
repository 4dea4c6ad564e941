/*
 * Scores how steady a limb was during a fixed span before a reference time. dispersion turns timed
 * quaternions into an RMS angle from their mean orientation. score maps that angle to 0 to 100,
 * using a scale chosen by the metric that metric picks from the limb name.
 */
package com.obtetra.archerytrace;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;
import java.util.function.IntToDoubleFunction;

final class LimbStability {
    static final int ELBOW_METRIC = 5, WRIST_METRIC = 6;
    private static final int START_MS = -1_200, END_MS = -200;

    static int metric(String limb) { return "codo".equals(limb) ? ELBOW_METRIC : "cuerda".equals(limb) ? WRIST_METRIC : 4; }

    static long score(double degrees, int metric) {
        double scaleDegrees = metric == ELBOW_METRIC ? .65 : 1.5;
        // 1.5 degrees on a non-elbow metric gives 100 times e to the minus 1, about 37; zero
        // degrees gives 100.
        return Math.round(100 * Math.exp(-degrees / scaleDegrees));
    }

    /**
     * timeAt supplies each sample's time in ms and vectorAt its quaternion; non-increasing times,
     * gaps over 150 ms or a null vector return NaN.
     */
    static double dispersion(int count, IntToDoubleFunction timeAt, IntFunction<double[]> vectorAt) {
        List<double[]> vectors = new ArrayList<>();
        double[] signed = new double[4];
        double firstTime = Double.NaN, lastTime = Double.NEGATIVE_INFINITY, previousTime = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < count; i++) {
            double time = timeAt.applyAsDouble(i);
            if (!Double.isFinite(time) || time <= previousTime) return Double.NaN;
            previousTime = time;
            if (time < START_MS) continue;
            if (time > END_MS) break;
            if (!vectors.isEmpty() && time - lastTime > 150) return Double.NaN;
            double[] vector = vectorAt.apply(i);
            if (vector == null) return Double.NaN;
            if (vectors.isEmpty()) firstTime = time;
            // q and -q are the same rotation, so each quaternion is aligned with the first before
            // summing.
            double sign = vectors.isEmpty() || dot(vectors.get(0), vector) >= 0 ? 1 : -1;
            for (int part = 0; part < 4; part++) signed[part] += sign * vector[part];
            vectors.add(vector); lastTime = time;
        }
        // Needs 10 samples covering from within 125 ms of -1,200 to within 125 ms of -200.
        if (vectors.size() < 10 || firstTime > START_MS + 125 || lastTime < END_MS - 125) return Double.NaN;
        double norm = Math.sqrt(dot(signed, signed)), sum = 0;
        for (double[] vector : vectors) {
            double cosine = Math.min(1, Math.abs(dot(signed, vector)) / norm);
            // Angle between each quaternion and the mean direction, squared for the RMS.
            double degrees = Math.toDegrees(2 * Math.acos(cosine));
            sum += degrees * degrees;
        }
        return Math.sqrt(sum / vectors.size());
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2] + a[3] * b[3];
    }
}
