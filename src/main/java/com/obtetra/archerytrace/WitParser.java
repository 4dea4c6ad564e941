/*
 * Decodes a WitMotion IMU byte stream into timestamped acceleration, rotation-rate and angle
 * samples, and reports battery voltage. Each feed call appends a chunk to a rolling buffer and
 * scans for 0x55 headers. It decodes every complete frame into a batch and keeps an incomplete
 * trailing frame for the next call. It then spaces the batch's timestamps backwards from the
 * arrival time and delivers them in order. The buffer, the split-frame accumulator and lastT
 * persist across calls under the object's lock, and reset clears them for a new stream.
 */
package com.obtetra.archerytrace;

import java.util.ArrayList;

// Parser puro (sin Android) del protocolo binario de las IMU WitMotion.
// Acepta tramas combinadas 0x61 (acel+gyro+ángulo, 20 bytes), tramas 0x71
// (registro; se extrae el voltaje de batería) y la serie 0x50-0x5F
// (11 bytes con checksum), cuyo trío 0x51/0x52/0x53 forma una muestra.
public final class WitParser {

    // Destino de cada muestra decodificada, con la marca de tiempo en ms
    // ya corregida (ver lastT, más abajo).
    public interface Sink {
        void onSample(Sample s);
    }

    // Destino del voltaje crudo de la batería leído de la trama 0x71.
    public interface BatterySink {
        void onVoltage(int mv);
    }

    // Muestra de salida: tiempo + acel/gyro/ángulo ya escalados a unidades
    // útiles (g, °/s, °).
    public static final class Sample {
        public long tMs;
        public float ax, ay, az;   // g
        public float gx, gy, gz;   // °/s
        public float roll, pitch, yaw; // °
    }

    private final Sink sink;
    private final BatterySink battery; // destino del voltaje 0x71, ver BatterySink más arriba
    /**
     * Holds unconsumed bytes; only the first len entries are valid.
     */
    private final byte[] buf = new byte[1024];
    private int len = 0;
    /**
     * Accumulates values from 0x51/0x52/0x53 frames that may arrive in different feed calls.
     */
    private final Sample serial = new Sample();
    private boolean serialGyro;
    private boolean serialAcc;
    /**
     * Volatile so another thread can retune the spacing without taking the lock; reset restores
     * 5.0.
     */
    public volatile double periodMs = 5.0; // ~200Hz
    private final ArrayList<Sample> batch = new ArrayList<>();
    // Última marca de tiempo ya entregada al sink: fuerza que cada muestra
    // nueva salga con un tiempo estrictamente mayor que la anterior (se suma
    // 1 ms si la corrección hacia atrás la dejaría igual o retrocedida).
    private long lastT = Long.MIN_VALUE;

    public WitParser(Sink sink, BatterySink battery) { this.sink = sink; this.battery = battery; }

    // Sobrecarga sin destino de batería (descarta el voltaje).
    public WitParser(Sink sink) { this(sink, mv -> {}); }

    // Entero de 16 bits con signo, little-endian.
    private static float readSignedWord(byte[] buf, int i) {
        // The cast to short restores the sign: bytes 0x34,0x12 give 0x1234 = 4660, and 0xFF,0xFF
        // give -1.
        return (short) ((buf[i] & 0xFF) | (buf[i + 1] << 8));
    }

    // Porcentaje de batería por interpolación lineal sobre la tabla de
    // descarga; satura en 0% por debajo y en 100% por encima.
    static int batteryPercent(int mv) {
        // Example: 375 lies between 373 and 377, so the result is 20 + round(2 × 10 / 4) = 25.
        final int[] MV  = {340, 350, 368, 370, 373, 377, 379, 382, 387, 393, 396, 399};
        final int[] PCT = {0, 5, 10, 15, 20, 30, 40, 50, 60, 75, 90, 100};
        if (mv <= MV[0]) return PCT[0];
        for (int i = 1; i < MV.length; i++) {
            if (mv <= MV[i]) {
                return PCT[i - 1] + Math.round(
                        (mv - MV[i - 1]) * (float) (PCT[i] - PCT[i - 1])
                        / (MV[i] - MV[i - 1]));
            }
        }
        // Reached only above the last table entry, 399.
        return 100;
    }

    public synchronized void reset() {
        len = 0;
        batch.clear();
        lastT = Long.MIN_VALUE;
        serialGyro = false;
        serialAcc = false;
        periodMs = 5.0;
    }

