// STAND-IN (see the README): the configurator device with its trackers and sensor, not the device.
package jalvirix.com.ua.solar;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN, not the device: the radio configurator (BLE name USS... or SS01...) together with the
 * trackers and the SunEye sensor on its network, for running the app under Robolectric. It plugs
 * into Robolectric's Bluetooth shadows: the app's scan finds it, its GATT service offers the
 * notify characteristic 0202... before the write characteristic 0302..., it takes the app's
 * fragments and answers each frame from its own state, which it reads from
 * stubs/configurator.properties. A frame to an address where no node is gets no answer.
 */
public class ConfiguratorDevice {

    static final UUID SERVICE = UUID.fromString("01020304-0506-0708-0900-0a0b0c0d0e0f");
    static final UUID NOTIFY = UUID.fromString("02020304-0506-0708-0900-0a0b0c0d0e0f");
    static final UUID WRITE = UUID.fromString("03020304-0506-0708-0900-0a0b0c0d0e0f");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final String BLE_ADDRESS = "0C:1C:57:00:00:01";

    /** Time the BLE link takes to come up once the app connects. */
    private static final int CONNECT_DELAY_MS = 1000;
    /** Time a request takes over the radio network before its answer starts back. */
    private static final int ANSWER_DELAY_MS = 200;
    /** Time between two notifications. */
    private static final int AIR_DELAY_MS = 20;

    public String name = "USS";
    public int network;
    public final byte[] serial = new byte[8];
    /** Raw battery reading; the app maps 300..390 to 0..100 %. */
    public int battery = 360;
    public int rssi = 40;
    public final List<TrackerDevice> trackers = new ArrayList<>();
    /** The tracker a find (164) reports and a new address (168) moves; null: nobody answers. */
    public TrackerDevice nearest;
    public SensorDevice sensor;
    /** Codes of the frames received, in order. */
    public final List<Integer> received = Collections.synchronizedList(new ArrayList<Integer>());

