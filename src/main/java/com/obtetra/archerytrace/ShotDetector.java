/*
 * Turns a stream of accelerometer and gyroscope samples from an archery sensor into shot events.
 * onSample takes each sample. With sensorPlace on the bow, it keeps a gravity estimate and
 * integrates the aim's yaw and pitch around gravity and a learned line of fire. It opens a
 * candidate on a large acceleration spike, then confirms or rejects it about 1.5 s later from jolt
 * direction, post-shot vibration, tilt and pre-shot stillness. For string or elbow it hands off to
 * onSampleLimb, which checks peak, gyro and rotation. Both paths share the 7 s history, the single
 * candidate slot, the gyro bias estimator and the series counter endIndex, and a confirmed shot is
 * emitted 2.5 s after its start so the post-shot trace is already recorded.
 */
package com.obtetra.archerytrace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Detección de disparos a partir de las muestras del sensor. Con el sensor
 *  en el arco se sigue la puntería (yaw/pitch) y un tiro se confirma por
 *  golpe horizontal, vibración posterior, vuelco y quietud previa; en cuerda
 *  o codo se usa una firma de pico, giro y rotación. */
public final class ShotDetector {

    /**
     * Receives each confirmed shot as a map of named fields. In the bow path it also receives the
     * live aim at most every 50 ms of sample time: yaw relative to the zero, pitch, whether the
     * raw gyro magnitude is under HOLD_DPS, and how long it has stayed so.
     */
    public interface Listener {
        void onShot(Map<String, Object> shot);
        void onLive(double yaw, double pitch, boolean still, long holdMs);
    }
    /**
     * Called on the thread that delivers samples while the detector's lock is held, since onSample
     * is synchronized and every callback comes from inside it.
     */
    private final Listener listener;

    public ShotDetector(Listener listener) {
        this.listener = listener;
    }

    /** Recibe los candidatos descartados con su causa. */
    public interface RejectSink {
        void onReject(long t, String reason);
    }
    /**
     * Optional; while it is null, rejected candidates and their reasons are simply dropped.
     */
    public RejectSink rejectSink;
    private void reject(long t, String reason) {
        if (rejectSink != null) rejectSink.onReject(t, reason);
    }
    /** Lugar del sensor ("arco" por defecto; "cuerda" y "codo" usan la ruta sin mira). */
    public String sensorPlace = "arco";
    /** Último tiro confirmado en la ruta sin mira. */
    private long wristLastShot = -1L;

    /**
     * The default bow spike, in g: thresholdMg starts at this times 1000, and a spike needs
     * | |a| - 1 g | above thresholdMg.
     */
    public static final double SPIKE_G = 1.5;
    public static final double WRIST_SPIKE_G = 8.0;
    public static final long SPIKE_WINDOW_MS = 80;
    public static final double WRIST_RING_DPS = 250;
    public static final double WRIST_ROT_DEG = 25;
    private static final double WRIST_SHORT_RING_DPS = 180;
    private static final double WRIST_SHORT_ROT_DEG = 7;
    private static final double WRIST_SHORT_HOLD_DPS = 20;
    private static final double WRIST_SHORT_POST_DPS = 20;
    private static final double WRIST_SHORT_POST_RISE_DPS = 12;
    private static final double WRIST_SLOW_HOLD_DPS = 5;
    private static final double WRIST_PRE_DPS = 12;
    public static final double RING_DPS = 15;
    public static final double SETTLE_DPS = 25;
    public static final double TILT_AFTER_DEG = 20;
    public static final double BORE_COS = 0.7;
    public static final double HORIZ_FRAC = 0.6;
    public static final double WRIST_HOLD_DPS = 25;
    public static final double HOLD_DPS = 25;
    public static final double HOLD_MAX_DPS = 80;
    public static final long HOLD_MIN_MS = 500;
    public static final double MAX_ELEV_DEG = 35;
    public static final double MAX_TILT_DEG = 30;
    /**
     * Minimum time after the last emitted bow shot before a new spike may open a candidate.
     */
    public static final long REFRACTORY_MS = 3000;
    public static final long WRIST_REFRACTORY_MS = 4000;
    public static final long POST_CHECK_MS = 1500;
    public static final long WRIST_CHECK_MS = 600;
    public static final long STILL_WINDOW_MS = 1000;
    public static final long HOLD_MAX_MS = 600000;
    private static final long LONG_HOLD_MS = 30000;
    private static final double BORDERLINE_HORIZ = 0.50;
    /**
     * Length of the pre-shot trace, delay from spike start to emission, and the idle time after a
     * shot that closes a series.
     */
    static final long PRE_MS = 3000, POST_MS = 2500, END_GAP_MS = 45_000;
    private static final double REST_DPS = 0.3, QUIET_DPS = 5;
    private static final double ELBOW_HOLD_DPS = 8;

    public int boreAxis = 1;
    public int boreSign = 1;
    public double thresholdMg = SPIKE_G * 1000;

