/*
 * Stand-in for a WitMotion BLE IMU, the sensor this machine lacks. It works through Robolectric's
 * Bluetooth shadows: it advertises under a WIT name with service 0000ffe5, answers service
 * discovery with the data, write and battery characteristics, lets notifications be enabled,
 * answers the rate and voltage-read commands written to it, and streams 0x61 frames computed from
 * a motion it is given, at the rate the app asked for.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class WitSensorStandIn {
    static final UUID SERVICE = UUID.fromString("0000ffe5-0000-1000-8000-00805f9a34fb");
    static final UUID DATA = UUID.fromString("0000ffe4-0000-1000-8000-00805f9a34fb");
    static final UUID WRITE = UUID.fromString("0000ffe9-0000-1000-8000-00805f9a34fb");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    /** Acceleration (g), rotation rate (°/s) and angles (°) at a time in ms from the start. */
    public interface Motion { double[] at(long ms); }

    public final String address, name;
    /** Every command the app wrote, in order. */
    public final List<byte[]> commands = new ArrayList<>();
    public int rateHz = 10;
    private final BluetoothAdapter adapter;
    private final int batteryLevel, voltage;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic data;

    /** batteryLevel below 0 leaves out the battery service; voltage is in hundredths of a volt. */
    public WitSensorStandIn(BluetoothAdapter adapter, String address, String name,
                            int batteryLevel, int voltage) {
        this.adapter = adapter;
        this.address = address;
        this.name = name;
        this.batteryLevel = batteryLevel;
        this.voltage = voltage;
    }

    public BluetoothAdapter adapter() { return adapter; }

    /** Delivers one advertisement to every running scan. */
    public void advertise(int rssi) {
        byte[] local = name.getBytes();
        byte[] record = new byte[3 + 4 + 2 + local.length];
        int i = 0;
        record[i++] = 2; record[i++] = 0x01; record[i++] = 0x06;
        record[i++] = 3; record[i++] = 0x03; record[i++] = (byte) 0xE5; record[i++] = (byte) 0xFF;
        record[i++] = (byte) (local.length + 1); record[i++] = 0x09;
        System.arraycopy(local, 0, record, i, local.length);
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address),
                ScanRecord.parseFromBytes(record), rssi, System.nanoTime());
        for (ScanCallback callback : new ArrayList<>(
                shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()))
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    /** Accepts the app's newest connection attempt, if there is one. Returns whether it did. */
    public boolean accept() {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        if (gatts.isEmpty()) return false;
        BluetoothGatt latest = gatts.get(gatts.size() - 1);
        if (latest == gatt || shadowOf(latest).isClosed()) return false;
        gatt = latest;
        app = shadowOf(gatt).getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        data = new BluetoothGattCharacteristic(DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        data.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(data);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(data);
        if (batteryLevel >= 0) {
            BluetoothGattService battery = new BluetoothGattService(BATTERY_SERVICE,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(BATTERY_LEVEL,
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            level.setValue(new byte[]{(byte) batteryLevel});
            battery.addCharacteristic(level);
            shadowOf(gatt).addDiscoverableService(battery);
        }
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                app.onConnectionStateChange(g, status, state);
            }
            @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                app.onMtuChanged(g, mtu, status);
            }
            @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }
            @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }
            @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c,
                                                       byte[] value, int status) {
                app.onCharacteristicRead(g, c, value, status);
            }
            @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c,
                                                        int status) {
                command(c.getValue());
            }
        });
        shadowOf(gatt).notifyConnection(address);
        return true;
    }

    /** Answers a command frame FF AA register low high. */
    private void command(byte[] value) {
        commands.add(value.clone());
        if (value.length != 5 || (value[0] & 0xFF) != 0xFF || (value[1] & 0xFF) != 0xAA) return;
        if (value[2] == 0x03) {
            int[] hz = {0, 0, 0, 0, 0, 0, 10, 20, 50, 100, 200, 200};
            if (value[3] >= 6 && value[3] < hz.length) rateHz = hz[value[3]];
        } else if (value[2] == 0x27 && value[3] == 0x64) {
            byte[] frame = new byte[20];
            frame[0] = 0x55; frame[1] = 0x71; frame[2] = 0x64;
            frame[4] = (byte) voltage; frame[5] = (byte) (voltage >> 8);
            app.onCharacteristicChanged(gatt, data, frame);
        }
    }

    /**
     * Streams the motion for the given time at the current rate, moving the clock of the main
     * looper forward one period per frame.
     */
    public void play(Motion motion, long durationMs) {
        for (long t = 0; t < durationMs; ) {
            double[] m = motion.at(t);
            byte[] frame = new byte[20];
            frame[0] = 0x55; frame[1] = 0x61;
            double[] full = {16, 16, 16, 2000, 2000, 2000, 180, 180, 180};
            for (int k = 0; k < 9; k++) {
                int raw = (int) Math.max(-32768, Math.min(32767, Math.round(m[k] / full[k] * 32768)));
                frame[2 + 2 * k] = (byte) raw; frame[3 + 2 * k] = (byte) (raw >> 8);
            }
            if (app != null && !shadowOf(gatt).isClosed()) app.onCharacteristicChanged(gatt, data, frame);
            long period = Math.max(1, 1000 / rateHz);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(period));
            t += period;
        }
    }

    /**
     * A bow shot seen by a sensor on the riser, which stands upright (gravity on x) and points
     * along y: still, a draw with some turning, a hold of holdMs, a release spike of peakG along
     * the bore, ringing that dies away while the bow rolls 40° forward, then still.
     */
    public static Motion shot(long holdMs, double peakG) {
        long draw = 2000, release = draw + 1000 + holdMs;
        return ms -> {
            double[] m = {1, 0, 0, 0, 0, 0, 0, 0, 0};
            double roll = Math.toRadians(40) * Math.min(1, Math.max(0, (ms - release) / 400.0));
            m[0] = Math.cos(roll); m[2] = Math.sin(roll); m[7] = Math.toDegrees(roll);
            if (ms >= draw && ms < draw + 1000) m[4] = 40 * Math.sin(Math.PI * (ms - draw) / 1000.0);
            else if (ms >= release && ms < release + 30) m[1] = peakG;
            else if (ms >= release + 30 && ms < release + 800)
                m[5] = 150 * Math.exp(-(ms - release - 30) / 200.0) * Math.sin((ms - release) / 15.0);
            return m;
        };
    }
}
