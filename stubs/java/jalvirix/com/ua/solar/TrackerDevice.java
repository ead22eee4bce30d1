// STAND-IN (see the README): a tracker on the configurator's network, not the device.
package jalvirix.com.ua.solar;

import static jalvirix.com.ua.solar.ConfiguratorDevice.be;
import static jalvirix.com.ua.solar.ConfiguratorDevice.frame;
import static jalvirix.com.ua.solar.ConfiguratorDevice.put;
import static jalvirix.com.ua.solar.ConfiguratorDevice.seal;

import java.util.Arrays;
import java.util.List;

/**
 * STAND-IN, not the device: one tracker on the configurator's network (see ConfiguratorDevice). It
 * answers the tracker frames from its own state and keeps what it is told (mode, south, ranges,
 * orientation, address). In manual mode a move command sets an axis moving: each later
 * work-parameter answer shows it a step further with a current, until a stop or the end of its
 * range. Outside manual mode it does not move.
 */
public class TrackerDevice {

    /** Degrees a moving axis goes between two work-parameter answers. */
    static final int STEP = 3;
    /** Raw current of a moving axis. */
    static final int MOVING_CURRENT = 150;
    static final List<String> MODELS = Arrays.asList("", "", "AS-20", "AS-40", "AS-46", "AS-80", "SST-60");
    static final List<String> MODES = Arrays.asList("normal", "manual", "calibration");

    public int addr;
    /** AS-20, AS-40, AS-46, AS-80 or SST-60. */
    public String model;
    /** Model byte of answers 2 and 102: 2..5, or 0 from firmware that leaves it to the tilt range. */
    public int modelByte;
    public int south = 180;
    public int mode = SolarNet.NORMAL_MODE;
    public int orientation = SolarNet.EAST_ORIENT;
    public int azimuthRange, tiltRange1, tiltRange2, minus1, plus1, minus2, plus2;
    public final Axis azimuth = new Axis(), tilt1 = new Axis(), tilt2 = new Axis();
    private final int radioId;

    /** One drive: its position in degrees, its error code and where it is moving (-1, 0, +1). */
    public static class Axis {
        public int position, error, direction;

        int current() {
            return direction == 0 ? 0 : MOVING_CURRENT;
        }

        void step(int range) {
            position = Math.max(0, Math.min(range, position + direction * STEP));
            if (position == 0 || position == range) direction = 0;
        }
    }

    TrackerDevice(int addr, String model) {
        this.addr = addr;
        this.model = model;
        this.radioId = addr;
        modelByte = type();
        azimuthRange = model.equals("AS-20") ? 250 : 270;
        tiltRange1 = model.equals("AS-20") ? 65 : model.equals("SST-60") ? 88 : 69;
        tiltRange2 = tiltRange1;
    }

    /** A tracker line of the data file: the model, then key=value fields. */
    static TrackerDevice parse(int addr, String spec) {
        String[] tokens = spec.trim().split("\\s+");
        TrackerDevice t = new TrackerDevice(addr, tokens[0]);
        if (t.type() == 0) throw new IllegalArgumentException("unknown model " + tokens[0]);
        for (int i = 1; i < tokens.length; i++) {
            String key = tokens[i].substring(0, tokens[i].indexOf('='));
            String value = tokens[i].substring(key.length() + 1);
            switch (key) {
                case "south": t.south = Integer.parseInt(value); break;
                case "mode":
                    if (!MODES.contains(value)) throw new IllegalArgumentException("unknown mode " + value);
                    t.mode = SolarNet.NORMAL_MODE + MODES.indexOf(value);
                    break;
                case "orientation": t.orientation = value.equals("west") ? SolarNet.WEST_ORIENT : SolarNet.EAST_ORIENT; break;
                case "azimuth": t.azimuth.position = Integer.parseInt(value); break;
                case "tilt1": t.tilt1.position = Integer.parseInt(value); break;
                case "tilt2": t.tilt2.position = Integer.parseInt(value); break;
                case "errors":
                    t.azimuth.error = Character.digit(value.charAt(0), 16);
                    t.tilt1.error = Character.digit(value.charAt(1), 16);
                    t.tilt2.error = Character.digit(value.charAt(2), 16);
                    break;
                default: throw new IllegalArgumentException("unknown tracker field " + key);
            }
        }
        return t;
    }

    /** The type the find identifier gives: 2 AS-20, 3 AS-40, 4 AS-46, 5 AS-80, 6 SST-60. */
    int type() {
        return Math.max(0, MODELS.indexOf(model));
    }

