/*
 * Tests SolarNet and Fragmentation without the UI. check has a builder fill a byte buffer, turns
 * the buffer into unsigned ints and passes it to getStream, which must return the frame's code
 * and, where given, its source and destination. Flipping one bit in byte 1 or in the last byte
 * must make getStream return 0. The Fragmentation tests split random frames into 20-byte
 * fragments, join them back, and mix fragments from two packets.
 */
package jalvirix.com.ua.solar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Random;
import java.util.function.ToIntFunction;

/** The frames SolarNet builds and parses, and Fragmentation's fragments. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    /**
     * One SolarNet serves every check; getSourceAddr and getDestAddr are read right after
     * getStream has parsed a frame.
     */
    private final SolarNet net = new SolarNet();
    private final byte[] serial = {1, 2, 3, 4, 5, 6, 7, 8};

    /** Builds a frame, checks getStream takes its code and addresses, and refuses it changed. */
    private void check(int code, int src, int dst, ToIntFunction<byte[]> builder) {
        // Bytes past size stay zero and are handed to getStream along with the frame.
        byte[] buf = new byte[128];
        int size = builder.applyAsInt(buf);
        int[] frame = new int[buf.length];
        // Masking with 0xff makes each byte unsigned: the byte 0xA2 is -94 in Java and becomes
        // 162.
        for (int i = 0; i < frame.length; i++) frame[i] = buf[i] & 0xff;

        assertEquals("code of " + code, code, net.getStream(frame));
        // A negative src skips the address check; it is used for the find-nearest answer, which is
        // built without addresses.
        if (src >= 0) {
            assertEquals("source of " + code, src, net.getSourceAddr());
            assertEquals("destination of " + code, dst, net.getDestAddr());
        }
        // Checks two bytes, index 1 and size - 1; each copy has one bit flipped with XOR 0x10 and
        // must be refused with 0.
        for (int at : new int[] {1, size - 1}) {
            int[] changed = frame.clone();
            changed[at] ^= 0x10;
            assertEquals("frame " + code + " with byte " + at + " changed", 0, net.getStream(changed));
        }
    }

    @Test
    public void everyBuiltFrameIsAcceptedAndAChangedOneRefused() {
        // Tracker, Sensor and DiscoveredNode are inner classes, so each instance is created
        // through net.
        SolarNet.Tracker tracker = net.new Tracker();
        tracker.south = 170;
        tracker.azimuthRange = 270;
        tracker.tiltRange1 = 69;
        SolarNet.Sensor sensor = net.new Sensor();
        Arrays.fill(sensor.apn, 'a');
        SolarNet.DiscoveredNode node = net.new DiscoveredNode();
        // Day, month and year, which SensorTest shows on screen as 05.11.18.
        int[] date = {5, 11, 18};

        // Each plain request below has an EM twin whose code is 100 higher; the EM frames here use
        // addresses above 255, such as 300.
        check(162, 65535, 65535, b -> net.readConfiguratorRequest(65535, 65535, b));
        check(1, 200, 12, b -> net.findAddressRequest(200, 12, serial, b));
        check(101, 200, 300, b -> net.findAddressRequestEM(200, 300, serial, b));
        check(3, 200, 12, b -> net.modeRequest(200, 12, 3, b));
        check(5, 200, 12, b -> net.modeRequest(200, 12, 5, b));
        check(7, 200, 12, b -> net.modeRequest(200, 12, 7, b));
        check(103, 200, 300, b -> net.modeRequestEM(200, 300, 103, b));
        check(105, 200, 300, b -> net.modeRequestEM(200, 300, 105, b));
        check(107, 200, 300, b -> net.modeRequestEM(200, 300, 107, b));
        check(9, 200, 12, b -> net.moveRequest(200, 12, SolarNet.TILT_1_UP, b));
        check(109, 200, 300, b -> net.moveRequestEM(200, 300, SolarNet.TILT_2_STOP, b));
        check(11, 200, 12, b -> net.readParamRequest(200, 12, 11, b));
        check(13, 200, 12, b -> net.readParamRequest(200, 12, 13, b));
        check(111, 200, 300, b -> net.readParamRequestEM(200, 300, 111, b));
        check(113, 200, 300, b -> net.readParamRequestEM(200, 300, 113, b));
        check(17, 200, 12, b -> net.saveConfigParamRequest(200, 12, tracker, b));
        check(117, 200, 300, b -> net.saveConfigParamRequestEM(200, 300, tracker, b));
        check(20, 200, 12, b -> net.readStateRequest(200, 12, b));
        check(120, 200, 300, b -> net.readStateRequestEM(200, 300, b));
        // The tracker count goes out as 5 in code 25 and as 300 in EM code 125, as SensorTest does
        // for counts above 255.
        check(25, 200, 0, b -> net.setSensorSettingsRequest(200, 0, 5, date, 50.45f, -30.5f, 123456, 2, 0, 1, b));
        check(125, 200, 0, b -> net.setSensorSettingsRequestEM(200, 0, 300, date, 50.45f, -30.5f, 123456, 252, 0, 1, b));
        check(27, 200, 0, b -> net.readSensorSettingsRequest(200, 0, b));
        check(127, 200, 0, b -> net.readSensorSettingsRequestEM(200, 0, b));
        check(29, 200, 0, b -> net.readSensorWeatherRequest(200, 0, b));
        check(129, 200, 0, b -> net.readSensorWeatherRequestEM(200, 0, b));
        check(31, 200, 0, b -> net.readSensorApnRequest(200, 0, b));
        check(131, 200, 0, b -> net.readSensorApnRequestEM(200, 0, b));
        check(33, 200, 0, b -> net.setSensorApnRequest(200, 0, sensor, b));
        check(133, 200, 0, b -> net.setSensorApnRequestEM(200, 0, sensor, b));
        check(151, 200, 300, b -> net.setOrientationRequest(200, 300, SolarNet.EAST_ORIENT, b));
        check(153, 200, 300, b -> net.readOrientationRequest(200, 300, b));
        // The network frames take one address, which getStream reports as both source and
        // destination, 200 and 200.
        check(23, 200, 200, b -> net.setPidRequest(200, 0x80000001, b));
        check(22, 200, 200, b -> net.getPidRequest(200, b));
        // The find request takes no addresses, and getStream reports 0 for both.
        check(164, 0, 0, b -> net.findNearestTrackerRequest(b));
        check(165, -1, -1, b -> net.findNearestTrackerAnswer(node, b));
        // The address frames carry 0x0123 as source and 0xffff as destination.
        check(168, 0x0123, 0xffff, b -> net.setDeviceAddressRequest(0x0123, b));
        check(169, 0x0123, 0xffff, b -> net.setDeviceAddressAnswer(0x0123, b));
    }

    @Test
    public void fragmentsJoinBackIntoTheFrame() {
        Random random = new Random(7);
        // Each 20-byte fragment carries up to 16 frame bytes: n = 16 gives 20 bytes, n = 17 gives
        // 40, and n = 66 gives (66 + 15) / 16 = 5 fragments, 100 bytes.
        for (int n = 1; n <= 66; n++) {
            byte[] frame = new byte[n];
            random.nextBytes(frame);
            byte[] fragments = new byte[128];
            // The fourth argument, 0x80 + n, is different for each frame length.
            int size = new Fragmentation().makeFragments(fragments, frame, n, 0x80 + n);
            assertEquals(20 * ((n + 15) / 16), size);

            Fragmentation receiver = new Fragmentation();
            byte[] joined = new byte[128];
            for (int at = 0; at < size; at += 20) {
                // Every fragment but the last must return PARSING_IN_PROGRESS; the last returns
                // PARSING_DONE.
                int expected = at + 20 < size ? Fragmentation.PARSING_IN_PROGRESS : Fragmentation.PARSING_DONE;
                assertEquals("fragment at " + at + " of " + n, expected,
                        receiver.parseFragment(Arrays.copyOfRange(fragments, at, at + 20), joined));
            }
            // Only the first n bytes are compared; the rest of joined is not checked.
            assertArrayEquals(frame, Arrays.copyOf(joined, n));
        }
    }

    @Test
    public void fragmentOfAnotherPacketIsAnError() {
        byte[] first = new byte[60];
        byte[] second = new byte[60];
        // A 40-byte frame takes (40 + 15) / 16 = 3 fragments, which fill the 60-byte buffers.
        new Fragmentation().makeFragments(first, new byte[40], 40, 22);
        new Fragmentation().makeFragments(second, new byte[40], 40, 23);

        Fragmentation receiver = new Fragmentation();
        byte[] joined = new byte[128];
        assertEquals(Fragmentation.PARSING_IN_PROGRESS, receiver.parseFragment(Arrays.copyOfRange(first, 0, 20), joined));
        // A second fragment made with 23 after a first one made with 22 must be refused.
        assertEquals(Fragmentation.PARSING_ERROR, receiver.parseFragment(Arrays.copyOfRange(second, 20, 40), joined));
    }
}
