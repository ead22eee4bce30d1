/*
 * Runs a foreground Android service that scans for a BLE device whose advertised name starts with
 * USS or SS01, connects to it, and exchanges framed messages over two 20-byte characteristics of
 * one GATT service. A scan match stores the result and starts a low-priority polling thread, which
 * makes the connection and, once connected, counts ticks to flag send timeouts. The GATT callback
 * discovers the configurator service, checks its characteristics and enables notifications; only a
 * successful descriptor write sets bleConnected, which gates writeData and writePing. Outgoing
 * data is split by Fragmentation into a 128-byte buffer and written 20 bytes at a time, each
 * completed write triggering the next, while incoming notifications are parsed into
 * fragmentBufferRx. Bound clients poll getStatusTx, getStatusRx and getBufferRx, and the timeout
 * path, failed discovery and a disconnect while the adapter is on all refresh the cache, close the
 * GATT, clear the discovered lists and restart the scan.
 */
package jalvirix.com.ua.solar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Fields below are written from the scan callback, the GATT callback and BluetoothThread; only
 * bluetoothThreadGoing is volatile.
 */
public class Bluetooth extends Service
{
    private static final String TAG = "BluetoothService";
    final String LOG_TAG = "myLogs";
    private BluetoothLeScanner mBluetoothLeScanner;
    /**
     * Hand-off slot: a scan callback stores the matched device here and BluetoothThread connects
     * to it and sets it back to null, so each stored match is connected at most once.
     */
    private ScanResult mScanResult;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGattService mBluetoothGattService;
    private BluetoothGattCharacteristic mBluetoothGattCharacteristic;
    public static final String DEVICE_NAME = "USS";
    public static final String DEVICE_NAME_01 = "SS01";
    private String deviceName = "unknown";
    private String bleName = null;
    private BluetoothThread bluetoothThread;
    private int indexCharacteristic = 0;
    /**
     * Filled in onCreate with the TX and RX UUIDs; onServicesDiscovered accepts a characteristic
     * only if its UUID is one of these.
     */
    private String expectedCharacteristics[] = new String[2];
    private String messageQueue[] = new String[2];

    /**
     * Replaced by the stack's own lists in onServicesDiscovered and set to null on every reset, so
     * reads between a reset and the next discovery see null.
     */
    private List<BluetoothGattService> mBluetoothGattServices = new ArrayList<BluetoothGattService>();
    private List<BluetoothGattCharacteristic> mBluetoothGattCharacteristics = new ArrayList<BluetoothGattCharacteristic>();
    /**
     * The service and both characteristic UUIDs differ only in their first group; TX is the
     * characteristic whose notifications are received, RX the one this service writes frames to.
     */
    private static final String CONFIGURATOR_SERVICE = "01020304-0506-0708-0900-0a0b0c0d0e0f";
    private static final String CHARACTERISTIC_TX = "02020304-0506-0708-0900-0a0b0c0d0e0f";
    private static final String CHARACTERISTIC_RX = "03020304-0506-0708-0900-0a0b0c0d0e0f";
    /**
     * Every frame is 20 bytes, so a full 128-byte fragment buffer takes at most 7 writes: six full
     * frames and a last one of 8 bytes.
     */
    private static final int CHARACTERISTIC_TX_SIZE = 20;
    /**
     * These index the service's characteristic list, not expectedCharacteristics: list position 0
     * gets notifications and position 1 receives writes, so the order the stack returns decides
     * the roles.
     */
    private static final int CHARACTERISTIC_TX_INDEX = 0;
    private static final int CHARACTERISTIC_RX_SIZE = 20;
    private static final int CHARACTERISTIC_RX_INDEX = 1;
    private static final int FRAGMENT_BUFFER_SIZE = 128;

    /**
     * Polls every BLUETOOTH_TICK ms while bluetoothThreadGoing is true; clearing the flag ends the
     * loop after the current sleep, and each later scan match that finds no running thread creates
     * a new instance.
     */
    private class BluetoothThread extends Thread
    {
        BluetoothThread()
        {
            super.setPriority(MIN_PRIORITY);
        }

