/*
 * Builds and checks the byte frames of a command protocol for trackers and sensors. Each builder
 * method clears the caller's buffer and writes the command code into byte 0. Most builders then
 * write the source and destination addresses, the payload, and an XOR checksum of every earlier
 * byte in the last slot. Addresses take one byte each for codes below FIND_ADDRESS_REQUEST_EM and
 * two big-endian bytes from there up. streamSize supplies the frame length for every code, and
 * most builders return that length, or 0 when the buffer is not longer than the frame. getStream
 * works the other way: it recomputes the checksum of a received frame and, on a match, stores its
 * addresses in sAddr and dAddr for getSourceAddr and getDestAddr.
 */
package jalvirix.com.ua.solar;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class SolarNet {
    /**
     * Tag for the debug line logged when a Sensor is built. It is an instance field, so each
     * Sensor reads it through the SolarNet that encloses it.
     */
    final String LOG_TAG="startActivity";

    public final static int SUNFLOWER_20=2;
    public final static int SUNFLOWER_40=3;
    public final static int SUNFLOWER_46=4;
    public final static int SUNFLOWER_80=5;
    public final static int SST_60=6;

    public final static int BROADCAST=255;

    /**
     * Command codes of the plain frames. A code sits in byte 0 of a frame. Because these codes are
     * below FIND_ADDRESS_REQUEST_EM, getStream reads one-byte source and destination addresses
     * from bytes 1 and 2 of their frames.
     */
    public final static int FIND_ADDRESS_REQUEST=1;
    public final static int FIND_ADDRESS_ANSWER=2;

    public final static int MANUAL_MODE_REQUEST=3;
    public final static int MANUAL_MODE_ANSWER=4;
    public final static int NORMAL_MODE_REQUEST=5;
    public final static int NORMAL_MODE_ANSWER=6;
    public final static int CALIBRATION_MODE_REQUEST=7;
    public final static int CALIBRATION_MODE_ANSWER=8;
    public final static int MOVING_CONTROL_REQUEST=9;
    public final static int MOVING_CONTROL_ANSWER=10;
    public final static int WORK_PARAM_REQUEST=11;
    public final static int WORK_PARAM_ANSWER=12;
    public final static int CONFIG_PARAM_REQUEST=13;
    public final static int CONFIG_PARAM_ANSWER=14;
    public final static int SAVED_ERRORS_REQUEST=15;
    public final static int SAVED_ERRORS_ANSWER=16;
    public final static int SAVE_PARAM_REQUEST=17;
    public final static int SAVE_PARAM_ANSWER=18;
    public final static int COORDINATES=19;
    public final static int STATE_REQUEST=20;
    public final static int STATE_ANSWER=21;
    public final static int PID_READ_REQUEST=22;
    public final static int PID_SET_REQUEST=23;
    public final static int PID_ANSWER=24;
    public final static int SET_SENSOR_SETTINGS_REQUEST=25;
    public final static int SET_SENSOR_SETTINGS_ANSWER=26;
    public final static int READ_SENSOR_SETTINGS_REQUEST=27;
    public final static int READ_SENSOR_SETTINGS_ANSWER=28;
    public final static int READ_SENSOR_WEATHER_REQUEST=29;
    public final static int READ_SENSOR_WEATHER_ANSWER=30;
    public final static int READ_SENSOR_APN_REQUEST=31;
    public final static int READ_SENSOR_APN_ANSWER=32;
    public final static int SET_SENSOR_APN_REQUEST=33;
    public final static int SET_SENSOR_APN_ANSWER=34;
    /**
     * These codes are at or above FIND_ADDRESS_REQUEST_EM, so getStream reads bytes 1 to 4 of
     * their frames as two 16-bit big-endian addresses, even though they have no _EM twin.
     */
    public final static int SET_ORIENTATION_REQUEST=151;
    public final static int SET_ORIENTATION_ANSWER=152;
    public final static int READ_ORIENTATION_REQUEST=153;
    public final static int READ_ORIENTATION_ANSWER=154;
    public final static int TILT_2_UP_REQUEST=156;
    public final static int TILT_2_DOWN_REQUEST=158;
    public final static int TILT_2_STOP_REQUEST=160;
    public final static int READ_CONFIGURATOR_REQUEST=162;
    public final static int READ_CONFIGURATOR_ANSWER=163;
    public final static int FIND_NEAREST_TRACKER_REQUEST=164;
    public final static int FIND_NEAREST_TRACKER_ANSWER=165;
    public final static int SET_DEVICE_ADDRESS_REQUEST=168;
    public final static int SET_DEVICE_ADDRESS_ANSWER=169;

    /**
     * Each code here is its plain counterpart plus 100, which puts it past the getStream
     * threshold. For each code ending in _EM, streamSize gives 2 bytes more than for the plain
     * code, because both addresses widen to two bytes. The 23-byte sensor-settings frames grow by
     * 3 instead.
     */
    public final static int MANUAL_MODE_REQUEST_EM=103;
    public final static int MANUAL_MODE_ANSWER_EM=104;
    public final static int NORMAL_MODE_REQUEST_EM=105;
    public final static int NORMAL_MODE_ANSWER_EM=106;
    public final static int CALIBRATION_MODE_REQUEST_EM=107;
    public final static int CALIBRATION_MODE_ANSWER_EM=108;
    public final static int MOVING_CONTROL_REQUEST_EM=109;
    public final static int MOVING_CONTROL_ANSWER_EM=110;
    public final static int WORK_PARAM_REQUEST_EM=111;
    public final static int WORK_PARAM_ANSWER_EM=112;
    public final static int CONFIG_PARAM_REQUEST_EM=113;
    public final static int CONFIG_PARAM_ANSWER_EM=114;
    public final static int SAVED_ERRORS_REQUEST_EM=115;
    public final static int SAVED_ERRORS_ANSWER_EM=116;
    public final static int SAVE_PARAM_REQUEST_EM=117;
    public final static int SAVE_PARAM_ANSWER_EM=118;
    public final static int STATE_REQUEST_EM=120;
    public final static int STATE_ANSWER_EM=121;
    public final static int PID_ANSWER_2=124;
    public final static int SET_SENSOR_SETTINGS_REQUEST_EM=125;
    public final static int SET_SENSOR_SETTINGS_ANSWER_EM=126;
    public final static int READ_SENSOR_SETTINGS_REQUEST_EM=127;
    public final static int READ_SENSOR_SETTINGS_ANSWER_EM=128;
    public final static int READ_SENSOR_WEATHER_REQUEST_EM=129;
    public final static int READ_SENSOR_WEATHER_ANSWER_EM=130;
    public final static int READ_SENSOR_APN_REQUEST_EM=131;
    public final static int READ_SENSOR_APN_ANSWER_EM=132;
    public final static int SET_SENSOR_APN_REQUEST_EM=133;
    public final static int SET_SENSOR_APN_ANSWER_EM=134;

    public final static int FIND_ADDRESS_REQUEST_EM=101;
    public final static int FIND_ADDRESS_ANSWER_EM=102;

    public final static int FIND_ADDRESS_SUNLAND_ANSWER=150;
    public final static int NORMAL_MODE=200;
    public final static int MANUAL_MODE=201;
    public final static int CALIBRATION_MODE=202;
    public final static int ERROR_CONFIG_MODE_0=203;
    public final static int ERROR_CONFIG_MODE_1=204;
    public final static int ERROR_CONFIG_MODE_2=205;
    public final static int UNCALIBRATED_MODE=206;

    public final static int NO_TRACKER=0;

    public final static int AZIMUTH_LEFT=100;
    public final static int AZIMUTH_RIGHT=101;
    public final static int AZIMUTH_STOP=102;
    public final static int TILT_1_UP=103;
    public final static int TILT_1_DOWN=104;
    public final static int TILT_1_STOP=105;
    public final static int TILT_2_UP=106;
    public final static int TILT_2_DOWN=107;
    public final static int TILT_2_STOP=108;

    /**
     * Direct movement codes. Each _EM code in the next group is the plain code here plus one, for
     * example 136 and 137.
     */
    public final static int AZIMUTH_LEFT_REQUEST=136;
    public final static int AZIMUTH_RIGHT_REQUEST=138;
    public final static int AZIMUTH_STOP_REQUEST=140;
    public final static int TILT_1_UP_REQUEST=142;
    public final static int TILT_1_DOWN_REQUEST=144;
    public final static int TILT_1_STOP_REQUEST=146;

    public final static int AZIMUTH_LEFT_REQUEST_EM=137;
    public final static int AZIMUTH_RIGHT_REQUEST_EM=139;
    public final static int AZIMUTH_STOP_REQUEST_EM=141;
    public final static int TILT_1_UP_REQUEST_EM=143;
    public final static int TILT_1_DOWN_REQUEST_EM=145;
    public final static int TILT_1_STOP_REQUEST_EM=147;
    public final static int TILT_2_UP_REQUEST_EM=157;
    public final static int TILT_2_DOWN_REQUEST_EM=159;
    public final static int TILT_2_STOP_REQUEST_EM=161;

    public final static int EAST_ORIENT=255;
    public final static int WEST_ORIENT=0;

    public final static int DRIVER_OK=0;
    public final static int DRIVER_NO_MOVE=1;
    public final static int DRIVER_OVERCURRENT=2;
    public final static int DRIVER_NO_CURRENT=3;
    public final static int DRIVER_RELOAD=5;
    public final static int DRIVER_LIMIT_FAIL=6;

    public final static int SENSOR_OK=0;
    public final static int SENSOR_SCAN_ERROR=1;
    public final static int SENSOR_NO_CONNECTION_WITH_TR=2;
    public final static int SENSOR_NO_CONNECTION_WITH_WS=3;
    public final static int SENSOR_NIGHT=4;
    public final static int SENSOR_NO_SETTINGS=5;
    public final static int SENSOR_SERVER_NO_CONNECTION=6;
    /**
     * A new Sensor starts with this status in stat.
     */
    public final static int SENSOR_NO_INFO=255;


    /**
     * Holds a sensor's settings and readings. It is a non-static inner class, so it can only be
     * created through an existing SolarNet instance, as outer.new Sensor(). The APN builders read
     * apn, phoneNumber and pin from it and cast each element to one byte.
     */
    public class Sensor{
        int contentLength;
        int[] pin;
        int[] apn;
        int[] phoneNumber;
        float latitude;
        float longitude;
        int[] time;
        int[] instDate;
        int gmt;
        int correction;
        int mode;
        int ids;
        int num;
        int idOwner;
        float temp;
        int azim;
        int tilt;
        int stat;
        int irrd;
        int wind;
        int windProtection;
        int snow;

        /**
         * The apn and phoneNumber lengths, 40 and 16, match the field widths the APN frames copy.
         * stat starts at SENSOR_NO_INFO because the int default of 0 equals SENSOR_OK and would
         * make an unset sensor look healthy.
         */
        public Sensor(){
            Log.d(LOG_TAG,"Sensor constructor");
            pin=new int[5];
            apn=new int[40];
            phoneNumber=new int[16];
            time=new int[5];
            instDate=new int[3];
            stat=SENSOR_NO_INFO;
        }
    }
    /**
     * Holds a tracker's identity, state and configuration. saveConfigParamRequest and its EM twin
     * read south, azimuthRange, both tilt ranges and the plus and minus limits. Only azimuthRange
     * is sent as two bytes; the other fields are cut to their low byte.
     */
    public class Tracker{
        public int type;
        public byte[] serial;
        public byte[] netAddr;
        public int mode;
        public int stateTilt1;
        public int stateTilt2;
        public int stateAzimuth;
        public int positionTilt1;
        public int positionTilt2;
        public int positionAzimuth;
        public int errorTilt1;
        public int errorTilt2;
        public int errorAzimuth;
        public int currentTilt1;
        public int currentTilt2;
        public int currentAzimuth;
        public int calibrating;
        public byte[] savedErrors;
        public int south;
        public int azimuthRange;
        public int tiltRange1;
        public int tiltRange2;
        public int plus1;
        public int minus1;
        public int plus2;
        public int minus2;
        public int move;
        public byte[] installDate;
        public int orientation;
        public int addr;

        /**
         * serial is 8 long, the same count of serial bytes the find-address builders copy. addr
         * starts at 0.
         */
        public Tracker(){
            serial = new byte[8];
            netAddr = new byte[2];
            savedErrors = new byte[30];
            installDate = new byte[3];
            addr=0;
        }
    }
    /**
     * Source and destination addresses of the last frame getStream accepted. Both are 0 until
     * then, and a rejected frame leaves them unchanged.
     */
    private int dAddr=0;
    private int sAddr=0;
    /**
     * Builds the 6-byte configurator read frame: code, source and destination as 16-bit big-endian
     * values, then the checksum. Like the other builders it needs buf.length strictly greater than
     * the frame size, so this frame needs a buffer of at least 7. If the buffer is shorter, it
     * returns 0 and buf stays all zero.
     */
    public int readConfiguratorRequest(int srcAddr, int destAddr, byte[] buf){
        int size=streamSize(READ_CONFIGURATOR_REQUEST);
        byte checkSumm=0;
        // Clearing the whole buffer first means that bytes past the frame, and every byte on the
        // too-small path, read as zero.
        for (int i=0;i<buf.length;i++) buf[i]=0;
        if (buf.length>size){
            buf[0]=(byte)READ_CONFIGURATOR_REQUEST;
            // Example: srcAddr 300 (0x012C) gives bytes 0x01 and 0x2C. The masks keep only bits 0
            // to 15, so anything higher is lost.
            buf[1]=(byte)((srcAddr&0xff00)>>8);
            buf[2]=(byte)(srcAddr&0xff);
            buf[3]=(byte)((destAddr&0xff00)>>8);
            buf[4]=(byte)(destAddr&0xff);
            // The checksum is the XOR of bytes 0 to size-2, seeded with the code byte. The loop
            // stops before size-1 so the checksum slot is left out. getStream recomputes it the
            // same way.
            checkSumm=buf[0];
            for (int i=1;i<size-1;i++){
                checkSumm^=buf[i];
            }
            buf[size-1]=(byte)checkSumm;
        }
        else size=0;
        return size;
    }
    /**
     * Builds a 14-byte frame: code, two 16-bit addresses, eight serial bytes in 5 to 12, checksum
     * in 13. deviceSerialNumber needs at least 8 elements or the copy throws
     * ArrayIndexOutOfBoundsException. Extra elements are ignored.
     */
    public int findAddressRequestEM(int srcAddr, int destAddr, byte[] deviceSerialNumber, byte[] buf){
        int size=streamSize(FIND_ADDRESS_REQUEST_EM);
        byte checkSumm=0;
        for (int i=0;i<buf.length;i++) buf[i]=0;
        if (buf.length>size){
            buf[0]=(byte)FIND_ADDRESS_REQUEST_EM;
            buf[1]=(byte)((srcAddr&0xff00)>>8);
            buf[2]=(byte)(srcAddr&0xff);
            buf[3]=(byte)((destAddr&0xff00)>>8);
            buf[4]=(byte)(destAddr&0xff);
            for (int i=5;i<13;i++) buf[i]=deviceSerialNumber[i-5];
            checkSumm=buf[0];
            for (int i=1;i<size-1;i++){
                checkSumm^=buf[i];
            }
            buf[size-1]=(byte)checkSumm;
        }
        else size=0;
        return size;
    }
    /**
     * Builds the plain 12-byte variant: one-byte addresses in 1 and 2, serial bytes in 3 to 10,
     * checksum in 11. The (byte) cast keeps the low 8 bits, so an address of 300 is sent as 44.
     */
    public int findAddressRequest(int srcAddr, int destAddr, byte[] deviceSerialNumber, byte[] buf){
        int size=streamSize(FIND_ADDRESS_REQUEST);
        byte checkSumm=0;
        for (int i=0;i<buf.length;i++) buf[i]=0;
        if (buf.length>size){
            buf[0]=(byte)FIND_ADDRESS_REQUEST;
            buf[1]=(byte)srcAddr;
            buf[2]=(byte)destAddr;
            for (int i=3;i<11;i++) buf[i]=deviceSerialNumber[i-3];
            checkSumm=buf[0];
            for (int i=1;i<size-1;i++){
                checkSumm^=buf[i];
            }
            buf[size-1]=(byte)checkSumm;
        }
        else size=0;
        return size;
    }
    /**
     * Both the frame code and its length come from mode. mode must therefore be a code that
     * streamSize knows and whose size leaves room after the four address bytes, such as
     * MANUAL_MODE_REQUEST_EM (6 bytes, checksum in 5). An unknown code gives size 0, and then the
     * checksum write at index size-1 throws ArrayIndexOutOfBoundsException.
     */
    public int modeRequestEM(int srcAddr, int destAddr, int mode, byte[] buf){
        int size=streamSize(mode);
        byte checkSumm=0;
        for (int i=0;i<buf.length;i++) buf[i]=0;
        if (buf.length>size){
            buf[0]=(byte)mode;
            buf[1]=(byte)((srcAddr&0xff00)>>8);
            buf[2]=(byte)(srcAddr&0xff);
            buf[3]=(byte)((destAddr&0xff00)>>8);
            buf[4]=(byte)(destAddr&0xff);
            checkSumm=buf[0];
            for (int i=1;i<size-1;i++){
                checkSumm^=buf[i];
            }
            buf[size-1]=(byte)checkSumm;
        }
        else size=0;
        return size;
    }

    /**
     * Plain form with the same rule on mode. For a 4-byte code such as NORMAL_MODE_REQUEST, the
     * frame is code, source, destination, checksum.
     */
    public int modeRequest(int srcAddr, int destAddr, int mode, byte[] buf){
        int size=streamSize(mode);
        byte checkSumm=0;
        for (int i=0;i<buf.length;i++) buf[i]=0;
        if (buf.length>size){
            buf[0]=(byte)mode;
            buf[1]=(byte)srcAddr;
            buf[2]=(byte)destAddr;
            checkSumm=buf[0];
            for (int i=1;i<size-1;i++){
                checkSumm^=buf[i];
            }
            buf[size-1]=(byte)checkSumm;
        }
        else size=0;
        return size;
    }
    /**
     * Builds a 7-byte frame with two-byte addresses, the move value in byte 5 (low 8 bits only)
     * and the checksum in 6.
     */
    public int moveRequestEM(int srcAddr,int destAddr, int move, byte[] buf){
        int size=streamSize(MOVING_CONTROL_REQUEST_EM);
        byte checkSumm=0;
        for (int i=0;i<buf.length;i++) buf[i]=0;
        if (buf.length>size){
            buf[0]=(byte)MOVING_CONTROL_REQUEST_EM;
            buf[1]=(byte)((srcAddr&0xff00)>>8);
            buf[2]=(byte)(srcAddr&0xff);
            buf[3]=(byte)((destAddr&0xff00)>>8);
            buf[4]=(byte)(destAddr&0xff);
            buf[5]=(byte)move;
            checkSumm=buf[0];
            for (int i=1;i<size-1;i++){
                checkSumm^=buf[i];
            }
            buf[size-1]=(byte)checkSumm;
        }
        else size=0;
        return size;
    }
    /**
     * Builds the plain 5-byte frame: one-byte addresses, move in byte 3, checksum in 4.
     */
    public int moveRequest(int srcAddr, int destAddr, int move, byte[] buf){
        int size=streamSize(MOVING_CONTROL_REQUEST);
        byte checkSumm=0;
        for (int i=0;i<buf.length;i++) buf[i]=0;
        if (buf.length>size){
            buf[0]=(byte)MOVING_CONTROL_REQUEST;
            buf[1]=(byte)srcAddr;
            buf[2]=(byte)destAddr;
            buf[3]=(byte)move;
            checkSumm=buf[0];
            for (int i=1;i<size-1;i++){
                checkSumm^=buf[i];
            }
            buf[size-1]=(byte)checkSumm;
        }
        else size=0;
        return size;
    }
    /**
     * Header-only read request whose code and length come from mode, for example
     * WORK_PARAM_REQUEST_EM or CONFIG_PARAM_REQUEST_EM, which are 6 bytes each. It produces the
     * same bytes as modeRequestEM for the same arguments.
     */
    public int readParamRequestEM(int srcAddr, int destAddr, int mode, byte[] buf){
        int size=streamSize(mode);
        byte checkSumm=0;
        for (int i=0;i<buf.length;i++) buf[i]=0;
        if (buf.length>size){
            buf[0]=(byte)mode;
            buf[1]=(byte)((srcAddr&0xff00)>>8);
            buf[2]=(byte)(srcAddr&0xff);
            buf[3]=(byte)((destAddr&0xff00)>>8);
            buf[4]=(byte)(destAddr&0xff);
            checkSumm=buf[0];
            for (int i=1;i<size-1;i++){
                checkSumm^=buf[i];
            }
            buf[size-1]=(byte)checkSumm;
        }
        else size=0;
        return size;
    }

    /**
     * Plain header-only read request. With WORK_PARAM_REQUEST the frame is 4 bytes, and the
     * checksum lands in byte 3.
     */
    public int readParamRequest(int srcAddr, int destAddr, int mode, byte[] buf){
        int size=streamSize(mode);
        byte checkSumm=0;
        for (int i=0;i<buf.length;i++) buf[i]=0;
        if (buf.length>size){
            buf[0]=(byte)mode;
            buf[1]=(byte)srcAddr;
            buf[2]=(byte)destAddr;
            checkSumm=buf[0];
            for (int i=1;i<size-1;i++){
                checkSumm^=buf[i];
            }
            buf[size-1]=(byte)checkSumm;
        }
        else size=0;
        return size;
    }
    /**
     * Builds a 13-byte frame. south is in 3 and azimuthRange is big-endian in 4 and 5. Then come
     * tilt range 1 with its minus and plus limits in 6 to 8, and tilt range 2 with its limits in 9
     * to 11, minus before plus. The checksum is in 12.
     */
    public int saveConfigParamRequest(int srcAddr, int destAddr, Tracker tr, byte[] buf){
        int size=streamSize(SAVE_PARAM_REQUEST);
        byte checkSumm=0;
        for (int i=0;i<buf.length;i++) buf[i]=0;
        if (buf.length>size){
            buf[0]=(byte)SAVE_PARAM_REQUEST;
            buf[1]=(byte)srcAddr;
            buf[2]=(byte)destAddr;
            buf[3]=(byte)tr.south;
            // Example: an azimuthRange of 360 (0x0168) is sent as 0x01 followed by 0x68.
            buf[4]=(byte)((tr.azimuthRange&0xff00)>>8);
            buf[5]=(byte)(tr.azimuthRange&0xff);
            buf[6]=(byte)tr.tiltRange1;
            buf[7]=(byte)tr.minus1;
            buf[8]=(byte)tr.plus1;
            buf[9]=(byte)tr.tiltRange2;
            buf[10]=(byte)tr.minus2;
            buf[11]=(byte)tr.plus2;
            checkSumm=buf[0];
            for (int i=1;i<size-1;i++){
                checkSumm^=buf[i];
            }
            buf[size-1]=(byte)checkSumm;
        }
        else size=0;
        return size;
    }

    /**
     * The EM layout is the plain one shifted by two for the wider addresses: payload in 5 to 13,
     * checksum in 14.
     */
    public int saveConfigParamRequestEM(int srcAddr, int destAddr, Tracker tr, byte[] buf){
        int size=streamSize(SAVE_PARAM_REQUEST_EM);
        byte checkSumm=0;
        for (int i=0;i<buf.length;i++) buf[i]=0;
        if (buf.length>size){
            buf[0]=(byte)SAVE_PARAM_REQUEST_EM;
            buf[1]=(byte)((srcAddr&0xff00)>>8);
            buf[2]=(byte)(srcAddr&0xff);
            buf[3]=(byte)((destAddr&0xff00)>>8);
            buf[4]=(byte)(destAddr&0xff);
            buf[5]=(byte)tr.south;
            buf[6]=(byte)((tr.azimuthRange&0xff00)>>8);
            buf[7]=(byte)(tr.azimuthRange&0xff);
            buf[8]=(byte)tr.tiltRange1;
            buf[9]=(byte)tr.minus1;
            buf[10]=(byte)tr.plus1;
            buf[11]=(byte)tr.tiltRange2;
            buf[12]=(byte)tr.minus2;
            buf[13]=(byte)tr.plus2;
            checkSumm=buf[0];
            for (int i=1;i<size-1;i++){
                checkSumm^=buf[i];
            }
            buf[size-1]=(byte)checkSumm;
        }
        else size=0;
        return size;
    }
    /**
     * Builds a 6-byte header-only state request with 16-bit addresses.
     */
    public int readStateRequestEM(int srcAddr,int destAddr, byte[] buf){
        int size=streamSize(STATE_REQUEST_EM);
        byte checkSumm=0;
        for (int i=0;i<buf.length;i++) buf[i]=0;
        if (buf.length>size){
            buf[0]=(byte)STATE_REQUEST_EM;
            buf[1]=(byte)((srcAddr&0xff00)>>8);
            buf[2]=(byte)(srcAddr&0xff);
            buf[3]=(byte)((destAddr&0xff00)>>8);
            buf[4]=(byte)(destAddr&0xff);
            checkSumm=buf[0];
            for (int i=1;i<size-1;i++){
                checkSumm^=buf[i];
            }
            buf[size-1]=(byte)checkSumm;
        }
        else size=0;
        return size;
    }
    /**
     * Builds the 4-byte plain state request: code, source, destination, checksum.
     */
    public int readStateRequest(int srcAddr,int destAddr, byte[] buf){
        int size=streamSize(STATE_REQUEST);
        byte checkSumm=0;
        for (int i=0;i<buf.length;i++) buf[i]=0;
        if (buf.length>size){
            buf[0]=(byte)STATE_REQUEST;
            buf[1]=(byte)srcAddr;
            buf[2]=(byte)destAddr;
            checkSumm=buf[0];
            for (int i=1;i<size-1;i++){
                checkSumm^=buf[i];
            }
            buf[size-1]=(byte)checkSumm;
        }
        else size=0;
        return size;
    }

    /**
     * Builds a 26-byte frame. Addresses are in 1 to 4 and num is 16 bits big-endian in 5 and 6.
     * The three date bytes are in 7 to 9, latitude in 10 to 13, longitude in 14 to 17 and owner in
     * 18 to 21. gmt, corr and s fill 22 to 24, and the checksum is in 25. date must hold at least
     * 3 elements.
     */
    public int setSensorSettingsRequestEM(int srcAddr, int destAddr, int num, int[] date, float latitude, float longitude, int owner, int gmt, int corr, int s, byte[] buf){
        int size=streamSize(SET_SENSOR_SETTINGS_REQUEST_EM);
        byte checkSumm=0;
        // Scratch arrays for the little-endian encodings. This frame mixes byte orders: addresses
        // and num are big-endian, while the two floats and owner are little-endian.
        byte[] latitudeBytes=new byte[4];
        byte[] longitudeBytes=new byte[4];
        byte[] ownerBytes=new byte[4];
        for (int i=0;i<buf.length;i++) buf[i]=0;
        if (buf.length>size){
            buf[0]=(byte)SET_SENSOR_SETTINGS_REQUEST_EM;
            buf[1]=(byte)((srcAddr&0xff00)>>8);
            buf[2]=(byte)(srcAddr&0xff);
            buf[3]=(byte)((destAddr&0xff00)>>8);
            buf[4]=(byte)(destAddr&0xff);
            buf[5]=(byte)((num&0xff00)>>8);
            buf[6]=(byte)(num&0xff);
            // i is the write position. After date, latitude, longitude and owner it has advanced
            // 3+4+4+4, from 7 to 22.
            int i=7;
            for (int j=0;j<3;j++) buf[i+j]=(byte) date[j];
            i+=3;
            // Writes the IEEE 754 bits of latitude with the low byte first. For example, 1.0f
            // (0x3F800000) becomes 00 00 80 3F.
            ByteBuffer.wrap(latitudeBytes, 0, 4).order(ByteOrder.LITTLE_ENDIAN).putFloat(latitude);
            for (int j=0;j<4;j++) buf[i+j]=latitudeBytes[j];
            i+=4;
            ByteBuffer.wrap(longitudeBytes, 0, 4).order(ByteOrder.LITTLE_ENDIAN).putFloat(longitude);
            for (int j=0;j<4;j++) buf[i+j]=longitudeBytes[j];
            i+=4;
            // The int is also little-endian: an owner of 0x01020304 is written as 04 03 02 01.
            ByteBuffer.wrap(ownerBytes, 0, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(owner);
            for (int j=0;j<4;j++) buf[i+j]=ownerBytes[j];
            i+=4;
            buf[i]=(byte)gmt;i++;
            buf[i]=(byte)corr;i++;
            buf[i]=(byte)s;
            checkSumm=buf[0];
            // The checksum loop reuses i. All fields have been written by this point, so its
            // earlier value is no longer needed.
            for (i=1;i<size-1;i++){
                checkSumm^=buf[i];
            }
            buf[size-1]=(byte)checkSumm;
        }
        else size=0;
        return size;
    }

    /**
     * Builds the plain 23-byte frame. One-byte addresses are in 1 and 2, and num is in 3 (low byte
     * only). date fills 4 to 6, latitude 7 to 10, longitude 11 to 14 and owner 15 to 18. gmt, corr
     * and s are in 19 to 21, and the checksum is in 22.
     */
    public int setSensorSettingsRequest(int srcAddr, int destAddr, int num, int[] date, float latitude, float longitude, int owner, int gmt, int corr, int s, byte[] buf){
        int size=streamSize(SET_SENSOR_SETTINGS_REQUEST);
        byte checkSumm=0;
        byte[] latitudeBytes=new byte[4];
        byte[] longitudeBytes=new byte[4];
        byte[] ownerBytes=new byte[4];
        for (int i=0;i<buf.length;i++) buf[i]=0;
        if (buf.length>size){
            buf[0]=(byte)SET_SENSOR_SETTINGS_REQUEST;
            buf[1]=(byte)srcAddr;
            buf[2]=(byte)destAddr;
            buf[3]=(byte)num;
            int i=4;
            for (int j=0;j<3;j++) buf[i+j]=(byte) date[j];
            i+=3;
            ByteBuffer.wrap(latitudeBytes, 0, 4).order(ByteOrder.LITTLE_ENDIAN).putFloat(latitude);
            for (int j=0;j<4;j++) buf[i+j]=latitudeBytes[j];
            i+=4;
            ByteBuffer.wrap(longitudeBytes, 0, 4).order(ByteOrder.LITTLE_ENDIAN).putFloat(longitude);
            for (int j=0;j<4;j++) buf[i+j]=longitudeBytes[j];
            i+=4;
            ByteBuffer.wrap(ownerBytes, 0, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(owner);
            for (int j=0;j<4;j++) buf[i+j]=ownerBytes[j];
            i+=4;
            buf[i]=(byte)gmt;i++;
            buf[i]=(byte)corr;i++;
            buf[i]=(byte)s;
            checkSumm=buf[0];
            for (i=1;i<size-1;i++){
                checkSumm^=buf[i];
            }
            buf[size-1]=(byte)checkSumm;
        }
        else size=0;
        return size;
    }



    /**
     * Builds a 6-byte header-only request to read the sensor settings, with 16-bit addresses.
     */
    public int readSensorSettingsRequestEM(int srcAddr,int destAddr, byte[] buf){
        int size=streamSize(READ_SENSOR_SETTINGS_REQUEST_EM);
        byte checkSumm=0;
        for (int i=0;i<buf.length;i++) buf[i]=0;
        if (buf.length>size){
            buf[0]=(byte)READ_SENSOR_SETTINGS_REQUEST_EM;
            buf[1]=(byte)((srcAddr&0xff00)>>8);
            buf[2]=(byte)(srcAddr&0xff);
            buf[3]=(byte)((destAddr&0xff00)>>8);
            buf[4]=(byte)(destAddr&0xff);
            checkSumm=buf[0];
            for (int i=1;i<size-1;i++){
                checkSumm^=buf[i];
            }
            buf[size-1]=(byte)checkSumm;
        }
        else size=0;
        return size;
    }

    /**
     * Builds a 4-byte header-only request with one-byte addresses.
     */
    public int readSensorSettingsRequest(int srcAddr,int destAddr, byte[] buf){
        int size=streamSize(READ_SENSOR_SETTINGS_REQUEST);
        byte checkSumm=0;
        for (int i=0;i<buf.length;i++) buf[i]=0;
        if (buf.length>size){
            buf[0]=(byte)READ_SENSOR_SETTINGS_REQUEST;
            buf[1]=(byte)srcAddr;
            buf[2]=(byte)destAddr;
            checkSumm=buf[0];
            for (int i=1;i<size-1;i++){
                checkSumm^=buf[i];
            }
            buf[size-1]=(byte)checkSumm;
        }
        else size=0;
        return size;
    }

    /**
     * Builds a 6-byte header-only weather read request. Only the code differs from the other EM
     * read requests.
     */
    public int readSensorWeatherRequestEM(int srcAddr,int destAddr, byte[] buf){
        int size=streamSize(READ_SENSOR_WEATHER_REQUEST_EM);
        byte checkSumm=0;
        for (int i=0;i<buf.length;i++) buf[i]=0;
        if (buf.length>size){
            buf[0]=(byte)READ_SENSOR_WEATHER_REQUEST_EM;
            buf[1]=(byte)((srcAddr&0xff00)>>8);
            buf[2]=(byte)(srcAddr&0xff);
            buf[3]=(byte)((destAddr&0xff00)>>8);
            buf[4]=(byte)(destAddr&0xff);
            checkSumm=buf[0];
            for (int i=1;i<size-1;i++){
                checkSumm^=buf[i];
            }
            buf[size-1]=(byte)checkSumm;
        }
        else size=0;
        return size;
    }

    /**
     * Builds the plain 4-byte weather read request.
     */
    public int readSensorWeatherRequest(int srcAddr,int destAddr, byte[] buf){
        int size=streamSize(READ_SENSOR_WEATHER_REQUEST);
        byte checkSumm=0;
        for (int i=0;i<buf.length;i++) buf[i]=0;
        if (buf.length>size){
            buf[0]=(byte)READ_SENSOR_WEATHER_REQUEST;
            buf[1]=(byte)srcAddr;
            buf[2]=(byte)destAddr;
            checkSumm=buf[0];
            for (int i=1;i<size-1;i++){
                checkSumm^=buf[i];
            }
            buf[size-1]=(byte)checkSumm;
        }
        else size=0;
        return size;
    }

    /**
     * Builds a 6-byte header-only APN read request with 16-bit addresses.
     */
    public int readSensorApnRequestEM(int srcAddr,int destAddr, byte[] buf){
        int size=streamSize(READ_SENSOR_APN_REQUEST_EM);
        byte checkSumm=0;
        for (int i=0;i<buf.length;i++) buf[i]=0;
        if (buf.length>size){
            buf[0]=(byte)READ_SENSOR_APN_REQUEST_EM;
            buf[1]=(byte)((srcAddr&0xff00)>>8);
            buf[2]=(byte)(srcAddr&0xff);
            buf[3]=(byte)((destAddr&0xff00)>>8);
            buf[4]=(byte)(destAddr&0xff);
            checkSumm=buf[0];
            for (int i=1;i<size-1;i++){
                checkSumm^=buf[i];
            }
            buf[size-1]=(byte)checkSumm;
        }
        else size=0;
        return size;
    }

    /**
     * Builds the plain 4-byte APN read request.
     */
    public int readSensorApnRequest(int srcAddr,int destAddr, byte[] buf){
        int size=streamSize(READ_SENSOR_APN_REQUEST);
        byte checkSumm=0;
        for (int i=0;i<buf.length;i++) buf[i]=0;
        if (buf.length>size){
            buf[0]=(byte)READ_SENSOR_APN_REQUEST;
            buf[1]=(byte)srcAddr;
            buf[2]=(byte)destAddr;
            checkSumm=buf[0];
            for (int i=1;i<size-1;i++){
                checkSumm^=buf[i];
            }
            buf[size-1]=(byte)checkSumm;
        }
        else size=0;
        return size;
    }

    /**
     * Builds a 66-byte frame: 40 APN values in 5 to 44, 16 phone-number values in 45 to 60, the
     * first four pin values in 61 to 64, checksum in 65. Each int element is cast to a byte, so
     * only its low 8 bits are sent. The sensor arrays must be at least that long, as the Sensor
     * constructor makes them.
     */
    public int setSensorApnRequestEM(int srcAddr,int destAddr, Sensor sensor, byte[] buf){
        int size=streamSize(SET_SENSOR_APN_REQUEST_EM);
        byte checkSumm=0;
        for (int i=0;i<buf.length;i++) buf[i]=0;
        if (buf.length>size){
            buf[0]=(byte)SET_SENSOR_APN_REQUEST_EM;
            buf[1]=(byte)((srcAddr&0xff00)>>8);
            buf[2]=(byte)(srcAddr&0xff);
            buf[3]=(byte)((destAddr&0xff00)>>8);
            buf[4]=(byte)(destAddr&0xff);
            for (int i=0;i<40;i++) buf[i+5]=(byte)sensor.apn[i];
            for (int i=0;i<16;i++) buf[i+45]=(byte)sensor.phoneNumber[i];
            for (int i=0;i<4;i++) buf[i+61]=(byte)sensor.pin[i];
            checkSumm=buf[0];
            for (int i=1;i<size-1;i++){
                checkSumm^=buf[i];
            }
            buf[size-1]=(byte)checkSumm;
        }
        else size=0;
        return size;
    }

    /**
     * Plain 64-byte form of the APN frame. The same fields start at offsets 3, 43 and 59, and the
     * checksum is in 63.
     */
    public int setSensorApnRequest(int srcAddr,int destAddr, Sensor sensor, byte[] buf){
        int size=streamSize(SET_SENSOR_APN_REQUEST);
        byte checkSumm=0;
        for (int i=0;i<buf.length;i++) buf[i]=0;
        if (buf.length>size){
            buf[0]=(byte)SET_SENSOR_APN_REQUEST;
            buf[1]=(byte)srcAddr;
            buf[2]=(byte)destAddr;
            for (int i=0;i<40;i++) buf[i+3]=(byte)sensor.apn[i];
            for (int i=0;i<16;i++) buf[i+43]=(byte)sensor.phoneNumber[i];
            for (int i=0;i<4;i++) buf[i+59]=(byte)sensor.pin[i];
            checkSumm=buf[0];
            for (int i=1;i<size-1;i++){
                checkSumm^=buf[i];
            }
            buf[size-1]=(byte)checkSumm;
        }
        else size=0;
        return size;
    }

    /**
     * Builds a 7-byte frame with two-byte addresses, the orientation value in byte 5 and the
     * checksum in 6. EAST_ORIENT (255) is sent as 0xFF and WEST_ORIENT (0) as 0x00.
     */
    public int setOrientationRequest(int srcAddr,int destAddr, int orient, byte[] buf){
        int size=streamSize(SET_ORIENTATION_REQUEST);
        byte checkSumm=0;
        for (int i=0;i<buf.length;i++) buf[i]=0;
        if (buf.length>size){
            buf[0]=(byte)SET_ORIENTATION_REQUEST;
            buf[1]=(byte)((srcAddr&0xff00)>>8);
            buf[2]=(byte)(srcAddr&0xff);
            buf[3]=(byte)((destAddr&0xff00)>>8);
            buf[4]=(byte)(destAddr&0xff);
            buf[5]=(byte)orient;
            checkSumm=buf[0];
            for (int i=1;i<size-1;i++){
                checkSumm^=buf[i];
            }
            buf[size-1]=(byte)checkSumm;
        }
        else size=0;
        return size;
    }

    /**
     * Builds a 6-byte header-only frame. Its code, 153, is past the EM threshold, which is why
     * getStream expects its addresses to be two bytes wide.
     */
    public int readOrientationRequest(int srcAddr,int destAddr, byte[] buf){
        int size=streamSize(READ_ORIENTATION_REQUEST);
        byte checkSumm=0;
        for (int i=0;i<buf.length;i++) buf[i]=0;
        if (buf.length>size){
            buf[0]=(byte)READ_ORIENTATION_REQUEST;
            buf[1]=(byte)((srcAddr&0xff00)>>8);
            buf[2]=(byte)(srcAddr&0xff);
            buf[3]=(byte)((destAddr&0xff00)>>8);
            buf[4]=(byte)(destAddr&0xff);
            checkSumm=buf[0];
            for (int i=1;i<size-1;i++){
                checkSumm^=buf[i];
            }
            buf[size-1]=(byte)checkSumm;
        }
        else size=0;
        return size;
    }

    /**
     * Builds an 8-byte frame: srcAddr is written into both address bytes, 1 and 2, value is 32
     * bits big-endian in 3 to 6, and the checksum is in 7.
     */
    public int setPidRequest(int srcAddr,int value, byte[] buf){
        int size=streamSize(PID_SET_REQUEST);
        byte checkSumm=0;
        for (int i=0;i<buf.length;i++) buf[i]=0;
        if (buf.length>size){
            buf[0]=(byte)PID_SET_REQUEST;
            buf[1]=(byte)srcAddr;
            buf[2]=(byte)srcAddr;
            // The >> is arithmetic, so a negative value shifts in ones at the top. The (byte) cast
            // keeps only the low 8 bits, so each byte is still right: 0x12345678 becomes 12 34 56
            // 78.
            buf[3]=(byte)( ( 0xff000000 & value )>>24);
            buf[4]=(byte)( ( 0x00ff0000 & value )>>16);
            buf[5]=(byte)( ( 0x0000ff00 & value )>>8);
            buf[6]=(byte)( ( 0x000000ff & value ));
            checkSumm=buf[0];
            for (int i=1;i<size-1;i++){
                checkSumm^=buf[i];
            }
            buf[size-1]=(byte)checkSumm;
        }
        else size=0;
        return size;
    }

    /**
     * Builds a 4-byte frame with srcAddr in both address slots and no payload.
     */
    public int getPidRequest(int srcAddr, byte[] buf){
        int size=streamSize(PID_READ_REQUEST);
        byte checkSumm=0;
        for (int i=0;i<buf.length;i++) buf[i]=0;
        if (buf.length>size){
            buf[0]=(byte)PID_READ_REQUEST;
            buf[1]=(byte)srcAddr;
            buf[2]=(byte)srcAddr;
            checkSumm=buf[0];
            for (int i=1;i<size-1;i++){
                checkSumm^=buf[i];
            }
            buf[size-1]=(byte)checkSumm;
        }
        else size=0;
        return size;
    }

    /**
     * Builds a 6-byte frame whose four address bytes are all zero. XOR with zero changes nothing,
     * so the checksum equals the code, 164 (0xA4).
     */
    public int findNearestTrackerRequest(byte[] buf){
        int size=streamSize(FIND_NEAREST_TRACKER_REQUEST);
        byte checkSumm=0;
        for (int i=0;i<buf.length;i++) buf[i]=0;
        if (buf.length>size){
            buf[0]=(byte)FIND_NEAREST_TRACKER_REQUEST;
            buf[1]=0;
            buf[2]=0;
            buf[3]=0;
            buf[4]=0;
            checkSumm=buf[0];
            for (int i=1;i<size-1;i++){
                checkSumm^=buf[i];
            }
            buf[size-1]=(byte)checkSumm;
        }
        else size=0;
        return size;
    }


    /**
     * Encodes a DiscoveredNode as a 37-byte answer frame with no address bytes. rssi is in 1, the
     * eight MAC values in 2 to 9, the network address in 10 and 11 and the twenty identifier
     * values in 12 to 31. The device type is 32 bits big-endian in 32 to 35, and the checksum is
     * in 36. Array elements are cut to their low 8 bits.
     */
    public int findNearestTrackerAnswer(DiscoveredNode n, byte[] buf){
        int size=streamSize(FIND_NEAREST_TRACKER_ANSWER);
        byte checkSumm=0;
        for (int i=0;i<buf.length;i++) buf[i]=0;
        if (buf.length>size){
            buf[0]=(byte)FIND_NEAREST_TRACKER_ANSWER;
            buf[1]=(byte)n.rssi;
            for (int i=0;i<8;i++) buf[i+2]=(byte)n.macAddr[i];
            for (int i=0;i<2;i++) buf[i+10]=(byte)n.netAddr[i];
            for (int i=0;i<20;i++) buf[i+12]=(byte)n.nodeIdentifier[i];
            buf[32]=(byte)( ( 0xff000000 & n.deviceTypeIdentifier )>>24);
            buf[33]=(byte)( ( 0x00ff0000 & n.deviceTypeIdentifier )>>16);
            buf[34]=(byte)( ( 0x0000ff00 & n.deviceTypeIdentifier )>>8);
            buf[35]=(byte)( ( 0x000000ff & n.deviceTypeIdentifier ));
            checkSumm=buf[0];
            for (int i=1;i<size-1;i++){
                checkSumm^=buf[i];
            }
            buf[size-1]=(byte)checkSumm;
        }
        else size=0;
        return size;
    }

    /**
     * Builds a 6-byte frame: the new address big-endian in 1 and 2, then 0xFF in 3 and 4. Example:
     * 0x1234 gives 12 34 FF FF. The two 0xFF bytes cancel in the XOR, so the checksum is 0xA8 ^
     * 0x12 ^ 0x34 = 0x8E.
     */
    public int setDeviceAddressRequest(int address, byte buf[]){
        int size=streamSize(SET_DEVICE_ADDRESS_REQUEST);
        byte checkSumm=0;
        for (int i=0;i<buf.length;i++) buf[i]=0;
        if (buf.length>size){
            buf[0]=(byte)SET_DEVICE_ADDRESS_REQUEST;
            // address>>8 is not masked here, but the (byte) cast keeps only bits 8 to 15, which
            // matches the masked form the other builders use.
            buf[1]=(byte)(address>>8);
            buf[2]=(byte)(address&0xff);
            buf[3]=(byte)0xff;
            buf[4]=(byte)0xff;
            checkSumm=buf[0];
            for (int i=1;i<size-1;i++){
                checkSumm^=buf[i];
            }
            buf[size-1]=checkSumm;
        }
        return size;
    }

    /**
     * Answer twin of setDeviceAddressRequest with code 169. The bytes after the code follow the
     * same layout, so the checksum differs only through the code byte.
     */
    public int setDeviceAddressAnswer(int address, byte buf[]){
        int size=streamSize(SET_DEVICE_ADDRESS_ANSWER);
        byte checkSumm=0;
        for (int i=0;i<buf.length;i++) buf[i]=0;
        if (buf.length>size){
            buf[0]=(byte)SET_DEVICE_ADDRESS_ANSWER;
            buf[1]=(byte)(address>>8);
            buf[2]=(byte)(address&0xff);
            buf[3]=(byte)0xff;
            buf[4]=(byte)0xff;
            checkSumm=buf[0];
            for (int i=1;i<size-1;i++){
                checkSumm^=buf[i];
            }
            buf[size-1]=checkSumm;
        }
        return size;
    }

    /**
     * Checks one received frame held as ints, one frame byte per element. It returns the frame's
     * code when streamSize knows the code and the XOR of elements 0 to size-2 equals element
     * size-1. An unknown code or a checksum mismatch returns 0. A frame whose code is 0 also
     * returns 0, since streamSize has no entry for 0. buf must be at least as long as the size for
     * its code.
     */
    public int getStream(int buf[]){
        int streamSize=0;
        int checkSumm=0;
        streamSize=streamSize(buf[0]);
        if (streamSize !=0){
            // Elements are expected in the range 0 to 255. The comparison is on whole ints, so a
            // sign-extended negative value in the checksum slot cannot equal an XOR of unsigned
            // elements.
            checkSumm=buf[0];
            for (int i=1;i<streamSize-1;i++)
                checkSumm^=buf[i];
            if (checkSumm==buf[streamSize-1]){
                int tmp=buf[0];
                // commands below the EM range carry one-byte addresses, the rest two-byte ones
                if (tmp<FIND_ADDRESS_REQUEST_EM){
                    sAddr=buf[1];
                    dAddr=buf[2];
                }
                else {
                    // Example: elements 1 and 2 holding 0x01 and 0x2C give 300. The OR only
                    // rebuilds the address correctly when the low element stays within 0 to 255.
                    sAddr=(int)(buf[1]<<8 | buf[2]);
                    dAddr=(int)(buf[3]<<8 | buf[4]);
                }
                // The addresses are stored before returning, so getSourceAddr and getDestAddr
                // describe this frame until the next one is accepted.
                return tmp;
            }
        }
        return 0;
    }
    /**
     * Destination address of the last frame getStream accepted, or 0 if none has been accepted
     * yet.
     */
    public int getDestAddr(){
        return dAddr;
    }
    /**
     * Source address of the last frame getStream accepted, or 0 if none has been accepted yet.
     */
    public int getSourceAddr(){
        return sAddr;
    }
    /**
     * Holds the values that findNearestTrackerAnswer encodes. The array lengths, 8, 2 and 20,
     * match the widths of that frame's fields.
     */
    public class DiscoveredNode{
        /*RSSILevel,
                MACAddress,
                Network address,
                Node Identifier,
                Device type device*/
        public int rssi;
        public int[] macAddr;
        public int[] netAddr;
        public int[] nodeIdentifier;
        public int deviceTypeIdentifier;
        /**
         * Loop counter kept as a field. Only the constructor uses it.
         */
        private int i=0;
        public DiscoveredNode(){
            // rssi starts at 0xff rather than the int default of 0, so an unfilled node encodes as
            // byte 0xFF.
            rssi=0xff;
            macAddr=new int[8];
            netAddr=new int[2];
            nodeIdentifier=new int[20];
            for(i=0;i<8;i++) macAddr[i]=0;
            for(i=0;i<2;i++) netAddr[i]=0;
            for(i=0;i<20;i++) nodeIdentifier[i]=0;
            deviceTypeIdentifier=0;
        }
    }

    /**
     * Holds a battery charge, which starts at 100, and opid, which starts at 0.
     */
    public class Configurator{
        public int batteryCharge;
        public int opid;
        public Configurator(){
            batteryCharge=100;
            opid=0;
        }
    }

    /**
     * Maps a command code to its full frame length in bytes, counting the code byte and the
     * trailing checksum. Any code without a case, including 0, gives 0. Builders use this value to
     * size the frame and place the checksum, and getStream uses it to find the checksum. Changing
     * an entry therefore changes both the wire format and the parsing for that code.
     */
    private int streamSize(int t){
        int size=0;
        switch (t){
            case (FIND_ADDRESS_REQUEST):size=12;break;
            case (FIND_ADDRESS_ANSWER):size=14;break;

            case (MANUAL_MODE_REQUEST):size=4;break;
            case (MANUAL_MODE_ANSWER):size=4;break;
            case (NORMAL_MODE_REQUEST):size=4;break;
            case (NORMAL_MODE_ANSWER):size=4;break;
            case (CALIBRATION_MODE_REQUEST):size=4;break;
            case (CALIBRATION_MODE_ANSWER):size=4;break;
            case (MOVING_CONTROL_REQUEST):size=5;break;
            case (MOVING_CONTROL_ANSWER):size=5;break;
            case (WORK_PARAM_REQUEST):size=4;break;
            case (WORK_PARAM_ANSWER):size=22;break;
            case (CONFIG_PARAM_REQUEST):size=4;break;
            case (CONFIG_PARAM_ANSWER):size=13;break;
            case (SAVED_ERRORS_REQUEST):size=4;break;
            case (SAVED_ERRORS_ANSWER):size=34;break;
            case (SAVE_PARAM_REQUEST):size=13;break;
            case (SAVE_PARAM_ANSWER):size=13;break;
            case (COORDINATES):size=8;break;
            case (STATE_REQUEST):size=4;break;
            case (STATE_ANSWER):size=10;break;
            case (PID_READ_REQUEST):size=4;break;
            case (PID_SET_REQUEST):size=8;break;
            case (PID_ANSWER):size=6;break;
            case (PID_ANSWER_2):size=14;break;
            // Plain sensor settings: 3 header bytes + num 1 + date 3 + three 4-byte values + 3
            // single bytes + checksum 1 = 23.
            case (SET_SENSOR_SETTINGS_REQUEST):size=23;break;
            case (SET_SENSOR_SETTINGS_ANSWER):size=23;break;
            case (READ_SENSOR_SETTINGS_REQUEST):size=4;break;
            case (READ_SENSOR_SETTINGS_ANSWER):size=23;break;
            case (READ_SENSOR_WEATHER_REQUEST):size=4;break;
            case (READ_SENSOR_WEATHER_ANSWER):size=22;break;
            case (READ_SENSOR_APN_REQUEST):size=4;break;
            case (READ_SENSOR_APN_ANSWER):size=64;break;
            // APN frames: 3 header bytes + 40 + 16 + 4 payload bytes + 1 checksum = 64.
            case (SET_SENSOR_APN_REQUEST):size=64;break;
            case (SET_SENSOR_APN_ANSWER):size=64;break;
            case (FIND_ADDRESS_SUNLAND_ANSWER):size=17;break;
            case (SET_ORIENTATION_REQUEST):size=7;break;
            case (SET_ORIENTATION_ANSWER):size=7;break;
            case (READ_ORIENTATION_REQUEST):size=6;break;
            case (READ_ORIENTATION_ANSWER):size=7;break;
            case (READ_CONFIGURATOR_REQUEST):size=6;break;
            case (READ_CONFIGURATOR_ANSWER):size=16;break;
            // Find-nearest pair: 6 = code, four address bytes and checksum. 37 = code, rssi,
            // 8+2+20 node bytes, 4 type bytes and checksum.
            case (FIND_NEAREST_TRACKER_REQUEST):size=6;break;
            case (FIND_NEAREST_TRACKER_ANSWER):size=37;break;
            case (SET_DEVICE_ADDRESS_REQUEST):size=6;break;
            case (SET_DEVICE_ADDRESS_ANSWER):size=6;break;

            // EM entries: two bytes more than the matching plain entry, for the widened addresses.
            case (FIND_ADDRESS_REQUEST_EM):size=14;break;
            case (FIND_ADDRESS_ANSWER_EM):size=16;break;

            case (MANUAL_MODE_REQUEST_EM):size=6;break;
            case (MANUAL_MODE_ANSWER_EM):size=6;break;
            case (NORMAL_MODE_REQUEST_EM):size=6;break;
            case (NORMAL_MODE_ANSWER_EM):size=6;break;
            case (CALIBRATION_MODE_REQUEST_EM):size=6;break;
            case (CALIBRATION_MODE_ANSWER_EM):size=6;break;
            case (MOVING_CONTROL_REQUEST_EM):size=7;break;
            case (MOVING_CONTROL_ANSWER_EM):size=7;break;
            case (WORK_PARAM_REQUEST_EM):size=6;break;
            case (WORK_PARAM_ANSWER_EM):size=24;break;
            case (CONFIG_PARAM_REQUEST_EM):size=6;break;
            case (CONFIG_PARAM_ANSWER_EM):size=15;break;
            case (SAVED_ERRORS_REQUEST_EM):size=6;break;
            case (SAVED_ERRORS_ANSWER_EM):size=36;break;
            case (SAVE_PARAM_REQUEST_EM):size=15;break;
            case (SAVE_PARAM_ANSWER_EM):size=15;break;
            case (STATE_REQUEST_EM):size=6;break;
            case (STATE_ANSWER_EM):size=12;break;
            case (SET_SENSOR_SETTINGS_REQUEST_EM):size=26;break;
            case (SET_SENSOR_SETTINGS_ANSWER_EM):size=26;break;
            case (READ_SENSOR_SETTINGS_REQUEST_EM):size=6;break;
            case (READ_SENSOR_SETTINGS_ANSWER_EM):size=26;break;
            case (READ_SENSOR_WEATHER_REQUEST_EM):size=6;break;
            case (READ_SENSOR_WEATHER_ANSWER_EM):size=24;break;
            case (READ_SENSOR_APN_REQUEST_EM):size=6;break;
            case (READ_SENSOR_APN_ANSWER_EM):size=66;break;
            case (SET_SENSOR_APN_REQUEST_EM):size=66;break;
            case (SET_SENSOR_APN_ANSWER_EM):size=66;break;
        }
        return size;
    }
}