    /**
     * One history entry; yaw and pitch are filled only by the bow path, and mag is |a| in milli-g.
     */
    static final class Pt {
        long t;
        double yaw, pitch, mag, gyro;
        /** Aceleración (g) y giro (dps) brutos. */
        double ax, ay, az, gx, gy, gz;
        /** Ángulos del sensor. */
        double sensorRoll, sensorPitch, sensorYaw;
        /** Bias del giroscopio en dps en el momento de la muestra. */
        double biasX, biasY, biasZ;
        boolean biasValid;
        /** "Arriba" estimado por la gravedad. */
        double ux, uy, uz;
    }
    /**
     * State of one possible shot from the start of its spike until it is emitted or rejected; t is
     * the spike start, not the peak.
     */
    static final class Cand {
        long t, holdMs;
        boolean holdOk, confirmed;
        double horiz, peak;
        String info = "";
        double preMean;
        double[] up;  // orientación del arco al golpear (gravedad)
        /** Media del acelerómetro durante el tramo quieto (referencia empuje). */
        double[] holdAcc;
    }
    /**
     * At most one candidate is open at a time; while it is open, new spikes are ignored and the
     * bias estimator is paused.
     */
    private Cand cand;
    /**
     * Samples in arrival order, trimmed to the last 7 s; every window helper below scans only this
     * list, so windows reaching further back see nothing.
     */
    private final List<Pt> hist = new ArrayList<>();
    /** Estimación del bias del giroscopio. */
    private final GyroBiasEstimator bias = new GyroBiasEstimator();
    /**
     * Unit vector along the acceleration measured at rest, used as "up" for the aim axes and the
     * horizontal projections.
     */
    private double ux = 1, uy = 0, uz = 0;
    /** Eje de tiro aprendido (perpendicular a la gravedad). */
    private double bx = 0, by = 1, bz = 0;
    /**
     * Until the first learnBore, the elevation gate and the line-of-fire evidence are skipped.
     */
    private boolean boreLearned = false;
    /**
     * Live and emitted yaw are reported relative to yawZero, which is taken once per series from a
     * still stretch or at emission.
     */
    private double yaw = 0, pitch = 0, yawZero = 0;
    private long lastT = -1, steadySince = -1, lastShot = -1, lastLive = 0;
    private long zeroAt = -1;
    /**
     * needZero asks for a new yaw zero; tandaCounted makes endIndex advance only once per series.
     */
    private boolean needZero = true, tandaCounted = false;
    /**
     * Holds the steadySince value of the still segment last used for zeroing, so one segment sets
     * the zero only once.
     */
    private long zeroSeg = -2;
    public int endIndex = 0;
    /**
     * Gravity direction of the first confirmed shot of the series, the reference for
     * orientationOk.
     */
    private double[] tandaUp = null;
    /**
     * Long.MIN_VALUE / 2 keeps t - lastReject from overflowing, which t - Long.MIN_VALUE would do,
     * and lets the first rejection through.
     */
    private long lastReject = Long.MIN_VALUE / 2;

    /** EMA de velocidad angular (constante de 0,25 s). */
    private double gyroEma = 100;
    /**
     * stillSince marks the start of the current EMA-still segment; stillFrom and stillEnd keep the
     * last finished one for holdLength.
     */
    private long stillSince = -1, stillFrom = -1, stillEnd = Long.MIN_VALUE / 2;
    private long brokenHold = 0, brokenAt = Long.MIN_VALUE / 2;

    /** Olvida el último tiro de la ruta sin mira. */
    public void resetWrist() { wristLastShot = -1; }

    /** Limpia todo el estado de seguimiento sin tocar thresholdMg. */
    public synchronized void resetTracking() {
        // The sensor place, the limb path's last shot time, endIndex and rejectSink survive this
        // reset.
        hist.clear();
        ux = 1; uy = 0; uz = 0; boreLearned = false;
        // The bore starts on the configured axis and sign.
        bx = boreAxis == 0 ? boreSign : 0; by = boreAxis == 1 ? boreSign : 0; bz = boreAxis == 2 ? boreSign : 0;
        yawZero = 0; yaw = 0; pitch = 0;
        zeroAt = -1; lastShot = -1; steadySince = -1; lastT = -1; lastLive = 0;
        needZero = true; tandaCounted = false; zeroSeg = -2; tandaUp = null; cand = null;
        gyroEma = 100; stillSince = -1; stillFrom = -1; stillEnd = Long.MIN_VALUE / 2;
        brokenHold = 0; brokenAt = Long.MIN_VALUE / 2; lastReject = Long.MIN_VALUE / 2;
        // The bias estimate is rebuilt from scratch after any reset.
        bias.reset();
    }

