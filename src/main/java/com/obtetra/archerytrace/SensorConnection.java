package com.obtetra.archerytrace;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One BLE sensor link: connection, data notifications, battery reading and
 * sample-rate commands.
 */
final class SensorConnection extends BluetoothGattCallback {
    private static final UUID DATA = UUID.fromString("0000ffe4-0000-1000-8000-00805f9a34fb");
    private static final UUID WRITE = UUID.fromString("0000ffe9-0000-1000-8000-00805f9a34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    private static final long BATTERY_INTERVAL = 60_000L;

    // A direct connection attempt is abandoned after this long; only
    // auto-connection keeps waiting.
    private static final long DIRECT_CONNECT_TIMEOUT_MS = 12_000L;

    final String advertisedName;
    final String address;
    String name;
    String role;
    boolean enabled;
    private boolean connected;
    boolean ready;
    double rate;
    long totalSamples;

    private final SensorService service;
    private final WitParser parser;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic battery;
    private BluetoothGattCharacteristic write;
    private int generation;
    private long lastFrame;
    private long connectedAt;
    private long nextConnection;
    private long nextBattery;
    private long directConnectionDeadline;
    private boolean writingRate;
    private int batteryLevel = -1;
    private int batteryVoltage = -1;
    private int samples;
    private long rateWindow;

    SensorConnection(SensorService service, String address, String advertisedName,
                     String name, String role, boolean enabled) {
        this.service = service;
        this.address = address;
        this.advertisedName = advertisedName;
        this.name = name;
        this.role = role;
        this.enabled = enabled;
        this.parser = new WitParser(this::sample, volts -> {
            batteryVoltage = volts;
            service.refreshSensors();
        });
    }

    void connect() { connect(true); }

    void retryConnection() {
        if (ready) return;
        // Drop a stalled attempt and immediately open a fresh direct link.
        close();
        nextConnection = 0L;
        connect(false);
    }

    private void connect(boolean autoConnect) {
        if (gatt != null || SystemClock.elapsedRealtime() < nextConnection) return;
        try {
            BluetoothDevice device = service.adapter.getRemoteDevice(address);
            gatt = device.connectGatt(service, autoConnect, this,
                    BluetoothDevice.TRANSPORT_LE,
                    BluetoothDevice.PHY_LE_1M_MASK, service.handler);
            if (!autoConnect && gatt != null) {
                directConnectionDeadline = SystemClock.elapsedRealtime()
                        + DIRECT_CONNECT_TIMEOUT_MS;
            }
        } catch (IllegalArgumentException | IllegalStateException
                 | SecurityException error) {
            Log.w("ArcheryTraceSensor", "Could not connect sensor", error);
        }
    }

    void close() {
        BluetoothGatt old = gatt;
        gatt = null;
        directConnectionDeadline = 0L;
        if (old != null) old.close();
        reset();
    }

    private void reset() {
        generation++;
        connected = false;
        ready = false;
        write = null;
        battery = null;
        writingRate = false;
        nextBattery = 0L;
        lastFrame = 0L;
        batteryVoltage = -1;
        batteryLevel = -1;
        samples = 0;
        rateWindow = 0L;
        rate = 0;
        parser.reset();
    }

    void tick(long now) {
        if (!connected && directConnectionDeadline != 0L
                && now >= directConnectionDeadline) {
            close();
        }
        if (connected) {
            // Before the first frame arrives, allow longer after connecting.
            long activity = lastFrame > 0L ? lastFrame : connectedAt;
            long limit = lastFrame > 0L ? 15_000L : 30_000L;
            if (now - activity > limit) {
                close();
                service.connectionsChanged();
            }
        }
        connect();
        if (ready && now >= nextBattery && !writingRate) {
            refreshBattery();
        }
    }

    JSONObject configuration() throws JSONException {
        return new JSONObject()
                .put("address", address)
                .put("advertisedName", advertisedName)
                .put("name", name)
                .put("role", role)
                .put("enabled", enabled);
    }

    JSONObject diagnostics() throws JSONException {
        return configuration()
                .put("connected", ready)
                .put("rate", Math.round(rate))
                .put("battery", batteryLevel >= 0 ? batteryLevel
                        : (batteryVoltage >= 0
                                ? WitParser.batteryPercent(batteryVoltage)
                                : JSONObject.NULL))
                .put("batteryEstimated", batteryLevel < 0 && batteryVoltage >= 0)
                .put("voltage", batteryVoltage >= 0 ? batteryVoltage / 100.0
                        : JSONObject.NULL);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt changed, int status, int newState) {
        if (changed != gatt) return;
        Map<String, Object> details = new HashMap<>();
        details.put("role", role);
        details.put("status", status);
        details.put("state", newState);
        service.debug.event("ble_connection", new JSONObject(details));
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            connected = true;
            connectedAt = SystemClock.elapsedRealtime();
            changed.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            if (!changed.requestMtu(247)) changed.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
            if (status == BluetoothGatt.GATT_SUCCESS && directConnectionDeadline == 0L) {
                // A clean disconnect of an auto-connection keeps the GATT
                // object for the next attempt.
                reset();
            } else {
                close();
                nextConnection = SystemClock.elapsedRealtime() + 1_000L;
            }
            service.connectionsChanged();
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt changed, int mtu, int status) {
        if (changed == gatt && connected) changed.discoverServices();
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt changed, int status) {
        if (changed != gatt || !connected || status != BluetoothGatt.GATT_SUCCESS) return;
        BluetoothGattCharacteristic data = null;
        for (BluetoothGattService candidate : changed.getServices()) {
            if (candidate.getCharacteristic(DATA) != null) data = candidate.getCharacteristic(DATA);
            if (candidate.getCharacteristic(WRITE) != null) write = candidate.getCharacteristic(WRITE);
        }
        BluetoothGattService batteryService = changed.getService(BATTERY_SERVICE);
        battery = batteryService == null ? null
                : batteryService.getCharacteristic(BATTERY_LEVEL);
        if (data != null && changed.setCharacteristicNotification(data, true)) {
            BluetoothGattDescriptor cccd = data.getDescriptor(CCCD);
            if (cccd != null) {
                if (Build.VERSION.SDK_INT >= 33) {
                    changed.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                } else {
                    cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    changed.writeDescriptor(cccd);
                }
            }
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt changed, BluetoothGattDescriptor descriptor, int status) {
        if (changed != gatt || !connected || !CCCD.equals(descriptor.getUuid())
                || status != BluetoothGatt.GATT_SUCCESS) return;
        ready = true;
        service.connectionsChanged();
        nextBattery = SystemClock.elapsedRealtime() + 1_000L;
        // Skip the delayed rate change if the link was reset in the meantime.
        int readyGeneration = generation;
        if (service.autoRate()) {
            service.handler.postDelayed(() -> {
                if (readyGeneration == generation) setRate(200);
            }, 300);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt changed, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (changed != gatt || !ready || !DATA.equals(characteristic.getUuid())) return;
        long receivedAt = service.sampleTime();
        service.onBle(this, value, receivedAt);
        parser.feed(value, receivedAt);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt changed,
                                        BluetoothGattCharacteristic characteristic) {
        if (Build.VERSION.SDK_INT < 33) onCharacteristicChanged(changed, characteristic, characteristic.getValue());
    }

    private void sample(WitParser.Sample value) {
        lastFrame = SystemClock.elapsedRealtime();
        totalSamples++;
        samples++;
        if (rateWindow == 0L) rateWindow = value.tMs;
        if (value.tMs - rateWindow >= 2_000L) {
            rate = samples * 1_000.0 / (value.tMs - rateWindow);
            samples = 0;
            rateWindow = value.tMs;
            // Track the rate the sensor is actually delivering.
            if (rate > 5.0) parser.periodMs = 1000.0 / rate;
            service.onRate(this, value.tMs);
        }
        service.onSample(this, value);
    }

    private void refreshBattery() {
        nextBattery = SystemClock.elapsedRealtime() + BATTERY_INTERVAL;
        if (battery == null || !gatt.readCharacteristic(battery)) readWitVoltage();
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt changed, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        if (changed != gatt || !ready || characteristic != battery) return;
        if (status == BluetoothGatt.GATT_SUCCESS && value != null && value.length == 1
                && (value[0] & 0xFF) <= 100) {
            batteryLevel = value[0] & 0xFF;
            service.refreshSensors();
        } else {
            readWitVoltage();
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt changed, BluetoothGattCharacteristic characteristic, int status) {
        if (Build.VERSION.SDK_INT < 33) onCharacteristicRead(changed, characteristic, characteristic.getValue(), status);
    }

    private void readWitVoltage() {
        if (write == null) return;
        // Retry after five seconds while a rate change is in progress or the
        // write fails.
        if (writingRate || !write(new byte[]{(byte) 0xFF, (byte) 0xAA, 0x27, 0x64, 0x00})) {
            nextBattery = SystemClock.elapsedRealtime() + 5_000L;
        }
    }

    boolean setRate(int hz) {
        if (!ready || write == null || writingRate) return false;
        if (!write(new byte[]{(byte) 0xFF, (byte) 0xAA, 0x69, (byte) 0x88, (byte) 0xB5})) return false;
        writingRate = true;
        int readyGeneration = generation;
        int code = hz >= 200 ? 0x0B : hz >= 100 ? 0x09 : hz >= 50 ? 0x08
                : hz >= 20 ? 0x07 : 0x06;
        service.handler.postDelayed(() -> {
            if (readyGeneration == generation && ready) {
                write(new byte[]{(byte) 0xFF, (byte) 0xAA, 0x03, (byte) code, 0x00});
                writingRate = false;
            }
        }, 150);
        return true;
    }

    private boolean write(byte[] payload) {
        int type = (write.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        if (Build.VERSION.SDK_INT >= 33) {
            return gatt.writeCharacteristic(write, payload, type) == BluetoothGatt.GATT_SUCCESS;
        }
        write.setWriteType(type);
        write.setValue(payload);
        return gatt.writeCharacteristic(write);
    }
}