    private final SolarNet solarNet = new SolarNet();
    private final Fragmentation fragmentation = new Fragmentation();
    private final byte[] packet = new byte[128];
    private final ExecutorService air = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "configurator-air");
        t.setDaemon(true);
        return t;
    });
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;

    /** Reads the state from a data file in the form of stubs/configurator.properties. */
    public static ConfiguratorDevice load(File file) throws IOException {
        Properties p = new Properties();
        try (Reader in = new FileReader(file)) {
            p.load(in);
        }
        ConfiguratorDevice c = new ConfiguratorDevice();
        c.name = p.getProperty("name", c.name).trim();
        c.network = Integer.parseInt(p.getProperty("network", "0").trim());
        String serial = p.getProperty("serial", "0000000000000000").trim();
        for (int i = 0; i < 8; i++) {
            c.serial[i] = (byte) Integer.parseInt(serial.substring(2 * i, 2 * i + 2), 16);
        }
        c.battery = Integer.parseInt(p.getProperty("battery", "360").trim());
        c.rssi = Integer.parseInt(p.getProperty("rssi", "40").trim());
        for (String key : p.stringPropertyNames()) {
            if (key.startsWith("tracker.")) {
                c.trackers.add(TrackerDevice.parse(Integer.parseInt(key.substring(8)), p.getProperty(key)));
            }
        }
        String nearest = p.getProperty("nearest", "none").trim();
        c.nearest = nearest.equals("none") ? null : c.tracker(Integer.parseInt(nearest));
        if (p.getProperty("sensor.address") != null) {
            c.sensor = SensorDevice.parse(p);
        }
        return c;
    }

    public TrackerDevice tracker(int addr) {
        for (TrackerDevice t : trackers) {
            if (t.addr == addr) return t;
        }
        return null;
    }

    /** Makes the configurator visible to the app's BLE scan and answers its GATT connection. */
    public void attach(BluetoothAdapter adapter) {
        BluetoothDevice device = adapter.getRemoteDevice(BLE_ADDRESS);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connect);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -rssi, 0));
    }

    /** Powers the radio off: nothing more is answered. */
    public void detach() {
        air.shutdownNow();
    }

    private void connect(BluetoothGatt gatt) {
        this.gatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service =
                new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        // The connection is reported once connectGatt has returned to the app.
        air.execute(() -> {
            pause(CONNECT_DELAY_MS);
            shadow.notifyConnection(BLE_ADDRESS);
        });
    }

    /** Passes every event on to the app, and takes the fragments the app writes. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            app.onConnectionStateChange(g, status, state);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (c.getUuid().equals(WRITE)) take(c.getValue().clone());
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }
    }

    private void take(byte[] fragment) {
        if (fragmentation.parseFragment(fragment, packet) != Fragmentation.PARSING_DONE) return;
        int[] frame = new int[packet.length];
        for (int i = 0; i < frame.length; i++) frame[i] = packet[i] & 0xff;
        air.execute(() -> {
            pause(ANSWER_DELAY_MS);
            byte[] answer = answer(frame);
            if (answer != null) send(answer);
        });
    }

    /** The answer to one frame, or null when nobody answers it. */
    synchronized byte[] answer(int[] frame) {
        int code = solarNet.getStream(frame);
        if (code == 0) return null;
        received.add(code);
        int dest = solarNet.getDestAddr();
        switch (code) {
            case SolarNet.PID_READ_REQUEST:
            case SolarNet.PID_SET_REQUEST:
                if (code == SolarNet.PID_SET_REQUEST) network = be(frame, 3, 4);
                byte[] pid = frame(SolarNet.PID_ANSWER_2, 0, 0);
                put(pid, 1, network, 4);
                System.arraycopy(serial, 0, pid, 5, 8);
                return seal(pid);
            case SolarNet.READ_CONFIGURATOR_REQUEST:
                byte[] status = frame(SolarNet.READ_CONFIGURATOR_ANSWER, 0xffff, 0xffff);
                put(status, 5, battery, 2);
                put(status, 7, network, 4);
                return seal(status);
            case SolarNet.FIND_NEAREST_TRACKER_REQUEST:
                if (nearest == null) return null;
                // The builders want a buffer longer than the frame.
                byte[] found = new byte[38];
                solarNet.findNearestTrackerAnswer(nearest.node(solarNet, rssi), found);
                return Arrays.copyOf(found, 37);
            case SolarNet.SET_DEVICE_ADDRESS_REQUEST:
                if (nearest == null) return null;
                nearest.addr = be(frame, 1, 2);
                byte[] moved = new byte[7];
                solarNet.setDeviceAddressAnswer(nearest.addr, moved);
                return Arrays.copyOf(moved, 6);
        }
        if (sensor != null && SensorDevice.asks(code)) {
            return dest == sensor.addr ? sensor.answer(code, frame) : null;
        }
        TrackerDevice tracker = tracker(dest);
        return tracker == null ? null : tracker.answer(code, frame);
    }

    private void send(byte[] answer) {
        byte[] fragments = new byte[128];
        int size = fragmentation.makeFragments(fragments, answer, answer.length, answer[0]);
        for (int p = 0; p < size; p += Fragmentation.FRAGMENT_SIZE) {
            pause(AIR_DELAY_MS);
            notify.setValue(Arrays.copyOfRange(fragments, p, p + Fragmentation.FRAGMENT_SIZE));
            app.onCharacteristicChanged(gatt, notify);
        }
    }

    private static void pause(int ms) {
        try {
            TimeUnit.MILLISECONDS.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- frame helpers shared by the nodes ----

    /** Frame sizes (checksum included) of the answers the nodes give. */
    static int size(int code) {
        switch (code) {
            case SolarNet.MANUAL_MODE_ANSWER:
            case SolarNet.NORMAL_MODE_ANSWER:
            case SolarNet.CALIBRATION_MODE_ANSWER: return 4;
            case SolarNet.MOVING_CONTROL_ANSWER: return 5;
            case SolarNet.MANUAL_MODE_ANSWER_EM:
            case SolarNet.NORMAL_MODE_ANSWER_EM:
            case SolarNet.CALIBRATION_MODE_ANSWER_EM: return 6;
            case SolarNet.MOVING_CONTROL_ANSWER_EM:
            case SolarNet.SET_ORIENTATION_ANSWER:
            case SolarNet.READ_ORIENTATION_ANSWER: return 7;
            case SolarNet.CONFIG_PARAM_ANSWER:
            case SolarNet.SAVE_PARAM_ANSWER: return 13;
            case SolarNet.FIND_ADDRESS_ANSWER:
            case SolarNet.PID_ANSWER_2: return 14;
            case SolarNet.CONFIG_PARAM_ANSWER_EM:
            case SolarNet.SAVE_PARAM_ANSWER_EM: return 15;
            case SolarNet.FIND_ADDRESS_ANSWER_EM:
            case SolarNet.READ_CONFIGURATOR_ANSWER: return 16;
            case SolarNet.FIND_ADDRESS_SUNLAND_ANSWER: return 17;
            case SolarNet.WORK_PARAM_ANSWER:
            case SolarNet.READ_SENSOR_WEATHER_ANSWER: return 22;
            case SolarNet.SET_SENSOR_SETTINGS_ANSWER:
            case SolarNet.READ_SENSOR_SETTINGS_ANSWER: return 23;
            case SolarNet.WORK_PARAM_ANSWER_EM:
            case SolarNet.READ_SENSOR_WEATHER_ANSWER_EM: return 24;
            case SolarNet.SET_SENSOR_SETTINGS_ANSWER_EM:
            case SolarNet.READ_SENSOR_SETTINGS_ANSWER_EM: return 26;
            case SolarNet.READ_SENSOR_APN_ANSWER:
            case SolarNet.SET_SENSOR_APN_ANSWER: return 64;
            case SolarNet.READ_SENSOR_APN_ANSWER_EM:
            case SolarNet.SET_SENSOR_APN_ANSWER_EM: return 66;
        }
        throw new IllegalArgumentException("no answer " + code);
    }

    /** A new answer frame: its code, then the addresses (one byte each below 101, else two). */
    static byte[] frame(int code, int src, int dst) {
        byte[] f = new byte[size(code)];
        f[0] = (byte) code;
        if (code < 101) {
            f[1] = (byte) src;
            f[2] = (byte) dst;
        } else if (code != SolarNet.PID_ANSWER_2) {
            put(f, 1, src, 2);
            put(f, 3, dst, 2);
        }
        return f;
    }

    /** Writes the XOR of all bytes before the last one into the last one. */
    static byte[] seal(byte[] f) {
        byte x = 0;
        for (int i = 0; i < f.length - 1; i++) x ^= f[i];
        f[f.length - 1] = x;
        return f;
    }

    /** Big-endian value of n bytes from `at`. */
    static int be(int[] frame, int at, int n) {
        int v = 0;
        for (int i = 0; i < n; i++) v = (v << 8) | frame[at + i];
        return v;
    }

    /** Writes a big-endian value of n bytes at `at`. */
    static void put(byte[] f, int at, int value, int n) {
        for (int i = n - 1; i >= 0; i--) {
            f[at + i] = (byte) value;
            value >>= 8;
        }
    }
}