    /** The answer to a frame addressed to this tracker, or null for a code it does not know. */
    byte[] answer(int code, int[] req) {
        int o = code < 101 ? 0 : 2;
        int from = be(req, 1, 1 + o / 2);
        byte[] f;
        switch (code) {
            case SolarNet.FIND_ADDRESS_REQUEST:
            case SolarNet.FIND_ADDRESS_REQUEST_EM:
                if (model.equals("SST-60")) {
                    f = frame(SolarNet.FIND_ADDRESS_SUNLAND_ANSWER, addr, from);
                    ranges(f, 5);
                    f[14] = (byte) mode;
                    f[15] = (byte) orientation;
                } else {
                    f = frame(code + 1, addr, from);
                    ranges(f, 3 + o);
                    f[11 + o] = (byte) modelByte;
                    f[12 + o] = (byte) mode;
                }
                return seal(f);
            case SolarNet.MANUAL_MODE_REQUEST:
            case SolarNet.MANUAL_MODE_REQUEST_EM: return mode(SolarNet.MANUAL_MODE, code, from);
            case SolarNet.NORMAL_MODE_REQUEST:
            case SolarNet.NORMAL_MODE_REQUEST_EM: return mode(SolarNet.NORMAL_MODE, code, from);
            case SolarNet.CALIBRATION_MODE_REQUEST:
            case SolarNet.CALIBRATION_MODE_REQUEST_EM: return mode(SolarNet.CALIBRATION_MODE, code, from);
            case SolarNet.MOVING_CONTROL_REQUEST:
            case SolarNet.MOVING_CONTROL_REQUEST_EM:
                int move = req[3 + o];
                if (mode == SolarNet.MANUAL_MODE) move(move);
                f = frame(code + 1, addr, from);
                f[3 + o] = (byte) move;
                return seal(f);
            case SolarNet.WORK_PARAM_REQUEST:
            case SolarNet.WORK_PARAM_REQUEST_EM:
                azimuth.step(azimuthRange);
                tilt1.step(tiltRange1);
                tilt2.step(tiltRange2);
                f = frame(code + 1, addr, from);
                axis(f, 3 + o, azimuth, mode);
                axis(f, 9 + o, tilt1, south);
                axis(f, 15 + o, tilt2, 0);
                return seal(f);
            case SolarNet.SAVE_PARAM_REQUEST:
            case SolarNet.SAVE_PARAM_REQUEST_EM:
                south = req[3 + o];
                azimuthRange = be(req, 4 + o, 2);
                tiltRange1 = req[6 + o];
                minus1 = req[7 + o];
                plus1 = req[8 + o];
                tiltRange2 = req[9 + o];
                minus2 = req[10 + o];
                plus2 = req[11 + o];
                // the answer carries the saved values, as 13 does
            case SolarNet.CONFIG_PARAM_REQUEST:
            case SolarNet.CONFIG_PARAM_REQUEST_EM:
                f = frame(code + 1, addr, from);
                ranges(f, 3 + o);
                f[7 + o] = (byte) minus1;
                f[8 + o] = (byte) plus1;
                f[9 + o] = (byte) tiltRange2;
                f[10 + o] = (byte) minus2;
                f[11 + o] = (byte) plus2;
                return seal(f);
            case SolarNet.SET_ORIENTATION_REQUEST:
                orientation = req[5];
            case SolarNet.READ_ORIENTATION_REQUEST:
                f = frame(code + 1, addr, from);
                f[5] = (byte) orientation;
                return seal(f);
        }
        return null;
    }

    /** South, azimuth range (2 bytes) and tilt range from `at`. */
    private void ranges(byte[] f, int at) {
        f[at] = (byte) south;
        put(f, at + 1, azimuthRange, 2);
        f[at + 3] = (byte) tiltRange1;
    }

    private byte[] mode(int mode, int code, int from) {
        this.mode = mode;
        if (mode != SolarNet.MANUAL_MODE) azimuth.direction = tilt1.direction = tilt2.direction = 0;
        return seal(frame(code + 1, addr, from));
    }

    private void move(int move) {
        Axis axis = move <= SolarNet.AZIMUTH_STOP ? azimuth : move <= SolarNet.TILT_1_STOP ? tilt1 : tilt2;
        // each group of three is left / up, right / down, stop; azimuth grows to the right, tilt upwards
        int kind = (move - SolarNet.AZIMUTH_LEFT) % 3;
        int first = axis == azimuth ? -1 : 1;
        axis.direction = kind == 2 ? 0 : kind == 0 ? first : -first;
    }

    /** Current (2 bytes), position (2 bytes), state and error of an axis from `at`. */
    private static void axis(byte[] f, int at, Axis axis, int state) {
        put(f, at, axis.current(), 2);
        put(f, at + 2, axis.position, 2);
        f[at + 4] = (byte) state;
        f[at + 5] = (byte) axis.error;
    }

    /** This tracker as a find (165) reports it. */
    SolarNet.DiscoveredNode node(SolarNet solarNet, int rssi) {
        SolarNet.DiscoveredNode n = solarNet.new DiscoveredNode();
        n.rssi = rssi;
        int[] mac = {0x00, 0x13, 0xA2, 0x00, 0x40, 0x00, (radioId >> 8) & 0xff, radioId & 0xff};
        System.arraycopy(mac, 0, n.macAddr, 0, 8);
        n.netAddr[0] = 0x80 | (radioId >> 8) & 0x7f;
        n.netAddr[1] = radioId & 0xff;
        String id = String.format("%02X%03X%X%X%X%02X%c%c", type(), addr & 0xfff, azimuth.error & 0xf,
                tilt1.error & 0xf, tilt2.error & 0xf, south & 0xff, (char) ('0' + mode - SolarNet.NORMAL_MODE),
                orientation == SolarNet.EAST_ORIENT ? 'F' : '0');
        for (int i = 0; i < id.length(); i++) n.nodeIdentifier[i] = id.charAt(i);
        n.deviceTypeIdentifier = type();
        return n;
    }
}