        public void run()
        {
            while (bluetoothThreadGoing)
            {
                // The connection is made from this thread rather than inside the scan callback;
                // the slot is cleared afterwards so the next tick does not connect again.
                if (mScanResult != null)
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    {
                        connectLeDevice21(mScanResult);
                    }
                    else
                    {
                        connectLeDevice18(mScanResult);
                    }
                    mScanResult = null;
                }

                if (bleConnected)
                {
                    // timerConnection is reset to zero by every successful write and every
                    // notification; once it exceeds CONNECTION_TIMEOUT this branch tears the link
                    // down as a disconnect would.
                    if (timerConnection > CONNECTION_TIMEOUT)
                    {
                        Log.i(TAG, "State disconnected");

                        // The refresh must come before closeBle, which nulls mBluetoothGatt; given
                        // null it would only return false.
                        if (refreshDeviceCache(mBluetoothGatt))
                            Log.i(TAG, "Refresh cash done");
                        else
                            Log.i(TAG, "Refresh cash failed");

                        closeBle();

                        mBluetoothGattServices = null;
                        mBluetoothGattService = null;
                        mBluetoothGattCharacteristics = null;
                        mBluetoothGattCharacteristic = null;
                        // Clearing the flag ends this very thread after the sleep below; the next
                        // scan match starts a fresh one.
                        bluetoothThreadGoing = false;
                        mBluetoothAdapter.cancelDiscovery();

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        {
                            scanLeDevice21(true);
                        }
                        else
                        {
                            scanLeDevice18(true);
                        }

                        timerConnection = 0;
                        bleConnected = false;
                    }

                    // Tick-based write watchdog: with a 100 ms tick and WRITE_TIMEOUT 2, a write
                    // still busy after two ticks (about 200 ms) becomes SEND_ERROR. Once no longer
                    // busy, timerWrite stops counting but stays at 2, so SEND_ERROR is set again
                    // each tick until a new write or a completion resets timerWrite to 0.
                    if(statusTx == SEND_BUSY)
                        timerWrite++;
                    if(timerWrite >= WRITE_TIMEOUT)
                    {
                        statusTx = SEND_ERROR;
                    }
                }

                try
                {
                    TimeUnit.MILLISECONDS.sleep(BLUETOOTH_TICK);
                }
                catch (InterruptedException e)
                {
                    // An interrupt is only logged; the loop keeps running as long as
                    // bluetoothThreadGoing is true.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Loop counters shared by several callbacks; onServicesDiscovered reads i after its loop to
     * decide whether discovery succeeded.
     */
    private int i = 0;
    private int j = 0;

    /**
     * Set only after the notification descriptor write succeeds, not on the GATT connect itself;
     * writeData and writePing do nothing while it is false.
     */
    private boolean bleConnected = false;

    private static final int CONNECTION_TIMEOUT = 30000;
    private static final int BLUETOOTH_TICK = 100;
    private static final int WRITE_TIMEOUT = 2;
    private int timerConnection = 0;
    private int timerWrite = 0;
    private static final int PING_TIMEOUT = 10000;
    private static final int PING = 0;
    private int timerPing = 0;
    private int notificationIndex = 0;
    /**
     * Set by the scan callbacks and cleared by the reset paths while the polling thread reads it;
     * volatile makes each write visible to the loop condition.
     */
    private volatile boolean bluetoothThreadGoing = false;

    /**
     * Bound clients cast the IBinder from onBind to this type and call getService to reach the
     * running service directly.
     */
    private final IBinder binder = new BluetoothBinder();
    class BluetoothBinder extends Binder {
        Bluetooth getService() {
            return Bluetooth.this;
        }
    }

    Context context;
    public Bluetooth() {

    }

    /**
     * Goes foreground first, then prepares the UUID table and receive buffer, then scans; the scan
     * starts only if the adapter exists and is enabled, and the later scan restarts in this class
     * all follow a connection.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(LOG_TAG, "BLE onCreate");

        Intent notificationIntent = new Intent(this, StartActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, 0);

        Notification notification = new NotificationCompat.Builder(this, "US Solar Service 01")
                .setSmallIcon(R.drawable.solar_bar_icon)
                .setContentTitle("US Solar")
                .setContentText("Foreground")
                .setContentIntent(pendingIntent).build();

        // On API 26 and later a notification needs a channel, so startMyOwnForeground creates one
        // and posts its own notification under id 2; the notification built above is used only on
        // older versions, under id 1.
        if (Build.VERSION.SDK_INT >= 26)
        {
            startMyOwnForeground();
            Log.d(LOG_TAG, "startForeground SDK VERSION >= 26");
        }
        else
        {
            startForeground(1, notification);
            Log.d(LOG_TAG, "startForeground SDK VERSION < 26");
        }

        expectedCharacteristics[0] = CHARACTERISTIC_TX;
        expectedCharacteristics[1] = CHARACTERISTIC_RX;
        // Allocated once for the service's life; getBufferRx hands out this same array.
        fragmentBufferRx = new byte[FRAGMENT_BUFFER_SIZE];

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                scanLeDevice21(true);
            } else
            {
                scanLeDevice18(true);
            }
        }
    }

    /**
     * START_NOT_STICKY means that if the process is killed the system does not recreate the
     * service on its own; it runs again only when started or bound anew.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        return START_NOT_STICKY;
    }

    /**
     * Clearing the flag lets a running polling thread exit; the disconnect is requested before
     * closeBle releases and nulls the GATT.
     */
    public void onDestroy() {
        super.onDestroy();
        bluetoothThreadGoing = false;
        // A scan still looking for the configurator is stopped while the adapter can take it.
        if (mBluetoothLeScanner != null && mBluetoothAdapter.isEnabled())
            mBluetoothLeScanner.stopScan(mLeScanCallback21);

        disconnectBle();
        closeBle();

        Log.i(TAG, "BLE onDestroy");
    }

    public IBinder onBind(Intent arg0) {
        Log.d(LOG_TAG, "BLE onBind");

        return binder;
    }

    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Log.d(LOG_TAG, "BLE onRebind");
    }

    /**
     * Returning true makes the system call onRebind rather than onBind when a client binds again
     * after all had unbound.
     */
    public boolean onUnbind(Intent intent) {
        Log.d(LOG_TAG, "BLE onUnbind");
        return true;
    }

    private static final String NOTIFICATION_CHANNEL_ID = "jalvirix.com.ua.solar";
    /**
     * The channel is created with IMPORTANCE_NONE and must exist before startForeground, so the
     * notification's channel id resolves; the notification itself is ongoing with minimum
     * priority.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private void startMyOwnForeground(){
        String channelName = "US Solar Service 02";
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.WHITE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        assert manager != null;
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.drawable.solar_bar_icon)
                .setContentTitle("US Solar")
                .setPriority(NotificationManager.IMPORTANCE_MIN)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
        startForeground(2, notification);
    }

    /**
     * Scans with no filter and default settings; which devices count is decided by name in
     * mLeScanCallback21. The enable argument is not read, so each call starts a scan.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void scanLeDevice21(final boolean enable)
    {
        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        mBluetoothLeScanner.startScan(mLeScanCallback21);
        Log.i(TAG, "Start to scan");
    }

    private void scanLeDevice18(final boolean enable)
    {
        mBluetoothAdapter.startLeScan(mLeScanCallback18);
        Log.i(TAG, "Start to scan");
    }

    /**
     * Name matching is a prefix test: the name must be at least as long as the constant and agree
     * with it character by character, so "USS-7" matches USS and "SS01X" matches SS01, while "US"
     * is too short and "USX" stops at j = 2.
     */
    @RequiresApi(21)
    private ScanCallback mLeScanCallback21 = new ScanCallback()
    {
        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            super.onScanResult(callbackType, result);

            // Devices advertising no name are skipped entirely.
            if (result.getDevice().getName() != null)
            {
                if (result.getDevice().getName().length() >= DEVICE_NAME.length())
                {
                    j = 0;

                    while (j < DEVICE_NAME.length() && (DEVICE_NAME.charAt(j) == result.getDevice().getName().charAt(j)))
                    {
                        j++;
                    }

                    if (j == DEVICE_NAME.length())
                    {
                        Log.i(TAG, DEVICE_NAME);
                        deviceName = DEVICE_NAME;
                        // Scanning stops at the first match, the result is left for
                        // BluetoothThread to connect, and a thread starts only if none is running,
                        // so repeated matches never start a second one.
                        mBluetoothLeScanner.stopScan(mLeScanCallback21);
                        mScanResult = result;
                        bleName = result.getDevice().getName();

                        if (!bluetoothThreadGoing)
                        {
                            bluetoothThreadGoing = true;
                            bluetoothThread = new BluetoothThread();
                            bluetoothThread.start();

                            Log.i(TAG, "Start threadRead");
                        }
                    } else
                    {
                        Log.i(TAG, "Unknown device");
                    }
                }

                // The SS01 test runs independently of the USS test; no name can pass both because
                // the prefixes start with different letters.
                if (result.getDevice().getName().length() >= DEVICE_NAME_01.length())
                {
                    j = 0;

                    while (j < DEVICE_NAME_01.length() && (DEVICE_NAME_01.charAt(j) == result.getDevice().getName().charAt(j)))
                    {
                        j++;
                    }

                    if (j == DEVICE_NAME_01.length())
                    {
                        Log.i(TAG, DEVICE_NAME_01);
                        deviceName = DEVICE_NAME_01;
                        mBluetoothLeScanner.stopScan(mLeScanCallback21);
                        mScanResult = result;
                        bleName = result.getDevice().getName();

                        if (!bluetoothThreadGoing)
                        {
                            bluetoothThreadGoing = true;
                            bluetoothThread = new BluetoothThread();
                            bluetoothThread.start();

                            Log.i(TAG, "Start threadRead");
                        }
                    } else
                    {
                        Log.i(TAG, "Unknown device");
                    }
                }
            }
        }

        // Runs two passes, all USS candidates and then all SS01 candidates; each match overwrites
        // deviceName, bleName and mScanResult, so unless BluetoothThread has already taken an
        // earlier one, the last SS01 match, or failing that the last USS match, is the one
        // connected.
        @Override
        public void onBatchScanResults(List<ScanResult> results)
        {
            super.onBatchScanResults(results);

            for (i = 0; i < results.size(); i++)
            {
                if (results.get(i).getDevice().getName() != null)
                {
                    if (results.get(i).getDevice().getName().length() >= DEVICE_NAME.length())
                    {
                        j = 0;

                        while (j < DEVICE_NAME.length() && (DEVICE_NAME.charAt(j) == results.get(i).getDevice().getName().charAt(j)))
                        {
                            j++;
                        }

                        if (j == DEVICE_NAME.length())
                        {
                            Log.i(TAG, DEVICE_NAME);
                            deviceName = DEVICE_NAME;
                            mBluetoothLeScanner.stopScan(mLeScanCallback21);
                            mScanResult = results.get(i);
                            bleName = results.get(i).getDevice().getName();

                            if (!bluetoothThreadGoing)
                            {
                                bluetoothThreadGoing = true;
                                bluetoothThread = new BluetoothThread();
                                bluetoothThread.start();

                                Log.i(TAG, "Start threadRead");
                            }
                        } else
                        {
                            Log.i(TAG, "Unknown device");
                        }
                    }
                }
            }

            for (i = 0; i < results.size(); i++)
            {
                if (results.get(i).getDevice().getName() != null)
                {
                    if (results.get(i).getDevice().getName().length() >= DEVICE_NAME_01.length())
                    {
                        j = 0;

                        while (j < DEVICE_NAME_01.length() && (DEVICE_NAME_01.charAt(j) == results.get(i).getDevice().getName().charAt(j)))
                        {
                            j++;
                        }

                        if (j == DEVICE_NAME_01.length())
                        {
                            Log.i(TAG, DEVICE_NAME_01);
                            deviceName = DEVICE_NAME_01;
                            mBluetoothLeScanner.stopScan(mLeScanCallback21);
                            mScanResult = results.get(i);
                            bleName = results.get(i).getDevice().getName();

                            if (!bluetoothThreadGoing)
                            {
                                bluetoothThreadGoing = true;
                                bluetoothThread = new BluetoothThread();
                                bluetoothThread.start();

                                Log.i(TAG, "Start threadRead");
                            }
                        } else
                        {
                            Log.i(TAG, "Unknown device");
                        }
                    }
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode)
        {
            super.onScanFailed(errorCode);
        }
    };

    private BluetoothAdapter.LeScanCallback mLeScanCallback18 = new BluetoothAdapter.LeScanCallback()
    {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
        {
        }
    };

    /**
     * autoConnect false asks for a direct connection attempt; the outcome arrives in
     * onConnectionStateChange of mBluetoothGattCallback21, which uses the mBluetoothGatt stored
     * here.
     */
    @RequiresApi(21)
    private void connectLeDevice21(ScanResult result)
    {
        mBluetoothGatt = result.getDevice().connectGatt(context, false, mBluetoothGattCallback21);
        Log.i(TAG, "Connect to device");
    }

    @RequiresApi(18)
    private void connectLeDevice18(ScanResult result)
    {
        Log.i(TAG, "Connect to device");
    }

    /**
     * The link comes up in a fixed order: connect, discoverServices, check characteristics, write
     * the notification descriptor, and only success in onDescriptorWrite sets bleConnected.
     */
    @RequiresApi(21)
    private BluetoothGattCallback mBluetoothGattCallback21 = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            if (newState == BluetoothGatt.STATE_CONNECTED)
            {
                // No characteristic can be used before service discovery finishes; its result
                // comes back in onServicesDiscovered.
                mBluetoothGatt.discoverServices();
                Log.i(TAG, "Start to discover services: " + status);
            }
            else if (newState == BluetoothGatt.STATE_DISCONNECTED )
            {
                // The reset runs only while the adapter is enabled; a disconnect reported with the
                // adapter off leaves the GATT open and starts no new scan.
                if(mBluetoothAdapter != null
                        && mBluetoothAdapter.isEnabled())
                {
                    Log.i(TAG, "State disconnected from Android");

                    if(refreshDeviceCache(mBluetoothGatt))
                        Log.i(TAG, "Refresh cash done");
                    else
                        Log.i(TAG, "Refresh cash failed");

                    closeBle();

                    mBluetoothGattServices = null;
                    mBluetoothGattService = null;
                    mBluetoothGattCharacteristics = null;
                    mBluetoothGattCharacteristic = null;
                    bluetoothThreadGoing = false;
                    mBluetoothAdapter.cancelDiscovery();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    {
                        scanLeDevice21(true);
                    }
                    else
                    {
                        scanLeDevice18(true);
                    }

                    bleConnected = false;
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                // The loop breaks at the configurator service, so mBluetoothGattService keeps the
                // first service with that UUID.
                mBluetoothGattServices =  mBluetoothGatt.getServices();

                for (i = 0; i < mBluetoothGattServices.size(); i++)
                {
                    Log.i(TAG, "Service UUID:" + mBluetoothGattServices.get(i).getUuid().toString());

                    if(mBluetoothGattServices.get(i).getUuid().equals(UUID.fromString(CONFIGURATOR_SERVICE)))
                    {
                        mBluetoothGattService = mBluetoothGattServices.get(i);
                        break;
                    }
                }

                if(mBluetoothGattService != null
                        && mBluetoothGattService.getUuid().equals(UUID.fromString(CONFIGURATOR_SERVICE)))
                {
                    mBluetoothGattCharacteristics = mBluetoothGattService.getCharacteristics();

                    // For each characteristic j walks expectedCharacteristics; j reaching its
                    // length means the UUID is not expected, and the outer loop breaks with i
                    // below the list size. Example: TX then RX gives j = 0 then j = 1, and the
                    // loop ends with i = 2, equal to the size.
                    for (i = 0; i < mBluetoothGattCharacteristics.size(); i++)
                    {

                        Log.i(TAG, "Characteristic UUID:" + mBluetoothGattCharacteristics.get(i).getUuid().toString());

                        j = 0;

                        while (j < expectedCharacteristics.length)
                        {
                            if(!mBluetoothGattCharacteristics.get(i).getUuid().equals(UUID.fromString(expectedCharacteristics[j])))
                            {
                                j++;
                            }
                            else
                            {
                                break;
                            }
                        }

                        if(j == expectedCharacteristics.length)
                        {
                            break;
                        }
                    }
                }

                // i equals the list size only when every characteristic is expected, so an
                // unexpected characteristic skips enabling notifications. A device without the
                // configurator service is reported the same way.
                if (mBluetoothGattService == null || i != mBluetoothGattCharacteristics.size())
                {
                    Log.i(TAG, "Something wrong with characteristics = " + String.valueOf(i));
                }
                else
                {
                    Log.i(TAG, "All characteristics have been found");

                    // Notifications are enabled only on list position 0; onDescriptorWrite then
                    // decides whether the link counts as connected.
                    enableNotificationForService(true, mBluetoothGatt, mBluetoothGattCharacteristics.get(CHARACTERISTIC_TX_INDEX));
                    notificationIndex = CHARACTERISTIC_TX_INDEX;

                    for (i = 0; i < mBluetoothGattCharacteristics.size(); i++)
                    {
                        messageQueue[i] = "~";
                    }

                    // Both timers restart here so time spent connecting and discovering does not
                    // count against the first exchange.
                    timerConnection = 0;
                    timerWrite = 0;
                }
            }
            else
            {
                // A failed discovery takes the same reset path as a disconnect, including the
                // rescan.
                Log.i(TAG, "onServicesDiscovered received: " + status);

                if(refreshDeviceCache(mBluetoothGatt))
                    Log.i(TAG, "Refresh cash done");
                else
                    Log.i(TAG, "Refresh cash failed");

                closeBle();

                bleConnected = false;
                mBluetoothGattServices = null;
                mBluetoothGattService = null;
                mBluetoothGattCharacteristics = null;
                mBluetoothGattCharacteristic = null;
                timerConnection = 0;
                bluetoothThreadGoing = false;
                mBluetoothAdapter.cancelDiscovery();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    scanLeDevice21(true);
                }
                else
                {
                    scanLeDevice18(true);
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
        }

        // Drives the fragment pump: each successful RX write completion either writes the next
        // 20-byte frame or, when fragmentPointer has reached fragmentSize, reports SEND_OK.
        // Example: fragmentSize 50 sends frames at 0, 20 and 40, leaving fragmentPointer at 60;
        // the next completion sees 60 >= 50 and reports SEND_OK.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            if(status == BluetoothGatt.GATT_SUCCESS)
            {
                timerConnection = 0;
                switch (characteristic.getUuid().toString())
                {
                    case  CHARACTERISTIC_RX:

                        // Send the next fragment while any remain
                        if(fragmentPointer < fragmentSize)
                        {
                           try
                           {
                               // A 150 ms pause precedes every frame after the first.
                               TimeUnit.MILLISECONDS.sleep(150);
                           }
                           catch (InterruptedException e)
                           {
                               e.printStackTrace();
                           }

                            byte bufferTx[] = new byte[CHARACTERISTIC_RX_SIZE];

                            for(i = 0; i < CHARACTERISTIC_RX_SIZE; i++)
                            {
                                // The copy stops at the end of the 128-byte buffer, so at pointer
                                // 120 only 8 bytes are copied and the other 12 stay zero.
                                if (fragmentPointer + i < fragmentBufferTx.length)
                                {
                                    bufferTx[i] = fragmentBufferTx[fragmentPointer + i];
                                }
                                else
                                    break;
                            }

                            String dataLog = "";
                            for (i = 0; i < CHARACTERISTIC_RX_SIZE; i++)
                            {
                                dataLog += String.format("%02X", bufferTx[i]);
                            }
                            Log.i(TAG, "bufferTx...: " + dataLog);

                            fragmentPointer += CHARACTERISTIC_RX_SIZE;

                            mBluetoothGattCharacteristics.get(CHARACTERISTIC_RX_INDEX).setValue(bufferTx);
                            mBluetoothGatt.writeCharacteristic(mBluetoothGattCharacteristics.get(CHARACTERISTIC_RX_INDEX));
                            // statusTx stays SEND_BUSY and timerWrite restarts, so the watchdog
                            // times each frame separately.
                            timerWrite = 0;
                            statusTx = SEND_BUSY;
                        }
                        else
                        {
                            timerWrite = 0;
                            statusTx = SEND_OK;
                            Log.i(TAG, "Send OK");
                        }

                        break;

                    case  CHARACTERISTIC_TX:
                        break;
                }
            }
            else
            {
                // A failed write is only logged; statusTx stays SEND_BUSY, so the watchdog in
                // BluetoothThread turns it into SEND_ERROR.
                Log.i(TAG, "onCharacteristicWrite ERROR");
            }
        }

        // Any notification counts as activity and resets both timers, even one ignored below.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            timerConnection = 0;
            timerPing = 0;

            switch (characteristic.getUuid().toString())
            {
                case CHARACTERISTIC_RX:
                    break;

                case CHARACTERISTIC_TX:

                    byte dataVar[] = characteristic.getValue();

                    // Only full 20-byte frames are parsed; values of any other length are dropped
                    // without changing statusRx.
                    if (dataVar.length == CHARACTERISTIC_TX_SIZE)
                    {
                        // The shared fragmentation field, not a fresh instance, parses every
                        // frame, so any state it holds carries from one frame to the next; its
                        // return value maps onto statusRx.
                        switch (fragmentation.parseFragment(dataVar, fragmentBufferRx))
                        {
                            case Fragmentation.PARSING_ERROR: // error
                                statusRx = RECEIVE_ERROR;
                                Log.i(TAG, "RECEIVE ERROR");
                                break;

                            case Fragmentation.PARSING_DONE: // done
                                statusRx = RECEIVE_OK;
                                Log.i(TAG, "RECEIVE OK");
                            break;

                            case Fragmentation.PARSING_IN_PROGRESS: // in progress
                                statusRx = RECEIVE_BUSY;
                                Log.i(TAG, "RECEIVE IN PROGRESS");
                                break;
                        }

                        String data = "";
                        for (i = 0; i < CHARACTERISTIC_TX_SIZE; i++)
                        {
                            // The log shows only the first 20 bytes of the 128-byte receive
                            // buffer.
                            data += String.format("%02X", fragmentBufferRx[i]);
                        }
                        Log.i(TAG, "Fragmentation data = " + data);
                    }
                    break;
            }
        }

        // A failed descriptor write is retried by writing it again while notificationIndex is 0,
        // the only value it is given; success marks the link as connected.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            if (status != BluetoothGatt.GATT_SUCCESS)
            {
                if (notificationIndex == 0)
                {
                    enableNotificationForService(true, mBluetoothGatt, mBluetoothGattCharacteristics.get(CHARACTERISTIC_TX_INDEX));
                }
            }
            else
            {
                Log.i(TAG, "Callback: Wrote GATT Descriptor successfully.");
                bleConnected = true;
            }
        }
    };