    public synchronized void feed(byte[] data, long arrivalMs) {
        // Si el búfer se llena, se descarta el byte más antiguo.
        for (byte b : data) {
            // When full, each new byte shifts the whole buffer by one, so the newest 1024 bytes
            // are kept.
            if (len == buf.length) {
                len--;
                System.arraycopy(buf, 1, buf, 0, len);
            }
            buf[len++] = b;
        }
        int i = 0;
        // At least the header and type bytes are needed to choose a frame length.
        while (len - i >= 2) {
            // Bytes other than 0x55 are skipped one at a time to resynchronise after noise or a
            // lost byte.
            if ((buf[i] & 0xFF) != 0x55) { i++; continue; }
            int f = buf[i + 1] & 0xFF;
            if (f == 0x61) {
                // The loop breaks with i still at the frame start, so the partial frame stays in
                // the buffer for the next chunk.
                if (len - i < 20) break;
                Sample s = new Sample();
                s.tMs = arrivalMs; // provisional; se reescribe abajo al drenar el lote
                // Raw full scale 32768 maps to ±16 g, ±2000 °/s and ±180°; for example, raw 16384
                // gives 8 g.
                s.ax = readSignedWord(buf, i + 2) / 32768f * 16f;
                s.ay = readSignedWord(buf, i + 4) / 32768f * 16f;
                s.az = readSignedWord(buf, i + 6) / 32768f * 16f;
                s.gx = readSignedWord(buf, i + 8) / 32768f * 2000f;
                s.gy = readSignedWord(buf, i + 10) / 32768f * 2000f;
                s.gz = readSignedWord(buf, i + 12) / 32768f * 2000f;
                s.roll = readSignedWord(buf, i + 14) / 32768f * 180f;
                s.pitch = readSignedWord(buf, i + 16) / 32768f * 180f;
                s.yaw = readSignedWord(buf, i + 18) / 32768f * 180f;
                batch.add(s);
                i += 20;
            } else if (f == 0x71) {
                // Trama de registro de 20 bytes; el registro 0x64 trae el voltaje.
                if (len - i < 20) break;
                int w0 = (int) readSignedWord(buf, i + 2);
                if (w0 == 0x64) {
                    int vRaw = (int) readSignedWord(buf, i + 4);
                    // Readings outside 200–500 are ignored rather than passed on.
                    if (vRaw >= 200 && vRaw <= 500) {
                        battery.onVoltage(vRaw);
                    }
                }
                i += 20;
            } else if (f >= 0x50 && f <= 0x5F) {
                if (len - i < 11) break;
                // Checksum
                int sum = 0;
                // The sum includes the 0x55 header and the type byte; its low 8 bits must equal
                // byte 10.
                for (int k = 0; k < 10; k++) sum += (buf[i + k] & 0xFF);
                // On a mismatch the scan advances only one byte, because this 0x55 may have been a
                // data byte inside a real frame.
                if ((sum & 0xFF) != (buf[i + 10] & 0xFF)) { i++; continue; }
                float a = readSignedWord(buf, i + 2), b = readSignedWord(buf, i + 4), c = readSignedWord(buf, i + 6);
                if (f == 0x51) { // acel
                    serial.ax = a / 32768f * 16f;
                    serial.ay = b / 32768f * 16f;
                    serial.az = c / 32768f * 16f;
                    serialAcc = true;
                } else if (f == 0x52) { // gyro
                    serial.gx = a / 32768f * 2000f;
                    serial.gy = b / 32768f * 2000f;
                    serial.gz = c / 32768f * 2000f;
                    serialGyro = true;
                } else if (f == 0x53) { // ángulo → par
                    serial.roll = a / 32768f * 180f;
                    serial.pitch = b / 32768f * 180f;
                    serial.yaw = c / 32768f * 180f;
                    // A sample is emitted only if both an acceleration and a gyro frame arrived
                    // since the previous angle frame. The flags clear after every angle frame, so
                    // an incomplete trio is dropped.
                    if (serialAcc && serialGyro) {
                        Sample s = new Sample();
                        s.tMs = arrivalMs;
                        s.ax = serial.ax; s.ay = serial.ay; s.az = serial.az;
                        s.gx = serial.gx; s.gy = serial.gy; s.gz = serial.gz;
                        s.roll = serial.roll; s.pitch = serial.pitch; s.yaw = serial.yaw;
                        batch.add(s);
                    }
                    serialAcc = false; serialGyro = false;
                }
                // Other valid 0x50–0x5F frames are consumed without being decoded.
                i += 11;
            } else {
                i++;
            }
        }
        if (i > 0) {
            // Removes the consumed bytes so the leftover partial frame starts at index 0.
            System.arraycopy(buf, i, buf, 0, len - i);
            len -= i;
        }
        // Las muestras del lote se reparten hacia atrás desde la llegada, a
        // periodMs entre sí. Si una quedaría en el mismo instante o antes que
        // la anterior ya entregada (lastT), se fuerza +1 ms.
        int k = 0, n = batch.size();
        for (Sample s : batch) {
            // Example with arrival 1000, period 5, three samples and lastT 995: the raw times 990,
            // 995 and 1000 become 996, 997 and 1000.
            long t = Math.round(arrivalMs - (double) (n - 1 - k) * periodMs);
            if (lastT != Long.MIN_VALUE && t <= lastT) t = lastT + 1;
            lastT = t;
            s.tMs = t;
            sink.onSample(s);
            k++;
        }
        batch.clear();
    }
}