    /** Procesa una muestra; cuerda y codo van por onSampleLimb. */
    public synchronized void onSample(WitParser.Sample s) {
        // String and elbow take a separate path that does not touch gravity, yaw or pitch.
        if ("cuerda".equals(sensorPlace) || "codo".equals(sensorPlace)) {
            onSampleLimb(s); return;
        }
        long t = s.tMs;
        // A timestamp that does not advance, or a gap over 2 s, throws away all tracking state,
        // because the integration and time windows assume an ordered, continuous stream.
        if (lastT >= 0 && (t <= lastT || t - lastT > 2000)) resetTracking();
        // Step in seconds, clamped to 0..0.1, so one late sample cannot add more than 0.1 s of
        // rotation.
        double dt = lastT < 0 ? 0 : Math.max(0, Math.min(0.1, (t - lastT) / 1000.0));
        lastT = t;

        double accMag = Math.sqrt(s.ax * s.ax + s.ay * s.ay + s.az * s.az);
        double gyro = Math.sqrt(s.gx * s.gx + s.gy * s.gy + s.gz * s.gz);
        // Samples are fed to the bias estimator only while no candidate is open; during a possible
        // shot the estimator is paused instead.
        if (cand == null) bias.add(s); else bias.pause();

        // Gravedad: primera muestra directa, luego filtro lento con |a| cerca de 1 g.
        if (accMag > 0.9 && accMag < 1.1) {
            // The first accepted sample sets gravity directly; after that each one moves it 3 %,
            // and samples outside 0.9..1.1 g are ignored as motion.
            double k = hist.isEmpty() ? 1 : 0.03;
            ux += (s.ax / accMag - ux) * k;
            uy += (s.ay / accMag - uy) * k;
            uz += (s.az / accMag - uz) * k;
            // The blend shortens the vector, so it is rescaled to unit length each time.
            double n = Math.sqrt(ux * ux + uy * uy + uz * uz);
            ux /= n; uy /= n; uz /= n;
        }

        // Eje lateral (eje de tiro × arriba).
        double cx = by * uz - bz * uy, cy = bz * ux - bx * uz, cz = bx * uy - by * ux;
        // When the bore is nearly parallel to up the cross product is tiny, and it is used
        // unnormalised rather than divided by about zero.
        double cn = Math.sqrt(cx * cx + cy * cy + cz * cz);
        if (cn > 0.001) { cx /= cn; cy /= cn; cz /= cn;}

        // Bias-corrected rates; the estimator's x, y and z are subtracted axis by axis.
        double wx = s.gx - bias.x, wy = s.gy - bias.y, wz = s.gz - bias.z;
        // Yaw is the negated rate about up and pitch the rate about the lateral axis, both in
        // degrees because the rates are in dps.
        yaw += (-(wx * ux + wy * uy + wz * uz)) * dt;
        pitch += (wx * cx + wy * cy + wz * cz) * dt;
        // On samples within 5 % of 1 g, pitch is pulled 1 % toward the bore's elevation from
        // gravity, which bounds drift from the integration.
        if (accMag > 0.95 && accMag < 1.05) {
            double down = bx * ux + by * uy + bz * uz;
            double el = Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, down))));
            pitch += (el - pitch) * 0.01;
        }

        // af = dt/0.25 gives roughly a 0.25 s time constant; for example, dt 0.02 gives af 0.08,
        // and any step of 0.25 s or more replaces the EMA outright.
        double af = Math.min(1, dt / 0.25);
        gyroEma += (gyro - gyroEma) * af;
        // The end of an EMA-still segment is recorded in stillFrom and stillEnd before stillSince
        // is cleared.
        if (gyroEma < HOLD_DPS) { if (stillSince < 0) stillSince = t; }
        else {
            if (stillSince >= 0) { stillFrom = stillSince; stillEnd = t; }
            stillSince = -1;
        }

        // The sample keeps the bias in force at that moment, so emit can re-integrate with one
        // fixed bias later.
        Pt p = new Pt();
        p.t = t; p.yaw = yaw; p.pitch = pitch; p.mag = accMag * 1000; p.gyro = gyro;
        p.ax = s.ax; p.ay = s.ay; p.az = s.az;
        p.gx = s.gx; p.gy = s.gy; p.gz = s.gz;
        p.ux = ux; p.uy = uy; p.uz = uz;
        p.sensorRoll = s.roll; p.sensorPitch = s.pitch; p.sensorYaw = s.yaw;
        p.biasX = bias.x; p.biasY = bias.y; p.biasZ = bias.z; p.biasValid = bias.valid;
        hist.add(p);
        while (!hist.isEmpty() && t - hist.get(0).t > 7000) hist.remove(0);

        // Over 45 s since the last shot with no zero taken since then starts a new series: new
        // zero, new count and new orientation reference.
        if (lastShot >= 0 && t - lastShot > END_GAP_MS && zeroAt <= lastShot) {
            needZero = true; tandaCounted = false; tandaUp = null;
        }
        double dev = Math.abs(accMag - 1);
        // Only one candidate at a time; spikes while one is open only raise its peak.
        if (cand == null && dev > thresholdMg / 1000) {
            if (lastShot < 0 || t - lastShot > REFRACTORY_MS) {
                // The candidate time is the start of the spike, which may be up to 80 ms before
                // this sample.
                long t0 = startOfSpike(t);
                long hold = holdLength(t0);
                // 1) Arco en reposo demasiado tiempo: no es un tiro.
                String gate = null;
                // A hold over 10 minutes, or over 30 s with mean rotation under 0.3 dps from 5 s
                // to 1 s before the spike, means the bow was lying still rather than drawn.
                if (hold > HOLD_MAX_MS
                        || (hold > LONG_HOLD_MS && meanGyro(t0 - 5000, t0 - 1000) < REST_DPS)) {
                    gate = "arco en reposo " + (hold / 1000) + " s";
                } else if (boreLearned) {
                    // 2) Arco no levantado: elevación de la puntería fuera de rango.
                    double down = bx * ux + by * uy + bz * uz;
                    double elev = Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, down))));
                    // Elevation is the angle between the learned bore and the horizontal plane;
                    // beyond ±35° the bow is taken as not raised.
                    if (Math.abs(elev) > MAX_ELEV_DEG)
                        gate = String.format(Locale.ROOT, "arco no levantado (puntería a %.0f°)", elev);
                }
                if (gate != null) {
                    // Gate rejections are reported at most once per second so a burst of spikes
                    // produces one message.
                    if (t - lastReject > 1000) { lastReject = t; reject(t0, gate); }
                } else {
                    cand = new Cand();
                    cand.t = t0;
                    cand.holdMs = hold;
                    cand.peak = dev;
                    // Copy of up at the spike, used for tilt, the horizontal projections and the
                    // series orientation check.
                    cand.up = new double[]{ux, uy, uz};
                    // Mean acceleration from 530 ms to 30 ms before the spike, removed below so
                    // only the change caused by the shot is measured.
                    cand.holdAcc = holdMean(cand.t);
                    // Giro medio 30–280 ms antes del golpe.
                    cand.preMean = meanGyro(t0 - 280, t0 - 30);
                    String stillReason = stillBefore(t0);
                    // Needs a still last second before the spike and a hold of at least 500 ms.
                    cand.holdOk = stillReason == null && cand.holdMs >= HOLD_MIN_MS;
                    // Fracción del empuje perpendicular a la gravedad (horizontal).
                    double ex = s.ax - cand.holdAcc[0], ey = s.ay - cand.holdAcc[1],
                           ez = s.az - cand.holdAcc[2];
                    // Component of the change along up, that is, its vertical part.
                    double eHoriz = ux * ex + uy * ey + uz * ez;
                    double eTot = Math.sqrt(ex * ex + ey * ey + ez * ez);
                    // Fraction of the change perpendicular to gravity, 0..1; for example, a change
                    // of 0.6 g sideways and 0.8 g vertical gives 1.0 total and horiz 0.6, exactly
                    // HORIZ_FRAC.
                    cand.horiz = eTot < 1e-6 ? 0
                        : Math.sqrt(Math.max(0, eTot * eTot - eHoriz * eHoriz)) / eTot;
                }
            }
        }
        // steadySince follows the raw gyro magnitude, unlike stillSince which follows the EMA, and
        // drives the zero and the live hold time.
        if (gyro < HOLD_DPS) { if (steadySince < 0) steadySince = t; }
        else {
            if (steadySince >= 0) { brokenHold = t - steadySince; brokenAt = t; }
            steadySince = -1;
        }

        if (cand != null) {
            // The peak keeps rising for 80 ms after the spike start.
            if (t - cand.t <= SPIKE_WINDOW_MS) cand.peak = Math.max(cand.peak, dev);
            // Judged once, 1.5 s after the spike start, when the post-shot windows used below are
            // in the history.
            if (!cand.confirmed && t - cand.t >= POST_CHECK_MS) {
                // Firma del golpe: golpe horizontal, vibración posterior,
                // vuelco y quietud previa.
                double vibMean = meanGyro(cand.t + 80, cand.t + 500);
                // Zero when no settled samples exist 1.0 to 1.5 s after the spike, so such a shot
                // fails the tilt test.
                double tilt = tiltAfter(cand);
                boolean jolt = cand.horiz >= HORIZ_FRAC;
                // For example, preMean 4 and vibMean 30: postUp holds since 30 > 19, and strong
                // holds since 30 ≥ 22.
                boolean postUp = vibMean > cand.preMean + RING_DPS;
                boolean tiltOk = tilt >= TILT_AFTER_DEG;
                // Línea de tiro: solo con el eje ya aprendido.
                double boreCos = 0; boolean boreOk = false;
                if (boreLearned) { boreCos = joltBoreCos(cand); boreOk = boreCos >= BORE_COS; }
                boolean strong = vibMean >= cand.preMean * 3 + 10;
                boolean longHold = cand.holdMs > LONG_HOLD_MS;
                // Stability for long holds additionally asks for a quiet 250 ms before the spike
                // and strong vibration.
                boolean holdOk = cand.holdOk && cand.preMean < QUIET_DPS && strong;
                // After a long, stable hold with tilt, a horizontal fraction of 0.50 is enough for
                // the jolt.
                if (longHold && holdOk && tiltOk && cand.horiz >= BORDERLINE_HORIZ)
                    jolt = true;
                // Indicios adicionales al golpe y la vibración.
                int evidence = (cand.holdOk ? 1 : 0) + (tiltOk ? 1 : 0)
                       + (boreOk ? 1 : 0) + (strong ? 1 : 0);
                // The same text goes into rejections and into the "sig" field of an emitted shot.
                cand.info = String.format(Locale.ROOT,
                    "golpe horizontal %.2f%s, vibración %.0f°/s sobre %.0f%s, vuelco %.0f°%s, sostenido %d ms%s",
                    cand.horiz, jolt ? "✓" : "✗", vibMean, cand.preMean,
                    postUp ? (strong ? "✓✓" : "✓") : "✗", tilt, tiltOk ? "✓" : "✗",
                    cand.holdMs, cand.holdOk ? "✓" : "✗")
                    + (boreLearned ? String.format(Locale.ROOT, ", línea de tiro %.2f%s", boreCos, boreOk ? "✓" : "✗") : "");
                // Checks run in order and the first failing one gives the reason: too much motion
                // before the spike, long hold without stability, weak signature, then a change of
                // orientation within the series.
                if (cand.preMean >= HOLD_MAX_DPS){
                    reject(cand.t, "movimiento previo excesivo: " + cand.info);
                    cand = null;
                } else if (longHold && !holdOk) {
                    reject(cand.t, "tramo largo sin estabilidad: " + cand.info);
                    cand = null;
                } else if (!jolt || !postUp || evidence < 1) {
                    reject(cand.t, "firma insuficiente: " + cand.info);
                    cand = null;
                } else if (!orientationOk(cand.up)) {
                    reject(cand.t, "orientación distinta a la tanda: " + cand.info);
                    cand = null;
                } else cand.confirmed = true;
            }
            // Emission waits 2.5 s from the spike start so the post-shot trace exists.
            if (cand != null && cand.confirmed && t - cand.t >= POST_MS) {
                // The bore is updated before emit because emit uses it for the aim trace and the
                // forward vector.
                learnBore(cand);
                emit(cand);
                needZero = false;
                lastShot = cand.t;
                cand = null;
                // The still timer restarts after a shot, so the next zero and the live hold time
                // need a new steady stretch.
                steadySince = -1;
            }
        }

        // Milliseconds since the raw gyro last went over HOLD_DPS, zero while moving.
        long stillMs = steadySince >= 0 ? t - steadySince : 0;
        // The zero is taken after 500 ms of stillness, only while no candidate is open, and at
        // most once per steady segment.
        if (needZero && cand == null && stillMs >= HOLD_MIN_MS && zeroSeg != steadySince) {
            yawZero = yaw;
            zeroAt = t;
            zeroSeg = steadySince;
            // The first zero of a series advances the series index.
            if (!tandaCounted) { endIndex++; tandaCounted = true; }
        }
        // Live updates are throttled to one per 50 ms of sample time.
        if (t - lastLive >= 50) {
            lastLive = t;
            listener.onLive(yaw - yawZero, pitch, gyro < HOLD_DPS, stillMs);
        }
    }

    // ─────────────── Sensor en cuerda/codo (sin mira) ───────────────
    /** Cuerda y codo comparten la lógica; cambian solo los umbrales de pico,
     *  giro y rotación. */
    private void onSampleLimb(WitParser.Sample s) {
        boolean elbow = "codo".equals(sensorPlace);
        // Elbow uses 0.8 g, 75 dps and 12°; string uses 8 g, 250 dps and 25°.
        double spike = elbow ? 0.8 : WRIST_SPIKE_G, ring = elbow ? 75 : WRIST_RING_DPS;
        double rot = elbow ? 12 : WRIST_ROT_DEG;
        long t = s.tMs;
        // The same continuity rule as the bow path applies, and it clears the shared state.
        if (lastT >= 0 && (t <= lastT || t - lastT > 2000)) resetTracking();
        lastT = t;
        double accMag = Math.sqrt(s.ax * s.ax + s.ay * s.ay + s.az * s.az);
        double gyro = Math.sqrt(s.gx * s.gx + s.gy * s.gy + s.gz * s.gz);
        // As in the bow path, the bias estimator is paused while a candidate is open.
        if (cand == null) bias.add(s); else bias.pause();
        // Yaw and pitch stay 0 in this path.
        Pt p = new Pt();
        p.t = t; p.mag = accMag * 1000; p.gyro = gyro;
        p.ax = s.ax; p.ay = s.ay; p.az = s.az;
        p.gx = s.gx; p.gy = s.gy; p.gz = s.gz;
        p.sensorRoll = s.roll; p.sensorPitch = s.pitch; p.sensorYaw = s.yaw;
        p.biasX = bias.x; p.biasY = bias.y; p.biasZ = bias.z; p.biasValid = bias.valid;
        hist.add(p);
        while (!hist.isEmpty() && t - hist.get(0).t > 7000) hist.remove(0);

        double dev = Math.abs(accMag - 1);
        // El codo necesita 2 s de historia previa antes de aceptar un pico.
        boolean ready = !elbow || hist.get(0).t <= t - 2000;
        // The elbow also needs the oldest history sample to be at least 2 s old, so the pre-shot
        // windows have data.
        if (cand == null && dev > spike && ready) {
            // Uses its own last-shot time and a 4 s refractory period, separate from the bow path.
            if (wristLastShot < 0 || t - wristLastShot > WRIST_REFRACTORY_MS) {
                long t0 = startOfSpike(t);
                cand = new Cand();
                cand.t = t0;
                cand.peak = dev;
                cand.up = new double[]{ux, uy, uz};
                cand.holdAcc = holdMean(t0);
                // Mean rotation from 500 ms to 250 ms before the spike.
                cand.preMean = meanGyro(t0 - 500, t0 - 250);
            }
        }
        if (cand != null) {
            if (t - cand.t <= SPIKE_WINDOW_MS) cand.peak = Math.max(cand.peak, dev);
            // Judged 600 ms after the spike start, when the window up to +600 ms is filled.
            if (!cand.confirmed && t - cand.t >= WRIST_CHECK_MS) {
                double peakGyro = maxGyro(cand.t - 600, cand.t + 600);
                double rotRange = maxAngleRange(cand.t - 300, cand.t + 300);
                double vibAfter = meanGyro(cand.t + 80, cand.t + 500);
                // Mean, not maximum, gyro magnitude from 2 s to 0.4 s before the spike.
                double quietMean = meanGyro(cand.t - 2000, cand.t - 400);
                String label = elbow ? "codo" : "muñeca";
                boolean bigRot = peakGyro >= ring;
                boolean bigShake = rotRange >= rot;
                // The elbow needs a quiet base under 8 dps; the string needs under 25 dps over the
                // long window and under 12 dps just before.
                boolean cleanBase = elbow ? quietMean < ELBOW_HOLD_DPS
                    : quietMean < WRIST_HOLD_DPS && cand.preMean < WRIST_PRE_DPS;
                // Muñeca rápida: quietud previa limpia y giro corto pero fuerte.
                boolean limbShot = !elbow && hist.get(0).t <= cand.t - 2000
                    && quietMean < (bigShake ? WRIST_SLOW_HOLD_DPS : WRIST_SHORT_HOLD_DPS)
                    && rotRange >= WRIST_SHORT_ROT_DEG && peakGyro >= WRIST_SHORT_RING_DPS
                    && vibAfter >= Math.max(WRIST_SHORT_POST_DPS,
                        cand.preMean + WRIST_SHORT_POST_RISE_DPS);
                cand.info = String.format(Locale.ROOT,
                    "%s: pico %.1fg, giro %.0f°/s, rotación %.0f°, quietud previa %.1f°/s, post %.0f°/s sobre %.0f",
                    label, cand.peak, peakGyro, rotRange, quietMean, vibAfter, cand.preMean);
                // Motion before the spike rejects first; otherwise a shot needs both a strong gyro
                // peak and a large rotation, or the short-wrist pattern.
                if (!cleanBase) {
                    reject(cand.t, label + " en movimiento antes del golpe: " + cand.info);
                    cand = null;
                } else if ((bigRot && bigShake) || limbShot) cand.confirmed = true;
                else { reject(cand.t, label + " firma insuficiente: " + cand.info); cand = null; }
            }
            if (cand != null && cand.confirmed && t - cand.t >= POST_MS) {
                // A gap over 45 s from the previous shot advances the series index; the first shot
                // after a reset does not.
                if (wristLastShot >= 0 && cand.t - wristLastShot > END_GAP_MS)
                    endIndex++;
                emit(cand);
                wristLastShot = cand.t;
                cand = null;
            }
        }
    }

    /**
     * Largest gyro magnitude in [t0, t1], or 0 when no sample falls there.
     */
    private double maxGyro(long t0, long t1) {
        double m = 0;
        for (Pt p : hist) if (p.t >= t0 && p.t <= t1) m = Math.max(m, p.gyro);
        return m;
    }

    /** Máxima variación de ángulo en los tres ejes del sensor, corrigiendo
     *  el salto de ±180°. */
    private double maxAngleRange(long t0, long t1) {
        // For each Euler angle, sums a ±360 offset across wraps and takes max minus min; the
        // largest range over the three axes is returned.
        double max = 0;
        for (int i = 0; i < 3; i++) {
            double offset = 0, previous = Double.NaN, minValue = 0, maxValue = 0;
            boolean have = false;
            for (Pt p : hist) {
                if (p.t < t0 || p.t > t1) continue;
                double raw = i == 0 ? p.sensorRoll : i == 1 ? p.sensorPitch : p.sensorYaw;
                if (!Double.isNaN(previous)) {
                    double jump = raw - previous;
                    // For example, 179° then -179°: the jump of -358 adds 360, giving 181, so the
                    // range is 2° rather than 358°.
                    if (jump > 180) offset -= 360;
                    else if (jump < -180) offset += 360;
                }
                previous = raw;
                double value = raw + offset;
                if (!have) minValue = maxValue = value;
                else {
                    minValue = Math.min(minValue, value);
                    maxValue = Math.max(maxValue, value);
                }
                have = true;
            }
            if (have) max = Math.max(max, maxValue - minValue);
        }
        return max;
    }

    /** Quietud en el segundo previo al golpe: null si es suficiente, si no
     *  la causa. */
    private String stillBefore(long t0) {
        // Looks at the window from t0 - 1030 ms up to, not including, t0 - 30 ms.
        double sum = 0, peak = 0;
        int n = 0;
        long first = Long.MAX_VALUE;
        for (Pt p : hist) {
            if (p.t < t0 - 30 && p.t >= t0 - 1030) {
                sum += p.gyro;
                peak = Math.max(peak, p.gyro);
                n++;
                first = Math.min(first, p.t);
            }
        }
        // Needs at least 10 samples, and the earliest one at least 800 ms before t0 - 30 ms.
        if (n < 10 || t0 - 30 - first < 800) return "poca historia";
        double mean = sum / n;
        if (mean >= HOLD_DPS)
            return String.format(Locale.ROOT, "giro medio %.1f°/s", mean);
        if (peak >= HOLD_MAX_DPS)
            return String.format(Locale.ROOT, "giro máx %.1f°/s", peak);
        return null;
    }

    /**
     * Current EMA-still time up to t0, or the last segment if it ended within 180 ms of the latest
     * sample, else 0.
     */
    private long holdLength(long t0) {
        if (stillSince >= 0) return Math.max(0, t0 - stillSince);
        // For example, still from 10000 and ended at 12100, with a spike at 12090 and the latest
        // sample at 12150: 50 ≤ 180 gives a hold of 2090 ms.
        if (lastT - stillEnd <= 180 && stillFrom >= 0)
            return Math.max(0, t0 - stillFrom);
        return 0;
    }

    /** Inicio del pico: retrocede hasta 80 ms mientras la aceleración se
     *  aleja más de 0.3 g de 1 g. */
    private long startOfSpike(long tPeak) {
        // Scans backwards from the newest sample, which is the spike sample itself.
        long start = tPeak;
        for (int i = hist.size() - 1; i >= 0; i--) {
            Pt p = hist.get(i);
            if (tPeak - p.t > SPIKE_WINDOW_MS) break;
            // Stops at the first sample within 0.3 g of 1 g, so start is the earliest sample of
            // the contiguous run of deviation within 80 ms.
            if (Math.abs(p.mag / 1000 - 1) > 0.3) start = p.t; else break;
        }
        return start;
    }

    /** Media del acelerómetro durante el tramo quieto antes del golpe. */
    private double[] holdMean(long tPeak) {
        // Window from tPeak - 530 ms up to tPeak - 30 ms.
        double sx = 0, sy = 0, sz = 0;
        int n = 0;
        for (Pt p : hist) {
            if (p.t < tPeak - 30 && p.t >= tPeak - 530) {
                sx += p.ax; sy += p.ay; sz += p.az; n++;
            }
        }
        // With no samples, the unit up vector stands in for the mean at rest.
        if (n == 0) return new double[]{ux, uy, uz};
        return new double[]{sx / n, sy / n, sz / n};
    }

    /**
     * Half-open window (t0, t1]; returns 0 when empty, so any test of the form "greater than"
     * fails on missing data.
     */
    private double meanGyro(long t0, long t1) {
        double s = 0; int n = 0;
        for (Pt p : hist) if (p.t > t0 && p.t <= t1) { s += p.gyro; n++; }
        return n == 0 ? 0 : s / n;
    }

    /** Cambio de la dirección de la gravedad entre 1 y 1.5 s tras el golpe. */
    private double tiltAfter(Cand c) {
        // Mean acceleration direction 1.0 to 1.5 s after the spike, compared with up at the spike.
        double ax = 0, ay = 0, az = 0, var = 0; int n = 0;
        for (Pt p : hist) {
            if (p.t >= c.t + 1000 && p.t <= c.t + 1500) {
                ax += p.ax; ay += p.ay; az += p.az;
                var += (p.mag / 1000 - 1) * (p.mag / 1000 - 1);
                n++;
            }
        }
        // An RMS deviation of |a| from 1 g above 0.3 g means the bow is still moving, and the tilt
        // is reported as 0.
        if (n == 0 || Math.sqrt(var / n) > 0.3) return 0;
        double length = Math.sqrt(ax * ax + ay * ay + az * az);
        double dot = ax * c.up[0] + ay * c.up[1] + az * c.up[2];
        // The dot product is divided by the mean's length; up is unit, so this is the cosine of
        // the angle between them.
        return Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, dot / length))));
    }

    /** Coseno con signo entre el empuje horizontal del golpe (perpendicular
     *  a g) y el eje de tiro aprendido. */
    private double joltBoreCos(Cand c) {
        // Uses the first sample at or after the spike start that is itself beyond the spike
        // threshold.
        Pt p = null;
        for (Pt q : hist)
            if (q.t >= c.t && Math.abs(q.mag / 1000 - 1) > thresholdMg / 1000) { p = q; break; }
        if (p == null) return 0;
        double ex = p.ax - c.holdAcc[0], ey = p.ay - c.holdAcc[1], ez = p.az - c.holdAcc[2];
        // Removes the vertical part of the change, leaving the horizontal push.
        double dn = c.up[0] * ex + c.up[1] * ey + c.up[2] * ez;
        double hx = ex - c.up[0] * dn, hy = ey - c.up[1] * dn, hz = ez - c.up[2] * dn;
        double hn = Math.sqrt(hx * hx + hy * hy + hz * hz);
        if (hn < 1e-6) return 0;
        // The bore is unit, so the result is a signed cosine in -1..1.
        return (hx * bx + hy * by + hz * bz) / hn;
    }

    /** La orientación del arco no debe cambiar más de MAX_TILT_DEG dentro de
     *  la tanda; el primer tiro fija la referencia. */
    private boolean orientationOk(double[] up) {
        // The first check of a series stores up as the reference and passes.
        double[] ref = tandaUp;
        if (ref == null) { tandaUp = up; return true; }
        double dot = up[0] * ref[0] + up[1] * ref[1] + up[2] * ref[2];
        // Angle between two unit vectors, allowed up to 30°.
        return Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, dot)))) <= MAX_TILT_DEG;
    }

    /** Aprende el eje de tiro desde el empuje del golpe, proyectado
     *  perpendicular a la gravedad. */
    private void learnBore(Cand c) {
        // Uses the first sample at or after the spike start, whatever its magnitude.
        Pt p = null;
        for (Pt q : hist)
            if (q.t >= c.t) { p = q; break; }
        if (p == null) return;
        double ex = p.ax - c.holdAcc[0], ey = p.ay - c.holdAcc[1], ez = p.az - c.holdAcc[2];
        double dn = c.up[0] * ex + c.up[1] * ey + c.up[2] * ez;
        double hx = ex - c.up[0] * dn, hy = ey - c.up[1] * dn, hz = ez - c.up[2] * dn;
        double hn = Math.sqrt(hx * hx + hy * hy + hz * hz);
        // Below 0.1 g of horizontal push the direction is too uncertain to use.
        if (hn < 0.1) return; // empuje casi vertical: no aprender
        // The first shot sets the bore outright; later shots move it 30 % toward the new
        // direction.
        double a = boreLearned ? 0.3 : 1.0;

        bx += (hx / hn - bx) * a;
        by += (hy / hn - by) * a;
        bz += (hz / hn - bz) * a;
        // The blended bore is projected back into the plane perpendicular to this shot's up.
        double dn2 = bx * c.up[0] + by * c.up[1] + bz * c.up[2];
        bx -= dn2 * c.up[0]; by -= dn2 * c.up[1]; bz -= dn2 * c.up[2];
        double n2 = Math.sqrt(bx * bx + by * by + bz * bz);
        // For example, bore (0,1,0) with a new direction (1,0,0) blends to (0.3,0.7,0), which
        // normalises to about (0.394,0.919,0); if the blend nearly cancels, the new direction is
        // taken instead.
        if (n2 >= 0.1) { bx /= n2; by /= n2; bz /= n2; } else { bx = hx / hn; by = hy / hn; bz = hz / hn; }
        boreLearned = true;
    }

    /** Eje de tiro aprendido. */
    public double[] bore() { return new double[]{bx, by, bz}; }

    /**
     * Samples from 1.8 s before to 2 s after the spike, in milliseconds relative to it.
     */
    private SensorMotion motionTrace(Cand c) {
        SensorMotion trace = new SensorMotion();
        long last = Long.MIN_VALUE / 2;
        for (Pt p : hist) {
            long t = p.t - c.t;
            if (t < -1800 || t > 2000) continue;
            // Keeps samples at least 20 ms apart.
            if (p.t - last < 20) continue;
            trace.add(t, p.ax, p.ay, p.az, p.sensorRoll, p.sensorPitch,
                    p.sensorYaw, p.gx, p.gy, p.gz);
            last = p.t;
        }
        return trace;
    }

    /** Trayectoria de puntería (yaw/pitch en grados) integrando el giroscopio
     *  alrededor de la gravedad y el eje de tiro aprendido, con el bias del
     *  punto de referencia dado. */
    private double[][] aimTrace(Pt anchor) {
        // Re-integrates the whole history with the current bore and each sample's own up; output
        // columns line up with hist indices.
        double[][] out = new double[2][hist.size()];
        double yawAcc = 0, pitchAcc = 0;
        for (int i = 0; i < hist.size(); i++) {
            Pt p = hist.get(i);
            double dt = i == 0 ? 0
                : Math.min(0.1, (p.t - hist.get(i - 1).t) / 1000.0);
            // One fixed bias for every sample, unlike the live integration, which used whatever
            // bias was current.
            double wx = p.gx - anchor.biasX, wy = p.gy - anchor.biasY, wz = p.gz - anchor.biasZ;
            // Eje lateral (eje de tiro × arriba) de cada muestra.
            double cx = by * p.uz - bz * p.uy, cy = bz * p.ux - bx * p.uz,
                   cz = bx * p.uy - by * p.ux;
            double cn = Math.sqrt(cx * cx + cy * cy + cz * cz);
            if (cn > 1e-3) { cx /= cn; cy /= cn; cz /= cn; }
            yawAcc += -(wx * p.ux + wy * p.uy + wz * p.uz) * dt;
            pitchAcc += (wx * cx + wy * cy + wz * cz) * dt;
            // Elevation of the bore from this sample's gravity, which seeds pitch at the first
            // point.
            double pitchAccel = Math.toDegrees(Math.asin(Math.max(-1,
                Math.min(1, bx * p.ux + by * p.uy + bz * p.uz))));
            // El primer punto toma la elevación de la gravedad; después se
            // mezcla solo con |a| cercano a 1 g.
            if (i == 0) pitchAcc = pitchAccel;
            else if (p.mag > 950 && p.mag < 1050)
                pitchAcc += (pitchAccel - pitchAcc) * 0.01;
            // Yaw starts at 0 at the oldest sample and is shifted into the live frame by emit.
            out[0][i] = yawAcc;
            out[1][i] = pitchAcc;
        }
        return out;
    }

    /**
     * Rounds to three decimals, for example 1.23456 to 1.235.
     */
    private static double r3(double v) { return Math.round(v * 1000) / 1000.0; }

    /**
     * Builds the shot map from the history around the candidate and hands it to the listener.
     */
    private void emit(Cand c) {
        List<Double> preYaw = new ArrayList<>(), prePitch = new ArrayList<>();
        List<Double> preMag = new ArrayList<>(), traceX = new ArrayList<>(), traceY = new ArrayList<>();
        // traceT is the same list as preT, so "trace_t" and "pre_t" hold one shared list.
        List<Double> preT = new ArrayList<>(), postT = new ArrayList<>(), traceT = preT;
        List<Double> postYaw = new ArrayList<>(), postPitch = new ArrayList<>(), postMag = new ArrayList<>();

        // Primer índice con t >= golpe: separa la traza previa de la posterior.
        int splitIdx = 0;
        while (splitIdx < hist.size() - 1 && hist.get(splitIdx).t < c.t) splitIdx++;
        // shotPt is the last sample before the spike start, or the first sample if none precede
        // it.
        Pt shotPt = splitIdx > 0 ? hist.get(splitIdx - 1) : hist.get(splitIdx);
        int shotIdx = splitIdx > 0 ? splitIdx - 1 : splitIdx;
        // Referencia de bias: última muestra al menos 1 s antes del golpe.
        Pt anchor = hist.get(0);
        // The bias reference is the newest sample at least 1 s before the spike, falling back to
        // the oldest sample.
        for (Pt p : hist) { if (p.t <= c.t - 1000) anchor = p; else break; }

        // Un solo campo de puntería para el gráfico completo.
        double[][] aim = aimTrace(anchor);
        // Offsets the re-integrated yaw so that at the shot sample it equals the live yaw.
        double shift = shotPt.yaw - aim[0][shotIdx];
        for (int k = 0; k < hist.size(); k++)
            aim[0][k] += shift; // continuidad: el yaw del tiro coincide con el seguido en vivo

        // Cero de yaw: media de los 500 ms previos al golpe, si hace falta recalibrar.
        if (needZero) {
            // When a zero is still needed, it is taken as the mean re-integrated yaw from 530 ms
            // to 30 ms before the spike.
            int zn = 0; double zs = 0;
            for (int k = 0; k < hist.size(); k++)
                if (hist.get(k).t >= c.t - 530 && hist.get(k).t < c.t - 30) { zs += aim[0][k]; zn++; }
            if (zn > 0) yawZero = zs / zn;
        }
        // Sums for the aim and |a| spread over the last pre-shot second.
        int n = 0; double sy = 0, sp = 0, sm = 0, sqy = 0, sqp = 0, sqm = 0;
        for (int k = 0; k < hist.size(); k++) {
            Pt p = hist.get(k);
            long t = p.t - c.t;
            // Only the last 3 s before the spike go into the traces.
            if (t < -PRE_MS) continue;
            // Indices before splitIdx are pre-shot samples; only samples strictly after the spike
            // start go into the post traces.
            if (k < splitIdx) {
                preYaw.add(r3(aim[0][k] - yawZero));
                prePitch.add(r3(aim[1][k]));
                preMag.add((double) Math.round(p.mag));
                preT.add((double) t);
                // Offsets from the aim at the shot sample, scaled by 17.45.
                traceX.add(r3((aim[0][k] - aim[0][shotIdx]) * 17.45));
                traceY.add(r3((aim[1][k] - aim[1][shotIdx]) * 17.45));
                // Deviations are taken from the aim at the shot sample, not from their own mean.
                if (t >= -1000) { // la estabilidad mide el último segundo previo
                    double dx = aim[0][k] - aim[0][shotIdx], dp = aim[1][k] - aim[1][shotIdx];
                    sy += dx; sp += dp; sqy += dx * dx; sqp += dp * dp;
                    sm += p.mag; sqm += p.mag * p.mag; n++;
                }
            } else if (t > 0) {
                postYaw.add(r3(aim[0][k] - yawZero));
                postPitch.add(r3(aim[1][k]));
                postMag.add((double) Math.round(p.mag));
                postT.add((double) t);
            }
        }

        double aimSd = 0;
        double instab = 0;
        if (n > 1) {
            sy /= n; sp /= n; sm /= n;
            // The aim spread combines the yaw and pitch standard deviations as a hypotenuse;
            // max(0, …) guards against small negative rounding.
            aimSd = Math.hypot(Math.sqrt(Math.max(0, sqy / n - sy * sy)),
                    Math.sqrt(Math.max(0, sqp / n - sp * sp)));
            // instab is the standard deviation of |a| in milli-g.
            instab = Math.sqrt(Math.max(0, sqm / n - sm * sm));
        }
        // Estabilidad: 100 % con σ 0; cae exponencialmente y a σ 3° ya roza 0.
        double stability = Math.max(0, Math.min(100, 100 * Math.exp(-aimSd / 0.5)));
        // Asentamiento: primer tramo de 250 ms con giro medio en (0, 25) dps.
        long settleMs = -1;
        // Tries 250 ms windows starting 150 ms to 2250 ms after the spike, in 50 ms steps; -1 if
        // none qualifies.
        for (long w = 150; w + 250 <= POST_MS; w += 50) {
            double m = meanGyro(c.t + w, c.t + w + 250);
            if (m > 0 && m < SETTLE_DPS) { settleMs = w; break; }
        }
        // Mean spacing of the pre trace, for example 60 samples over 1180 ms gives 20 ms.
        double sampleMs = preT.size() > 1
                ? (preT.get(preT.size() - 1) - preT.get(0)) / (preT.size() - 1)
                : 50; // cadencia media de la traza previa

        Map<String, Object> shot = new HashMap<>();
        shot.put("kind", "shot");
        shot.put("t", c.t);
        // For example, a spread of 0.5° gives 100·e⁻¹ ≈ 37, and 3° gives about 0.25, which rounds
        // to 0.
        shot.put("score", Math.round(stability));
        // Peak deviation from 1 g in milli-g.
        shot.put("peak", Math.round(c.peak * 1000));
        shot.put("instab", Math.round(instab));
        shot.put("settle", settleMs);
        shot.put("drawms", c.holdMs);
        shot.put("sig", c.info);
        shot.put("aim_sd_deg", r3(aimSd));
        shot.put("aim_dx_deg", r3(aim[0][shotIdx] - yawZero));
        shot.put("aim_dy_deg", r3(aim[1][shotIdx]));
        shot.put("gyro_bias_dps", Arrays.asList(r3(anchor.biasX), r3(anchor.biasY), r3(anchor.biasZ)));
        shot.put("gyro_bias_valid", anchor.biasValid);
        // dt is at least 1 ms; for example, a 20 ms spacing gives dt 20 and rate 50.
        shot.put("dt", Math.max(1, Math.round(sampleMs)));
        shot.put("rate", Math.round(1000.0 / Math.max(1, sampleMs)));
        // For any metric other than 4, the score and spread are replaced by values from the motion
        // trace, or null when that value is not finite.
        int metric = LimbStability.metric(sensorPlace);
        shot.put("clock", "sensor");
        shot.put("metric", metric);
        shot.put("endIdx", endIndex);
        SensorMotion motion = motionTrace(c);
        if (metric != 4) {
            double ms = motion.anchorDispersion();
            shot.put("score", Double.isFinite(ms) ? LimbStability.score(ms, metric) : null);
            shot.put("aim_sd_deg", Double.isFinite(ms) ? r3(ms) : null);
        }
        Map<String, Object> motionData = motion.data();
        // Adds the current bore and the up at the spike, so the motion data has its reference
        // axes.
        motionData.put("forward", new double[]{bx, by, bz});
        motionData.put("up", c.up);
        shot.put("motion", motionData);
        shot.put("yw2", preYaw);
        shot.put("pt", prePitch);
        shot.put("tx", traceX);
        shot.put("ty", traceY);
        shot.put("trace_t", traceT);
        shot.put("mp", preMag);
        shot.put("pre_t", preT);
        shot.put("mq", postMag);
        shot.put("post_t", postT);
        shot.put("pyw", postYaw);
        shot.put("ppt", postPitch);
        // Called once per emitted shot, while the detector lock is still held.
        listener.onShot(shot);
    }
}
