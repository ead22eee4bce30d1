// STAND-IN (see the README): the SunEye sensor on the configurator's network, not the device.
package jalvirix.com.ua.solar;

import static jalvirix.com.ua.solar.ConfiguratorDevice.be;
import static jalvirix.com.ua.solar.ConfiguratorDevice.frame;
import static jalvirix.com.ua.solar.ConfiguratorDevice.put;
import static jalvirix.com.ua.solar.ConfiguratorDevice.seal;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Properties;

/**
 * STAND-IN, not the device: the SunEye weather sensor on the configurator's network (see
 * ConfiguratorDevice). It answers the sensor frames from its own state and keeps what is written
 * to it. Until its settings (or its APN, phone and PIN) are written, an unprogrammed sensor
 * answers with erased memory, 0xFF, in their place.
 */
public class SensorDevice {

    public int addr;
    public boolean settingsProgrammed = true, networkProgrammed = true;
    public int number;
    /** Installation date: day, month, year of the century. */
    public final int[] date = new int[3];
    public float latitude, longitude;
    public int owner;
    /** Time zone byte as the app writes it. */
    public int zone;
    public int correction;
    /** 0 SunEye, 1 Astronomic. */
    public int mode;
    public String apn = "", phone = "", pin = "";
    public int wind, irradiance, snow, windProtection, status, azimuth, tilt;
    public float temperature;

    static SensorDevice parse(Properties p) {
        SensorDevice s = new SensorDevice();
        s.addr = number(p, "address");
        s.settingsProgrammed = s.networkProgrammed = Boolean.parseBoolean(p.getProperty("sensor.programmed", "true").trim());
        s.number = number(p, "number");
        String[] date = p.getProperty("sensor.date", "01.01.20").trim().split("\\.");
        for (int i = 0; i < 3; i++) s.date[i] = Integer.parseInt(date[i]);
        s.latitude = Float.parseFloat(p.getProperty("sensor.latitude", "0").trim());
        s.longitude = Float.parseFloat(p.getProperty("sensor.longitude", "0").trim());
        s.owner = number(p, "owner");
        s.zone = number(p, "zone");
        s.correction = number(p, "correction");
        s.mode = number(p, "mode");
        s.apn = p.getProperty("sensor.apn", "").trim();
        s.phone = p.getProperty("sensor.phone", "").trim();
        s.pin = p.getProperty("sensor.pin", "").trim();
        s.wind = number(p, "wind");
        s.temperature = Float.parseFloat(p.getProperty("sensor.temperature", "0").trim());
        s.irradiance = number(p, "irradiance");
        s.snow = number(p, "snow");
        s.windProtection = number(p, "windProtection");
        s.status = number(p, "status");
        s.azimuth = number(p, "azimuth");
        s.tilt = number(p, "tilt");
        return s;
    }

    private static int number(Properties p, String key) {
        return Integer.parseInt(p.getProperty("sensor." + key, "0").trim());
    }

    /** Whether a frame code is one of the sensor's requests. */
    static boolean asks(int code) {
        switch (code) {
            case SolarNet.SET_SENSOR_SETTINGS_REQUEST:
            case SolarNet.READ_SENSOR_SETTINGS_REQUEST:
            case SolarNet.READ_SENSOR_WEATHER_REQUEST:
            case SolarNet.READ_SENSOR_APN_REQUEST:
            case SolarNet.SET_SENSOR_APN_REQUEST:
            case SolarNet.SET_SENSOR_SETTINGS_REQUEST_EM:
            case SolarNet.READ_SENSOR_SETTINGS_REQUEST_EM:
            case SolarNet.READ_SENSOR_WEATHER_REQUEST_EM:
            case SolarNet.READ_SENSOR_APN_REQUEST_EM:
            case SolarNet.SET_SENSOR_APN_REQUEST_EM:
                return true;
        }
        return false;
    }

