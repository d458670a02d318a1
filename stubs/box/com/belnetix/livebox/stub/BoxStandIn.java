/*
 * Stand-in for a LiveBox box (a Bluetooth LE device), on Robolectric's Bluetooth shadows: it
 * advertises under the address a test chooses, accepts a GATT connection (service ffe0, one
 * characteristic ffe1), keeps its own state in public fields and answers each request frame
 * (0x11, 0x01, length, type, 7 zero bytes, JSON) from that state, in 20-byte notifications.
 * An upgrade request makes it fetch the package from the given path over its own network, then
 * report progress and success, or failure when the package can't be had.
 */
package com.belnetix.livebox.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class BoxStandIn {

    public static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    // ---- the box's state (tests set and read it) ----

    /** False: a connection attempt fails (the link never comes up) a moment later, with failStatus. */
    public volatile boolean connectable = true;
    public volatile int failStatus = BluetoothGatt.GATT_FAILURE;
    public volatile boolean live;
    /** Live quality, a value of video_mode_value. */
    public volatile int quality = 2;
    /** 1 network card, 2 Wi-Fi. */
    public volatile int networkType = 1;
    public volatile String ssid = "";
    public volatile String password = "";
    public volatile int security;
    /** 1 connected to its network, 0 not (then an upgrade package can't be had). */
    public volatile int networkStatus = 1;
    /** IP configuration per interface: keys ip, mask, gateway, dns1, dns2. */
    public final Map<String, String> eth = ipConfig("192.168.1.20", "255.255.255.0", "192.168.1.1", "192.168.1.1", "8.8.8.8");
    public final Map<String, String> wlan = ipConfig("192.168.2.20", "255.255.255.0", "192.168.2.1", "192.168.2.1", "8.8.4.4");
    /** 0 auto, 1 manual; the format is a value of signal_format_value. */
    public volatile int signalMode;
    public volatile int signalFormat = 1;
    public volatile int signalStatus = 1;
    public volatile int codingStatus = 1;
    public volatile String swVersion = "1.0.0";
    public volatile String hwVersion = "1.0";
    public volatile String sn;
    /** Battery in percent and the minutes it has left. */
    public volatile int battery = 80;
    public volatile int batteryMinutes = 120;
    public volatile int rssi = -50;
    /** Upward bandwidth in kbit/s. */
    public volatile int bandwidth = 2048;
    public volatile int upgradeProgress;
    /** Bytes of the last upgrade package fetched. */
    public volatile byte[] upgradePackage;
    /** Last clock set by the phone (seconds) and last event plan, null until sent. */
    public volatile Long time;
    public volatile JSONArray events;
    public volatile int reboots;

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice device;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    /**
     * @param mac the box's BLE address, which is also its serial (upper case)
     */
    public BoxStandIn(String mac) {
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(mac);
        sn = mac;
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Sends one advertisement to every LE scan running now.
     */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, -50, new byte[0]);
        }
    }

    /**
     * A phone opened a GATT client: offer the service, take the writes, and report the link once
     * connectGatt has returned.
     */
    private void accept(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(characteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        final BluetoothGattCallback orig = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    closed(g);
                }
                orig.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                orig.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] slice = c.getValue();
                orig.onCharacteristicWrite(g, c, status);
                receive(slice);
            }
        });
        synchronized (this) {
            gatt = newGatt;
            app = orig;
            received.reset();
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (connectable) {
                shadow.notifyConnection(device.getAddress());
            } else {
                orig.onConnectionStateChange(newGatt, failStatus, BluetoothProfile.STATE_DISCONNECTED);
            }
        }, connectable ? 0 : 100);
    }

    private synchronized void closed(BluetoothGatt g) {
        if (gatt == g) {
            app = null;
        }
    }

    /**
     * Gathers written slices into frames and answers each whole one.
     */
    private synchronized void receive(byte[] slice) {
        received.write(slice, 0, slice.length);
        byte[] buf = received.toByteArray();
        int start = 0;
        while (buf.length - start >= 12) {
            if (buf[start] != 0x11 || buf[start + 1] != 0x01) {
                start++;
                continue;
            }
            int len = ((buf[start + 2] & 0xff) << 8) | (buf[start + 3] & 0xff);
            if (buf.length - start < 12 + len) {
                break;
            }
            int type = buf[start + 4] & 0xff;
            String json = new String(buf, start + 12, len, StandardCharsets.UTF_8);
            start += 12 + len;
            try {
                answer(type, new JSONTokener(json).nextValue());
            } catch (JSONException | ClassCastException e) {
                // A broken frame gets no answer, as on the box.
            }
        }
        received.reset();
        received.write(buf, start, buf.length - start);
    }

    private void answer(int type, Object content) throws JSONException {
        JSONObject in = content instanceof JSONObject ? (JSONObject) content : new JSONObject();
        switch (type) {
            case 1:
                live = in.getInt("open") == 1;
                // fall through: report the live state
            case 2:
                reply(0x20, new JSONObject().put("open", live ? 1 : 0));
                break;
            case 3:
                reply(0x23, new JSONObject().put("sw_version", swVersion).put("hw_version", hwVersion).put("sn", sn));
                break;
            case 4:
                reply(0x21, new JSONObject().put("left", battery * 10).put("duration", batteryMinutes * 60));
                break;
            case 5:
                reply(0x22, new JSONObject().put("rssi", rssi));
                break;
            case 6:
                final String path = in.isNull("path") ? null : in.getString("path");
                final String version = in.isNull("version") ? null : in.getString("version");
                new Thread(() -> upgrade(path, version), "BoxStandIn-upgrade").start();
                break;
            case 7:
                networkType = in.getInt("network_type");
                if (!in.isNull("ssid")) {
                    ssid = in.getString("ssid");
                    password = in.isNull("password") ? "" : in.getString("password");
                    security = in.optInt("security");
                }
                networkStatus = networkType == 1 || !ssid.isEmpty() ? 1 : 0;
                // fall through: report the network state
            case 8:
                reply(0x24, new JSONObject().put("network_type", networkType).put("ssid", ssid).put("status", networkStatus));
                break;
            case 9:
                quality = in.getInt("quality");
                // fall through
            case 10:
                reply(0x26, new JSONObject().put("quality", quality));
                break;
            case 11:
                events = (JSONArray) content;
                break;
            case 12:
                time = in.getLong("ts");
                break;
            case 13:
                reply(0x27, new JSONObject().put("upward_bw", bandwidth));
                break;
            case 14:
                reply(0x28, new JSONObject().put("eth", new JSONObject(eth)).put("wlan", new JSONObject(wlan)));
                break;
            case 15:
                reboots++;
                break;
            case 16:
                reply(0x29, new JSONObject().put("status", signalStatus));
                break;
            case 17:
                reply(0x2A, new JSONObject().put("status", codingStatus));
                break;
            case 18:
                signalMode = in.getInt("mode");
                signalFormat = in.getInt("signal_format");
                // fall through
            case 19:
                reply(0x2B, new JSONObject().put("mode", signalMode).put("signal_format", signalFormat));
                break;
            default:
                break;
        }
    }

    /**
     * Fetches the package, then reports progress in steps and success; failure when it can't be
     * had.
     */
    private void upgrade(String path, String version) {
        try {
            if (networkStatus != 1) {
                throw new Exception("network unreachable");
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() != 200) {
                throw new Exception("package not found (" + connection.getResponseCode() + ")");
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                for (int n; (n = in.read(b)) > 0; ) {
                    out.write(b, 0, n);
                }
                upgradePackage = out.toByteArray();
            }
            for (int progress = 25; progress <= 100; progress += 25) {
                upgradeProgress = progress;
                reply(0x25, new JSONObject().put("progress", progress).put("state", 0).put("des", ""));
                Thread.sleep(200);
            }
            swVersion = version;
            reply(0x25, new JSONObject().put("progress", 100).put("state", 1).put("des", "upgrade success"));
        } catch (Exception e) {
            try {
                reply(0x25, new JSONObject().put("progress", upgradeProgress).put("state", -1)
                        .put("des", "upgrade failed: " + e.getMessage()));
            } catch (JSONException ignored) {
                // not reached: the keys and values are plain
            }
        }
    }

    /**
     * Sends one frame to the connected phone as notifications of 20 bytes each.
     */
    private synchronized void reply(int type, JSONObject content) {
        if (app == null) {
            return;
        }
        byte[] body = content.toString().getBytes(StandardCharsets.UTF_8);
        byte[] frame = new byte[12 + body.length];
        frame[0] = 0x11;
        frame[1] = 0x01;
        frame[2] = (byte) (body.length >> 8);
        frame[3] = (byte) body.length;
        frame[4] = (byte) type;
        System.arraycopy(body, 0, frame, 12, body.length);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        for (int i = 0; i < frame.length; i += 20) {
            notify.setValue(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20)));
            app.onCharacteristicChanged(gatt, notify);
        }
    }

    private static Map<String, String> ipConfig(String ip, String mask, String gateway, String dns1, String dns2) {
        Map<String, String> config = new LinkedHashMap<>();
        config.put("ip", ip);
        config.put("mask", mask);
        config.put("gateway", gateway);
        config.put("dns1", dns1);
        config.put("dns2", dns2);
        return config;
    }
}