    /**
     * Calls the hidden refresh method of BluetoothGatt by reflection to drop the stack's cached
     * services for the device, so the next discovery reads them fresh. Any failure, a null gatt or
     * a missing method included, is caught and reported as false.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt){
        boolean result = false;

        try {
            BluetoothGatt localBluetoothGatt = gatt;
            Method localMethod = localBluetoothGatt.getClass().getMethod("refresh");
            if (localMethod != null) {
                result =  (Boolean) localMethod.invoke(localBluetoothGatt);
            }
        }
        catch (Exception ex) {
            Log.e(TAG, "An exception occured while refreshing device");
        }

        return result;
    }


    /**
     * The 0x2902 UUID is the standard Client Characteristic Configuration descriptor;
     * setCharacteristicNotification only routes notifications to onCharacteristicChanged, while
     * the descriptor write asks the device to send them, and its result arrives in
     * onDescriptorWrite.
     */
    private void enableNotificationForService(boolean setEnabled, BluetoothGatt gatt, BluetoothGattCharacteristic dataCharacteristic)
    {
        //Enable local notifications
        gatt.setCharacteristicNotification(dataCharacteristic, setEnabled);

        //Enabled remote notifications
        UUID uuidNotify = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
        BluetoothGattDescriptor descriptor = dataCharacteristic.getDescriptor(uuidNotify);
        descriptor.setValue(setEnabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * Only requests a disconnect; the result comes through onConnectionStateChange, which closes
     * the GATT and rescans while the adapter is on.
     */
    public void disconnectBle()
    {
        if (mBluetoothAdapter != null && mBluetoothGatt != null)
        {
            mBluetoothGatt.disconnect();
        }
        else
        {
            Log.i(TAG, "BluetoothAdapter not initialized");
        }
    }

    /**
     * Releases the GATT client and nulls the field, so a second call does nothing; the reset paths
     * call it after refreshDeviceCache.
     */
    public void closeBle()
    {
        if (mBluetoothGatt != null)
        {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * Sends one 20-byte frame built from a zero payload with id 0 through a fresh Fragmentation,
     * leaving the receive parser untouched. fragmentPointer and fragmentSize are not changed, so
     * the completion reports SEND_OK whenever no writeData is mid-send; both start at 0.
     */
    private void writePing()
    {
        Log.i(TAG, "bleConnected = " + String.valueOf(bleConnected));
        if(bleConnected) {
            byte bufferTx[] = new byte[CHARACTERISTIC_RX_SIZE];
            byte data[] = new byte[CHARACTERISTIC_RX_SIZE];

            Fragmentation fragmentation = new Fragmentation();

            for (int i = 0; i < CHARACTERISTIC_RX_SIZE; i++) {
                data[i] = 0;
            }

            fragmentation.makeFragments(bufferTx, data, Fragmentation.DATA_SIZE, 0);

            mBluetoothGattCharacteristics.get(CHARACTERISTIC_RX_INDEX).setValue(bufferTx);
            mBluetoothGatt.writeCharacteristic(mBluetoothGattCharacteristics.get(CHARACTERISTIC_RX_INDEX));

            statusTx = SEND_BUSY;
            timerWrite = 0;
            timerPing = 0;
        }
    }

    private int fragmentSize = 0;
    private int fragmentPointer = 0;

    /**
     * Send and receive codes share one range without overlap, 0 to 2 for sending and 3 to 7 for
     * receiving, so a value alone tells which side it belongs to.
     */
    public static final int SEND_ERROR = 1;
    public static final int SEND_OK = 0;
    public static final int SEND_BUSY = 2;
    public static final int RECEIVE_ERROR = 4;
    public static final int RECEIVE_OK = 3;
    public static final int RECEIVE_BUSY = 5;

    public static final int EMPTY = 6;

    public static final int RECEIVE_WAITING = 7;

    /**
     * Starts as SEND_OK so a caller checking before the first write sees no send pending.
     */
    private int statusTx = SEND_OK;
    /**
     * EMPTY until writeData sets RECEIVE_WAITING; clearBufferRx returns it to EMPTY.
     */
    private int statusRx = EMPTY;

    /**
     * Long-lived parser used by onCharacteristicChanged; the send paths create their own
     * instances.
     */
    Fragmentation fragmentation = new Fragmentation();
    /**
     * Allocated anew by each writeData call; onCharacteristicWrite reads frames from it until
     * fragmentPointer reaches fragmentSize.
     */
    private byte fragmentBufferTx[];
    private byte fragmentBufferRx[];

    /**
     * Fragments data into a fresh zeroed 128-byte buffer, writes the first 20-byte frame itself
     * and leaves the rest to onCharacteristicWrite. While bleConnected is false it returns without
     * touching any status, so a caller still sees the previous statusTx.
     */
    public void writeData(byte data[], int size, int dataId)
    {
        if (bleConnected)
        {
            fragmentBufferTx = new byte[FRAGMENT_BUFFER_SIZE];
            Fragmentation fragmentation = new Fragmentation();
            fragmentSize = fragmentation.makeFragments(fragmentBufferTx, data, size, dataId);

            byte bufferTx[] = new byte[CHARACTERISTIC_RX_SIZE];
            fragmentPointer = 0;
            for (int i = 0; i < CHARACTERISTIC_RX_SIZE; i++)
            {
                // The first frame needs no bounds check because the 128-byte buffer always holds
                // at least 20 bytes.
                bufferTx[i] = fragmentBufferTx[fragmentPointer + i];
            }

            fragmentPointer = CHARACTERISTIC_RX_SIZE;

            String dataLog = "";
            for (int i = 0; i < CHARACTERISTIC_RX_SIZE; i++)
            {
                dataLog += String.format("%02X", bufferTx[i]);
            }
            Log.i(TAG, "bufferTx: " + dataLog);

            // Statuses are set before writeCharacteristic, so a fast completion's SEND_OK is not
            // overwritten by SEND_BUSY afterwards.
            statusTx = SEND_BUSY;
            statusRx = RECEIVE_WAITING;
            timerWrite = 0;
            timerPing = 0;

            mBluetoothGattCharacteristics.get(CHARACTERISTIC_RX_INDEX).setValue(bufferTx);
            mBluetoothGatt.writeCharacteristic(mBluetoothGattCharacteristics.get(CHARACTERISTIC_RX_INDEX));
        }
    }

    public int getStatusTx()
    {
        return statusTx;
    }

    public int getStatusRx()
    {
        return statusRx;
    }

    /**
     * Returns the service's own array, not a copy; a later clearBufferRx or incoming frame changes
     * what the caller holds.
     */
    public byte[] getBufferRx()
    {
        return fragmentBufferRx;
    }

    /**
     * Zeroes the buffer in place and marks it EMPTY; it needs onCreate to have allocated
     * fragmentBufferRx.
     */
    public void clearBufferRx()
    {
        for(int i = 0; i < fragmentBufferRx.length; i++)
            fragmentBufferRx[i] = 0;
        statusRx = EMPTY;
    }

    /**
     * Reports the descriptor-confirmed state, not the bare GATT connection.
     */
    public Boolean isBleConnected()
    {
        return bleConnected;
    }

    /**
     * USS or SS01 after a match and "unknown" before any; the last matched prefix is kept through
     * disconnects.
     */
    public String deviceName()
    {
        return deviceName;
    }
}