    byte[] answer(int code, int[] req) {
        boolean em = code > 100;
        int o = em ? 2 : 0;
        int from = be(req, 1, 1 + o / 2);
        byte[] f = frame(code + 1, addr, from);
        switch (code) {
            case SolarNet.SET_SENSOR_SETTINGS_REQUEST:
            case SolarNet.SET_SENSOR_SETTINGS_REQUEST_EM:
                number = em ? be(req, 5, 2) : req[3];
                int at = em ? 7 : 4;
                for (int i = 0; i < 3; i++) date[i] = req[at + i];
                latitude = Float.intBitsToFloat(le(req, at + 3));
                longitude = Float.intBitsToFloat(le(req, at + 7));
                owner = le(req, at + 11);
                zone = req[at + 15];
                correction = req[at + 16];
                mode = req[at + 17];
                settingsProgrammed = true;
                // the answer carries the stored settings, as READ_SENSOR_SETTINGS_REQUEST does
            case SolarNet.READ_SENSOR_SETTINGS_REQUEST:
            case SolarNet.READ_SENSOR_SETTINGS_REQUEST_EM:
                at = em ? 7 : 4;
                if (!settingsProgrammed) {
                    Arrays.fill(f, 3 + o, at + 18, (byte) 0xff);
                    return seal(f);
                }
                put(f, 3 + o, number, 1 + o / 2);
                for (int i = 0; i < 3; i++) f[at + i] = (byte) date[i];
                putLe(f, at + 3, Float.floatToIntBits(latitude));
                putLe(f, at + 7, Float.floatToIntBits(longitude));
                putLe(f, at + 11, owner);
                f[at + 15] = (byte) zone;
                f[at + 16] = (byte) correction;
                f[at + 17] = (byte) mode;
                return seal(f);
            case SolarNet.READ_SENSOR_WEATHER_REQUEST:
            case SolarNet.READ_SENSOR_WEATHER_REQUEST_EM:
                LocalDateTime now = LocalDateTime.now();
                f[3 + o] = (byte) wind;
                putLe(f, 4 + o, Float.floatToIntBits(temperature));
                put(f, 8 + o, irradiance, 2);
                f[10 + o] = (byte) snow;
                f[11 + o] = (byte) windProtection;
                f[12 + o] = (byte) status;
                put(f, 13 + o, azimuth, 2);
                f[15 + o] = (byte) tilt;
                int[] time = {now.getDayOfMonth(), now.getMonthValue(), now.getYear() % 100, now.getHour(), now.getMinute()};
                for (int i = 0; i < 5; i++) f[16 + o + i] = (byte) time[i];
                return seal(f);
            case SolarNet.SET_SENSOR_APN_REQUEST:
            case SolarNet.SET_SENSOR_APN_REQUEST_EM:
                apn = ascii(req, 3 + o, 40);
                phone = ascii(req, 43 + o, 16);
                pin = ascii(req, 59 + o, 4);
                networkProgrammed = true;
                // the answer carries the stored values, as READ_SENSOR_APN_REQUEST does
            case SolarNet.READ_SENSOR_APN_REQUEST:
            case SolarNet.READ_SENSOR_APN_REQUEST_EM:
                if (!networkProgrammed) {
                    Arrays.fill(f, 3 + o, 63 + o, (byte) 0xff);
                } else {
                    putAscii(f, 3 + o, apn, 40);
                    putAscii(f, 43 + o, phone, 16);
                    putAscii(f, 59 + o, pin, 4);
                }
                return seal(f);
        }
        return null;
    }

    private static int le(int[] req, int at) {
        return req[at] | req[at + 1] << 8 | req[at + 2] << 16 | req[at + 3] << 24;
    }

    private static void putLe(byte[] f, int at, int value) {
        for (int i = 0; i < 4; i++) f[at + i] = (byte) (value >> (8 * i));
    }

    private static String ascii(int[] req, int at, int n) {
        StringBuilder s = new StringBuilder();
        for (int i = at; i < at + n && req[i] != 0; i++) s.append((char) req[i]);
        return s.toString();
    }

    private static void putAscii(byte[] f, int at, String s, int n) {
        for (int i = 0; i < n && i < s.length(); i++) f[at + i] = (byte) s.charAt(i);
    }
}
