package jalvirix.com.ua.solar;

import android.Manifest;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the listener for the network, device and progress dialogs. Their callbacks change the
 * queue, device type and timers that the polling thread reads on its next tick.
 */
public class StartActivity extends AppCompatActivity implements
        NetworkFragmentListener, DeviceFragmentListener, ProgressBarFragmentListener {

    final String LOG_TAG = "startActivity";

    /**
     * Service instance handed over by the binder in onServiceConnected, and null until then.
     * requestQueueSet, sendRequest and the answer handler call it without a null check, so they
     * rely on the connection having been made first.
     */
    Bluetooth bluetooth;
    /**
     * Set by the connection callbacks and read by the polling thread on each tick. While it is
     * false the thread neither posts to the handler nor sends anything.
     */
    public boolean bound = false;
    /**
     * The same intent both starts the service and binds to it, so the started service keeps
     * running independently of the binding.
     */
    Intent intentServiceBind;

    /**
     * Key under which onNoAnswer stores the error text in the shared bundle. RequestHandler shows
     * a toast only when this key is present.
     */
    private static final String MSG_KEY = "REQUEST";
    private RequestHandler handlerRequest;
    private StartHandler handlerStart;
    /**
     * Last message that onNoAnswer posted to RequestHandler.
     */
    private Message msg;
    private StartThread threadStart;
    /**
     * What-code of the empty message that the polling thread posts each tick. It stays 0, and
     * StartHandler does not read it.
     */
    private int message=0;
    public static final int NO_REQUEST = 0;
    /**
     * Request code handed to requestQueueSet by onYesClickNetwork. The answer handlers and
     * RequestHandler reset it to NO_REQUEST after an answer or an error has been handled.
     */
    private int request = SolarNet.PID_READ_REQUEST; // запрос
    public int id=0;

    /**
     * Network number in effect, decoded from the PID answer or the configurator status. A value of
     * 0 means none: the label then shows NC, and tapping the device label does nothing.
     */
    private int network;
    /**
     * Network number picked in the network dialog. onYesClickNetwork parses it, and sendRequest
     * sends it with PID_SET_REQUEST.
     */
    private int networkRequest;
    /**
     * Progress written as text from "0" to "100" at each stage of a load. For the sensor the
     * stages are 33 after the settings read, 66 after the network read and 100 after the first
     * readings.
     */
    protected String percentage = "0";
    /**
     * Selected device kind; the polling thread switches on it to decide what to send. START_DEVICE
     * means nothing has been selected yet.
     */
    private String deviceType = START_DEVICE;
    /**
     * Becomes SUN_EYE once a sensor settings, network or readings answer is accepted. In SUN_EYE
     * mode, readings polls go out only after that; a PID answer clears the value to hold those
     * polls until the settings are read again.
     */
    private String deviceConnection = "";

    /**
     * Ticks since the last send, incremented by the polling thread; a send happens when the count
     * reaches requestTimeout. Setting it to INFINITY makes the next tick send at once, because
     * INFINITY + 1 exceeds the largest timeout, 1000.
     */
    private int requestTimer = 10;
    /**
     * Ticks since the last configurator status poll, capped at INFINITY so it cannot overflow.
     * Starting it at INFINITY makes the first status poll due as soon as the queue is empty.
     */
    private int configuratorTimer = INFINITY;

    /**
     * Length of one polling tick in milliseconds. Every timer and timeout counts these ticks, so
     * 10 ticks is about one second.
     */
    private static final int TIMER_TICK = 100;
    private static final int TIMEOUT_100MS = 1;

    /**
     * Status-poll spacing in ticks while a tracker or sensor is shown in the foreground, about 30
     * s. Divided by 15 it gives 20 ticks (about 2 s), the threshold used with no device, during
     * the tracker dialog or search, and while paused.
     */
    private static final int CONFIGURATOR_TIMEOUT = 300;

    public static final String NO_INFO = "n/a";
    /**
     * Shown in the network label while the network number is 0.
     */
    private static final String NC = "X";
    /**
     * Initial device type, meaning no device has been chosen; it is also the text shown in the
     * device label in that state.
     */
    private static final String START_DEVICE = "Device...";

    /**
     * Lets only the first service connection queue the PID read; a later reconnection does not
     * repeat it.
     */
    private boolean firstRun = true;
    /**
     * Shared between onNoAnswer and RequestHandler. The message carries this same bundle, but the
     * handler reads the field directly and clears it afterwards.
     */
    private Bundle bundle = new Bundle();

    LinearLayout linearLayoutGenesis;
    FrameLayout frgmCont;
    StartFragment startFragment;
    SettingsFragmentSe setFragSe;
    SettingsFragmentSf20 setFragSf20;
    SettingsFragmentSf40 setFragSf40;
    SettingsFragmentSf46 setFragSf46;
    SettingsFragmentSf80 setFragSf80;
    SettingsFragmentSst60 setFragSst60;
    SettingsFragmentFind setFragFind;

    FragmentTransaction fTrans;

    TextView textViewNetwork;
    TextView textViewDevice;
    TextView textViewBattery;

    /**
     * Dialog for connecting to a tracker. It is created by showDialogProgress and again when the
     * main screen is built, and putDataDialogProgress updates it.
     */
    private ProgressBarFragmentDialog3 progressBarFragmentDialog; // Tracker
    /**
     * Dialog shown from onCreate while the first PID read is pending; the PID read answer sets it
     * to 100.
     */
    private ProgressBarFragmentDialog2 progressBarFragmentDialog2; // configurator
    /**
     * Builds request frames into a byte buffer and classifies incoming answers. getSourceAddr is
     * read right after getStream has parsed a find-address answer.
     */
    private SolarNet solarNet = new SolarNet();

    /**
     * Device type names compared against deviceType in the switches below. The four SunFlower
     * types are shown in the label as AS-20, AS-40, AS-46 and AS-80.
     */
    public static final String SUN_FLOWER_20 = "SunFlower-20";
    public static final String SUN_FLOWER_40 = "SunFlower-40";
    public static final String SUN_FLOWER_46 = "SunFlower-46";
    public static final String SUN_FLOWER_80 = "SunFlower-80";
    public static final String SST_60 = "SST-60";
    public static final String SUN_EYE = "SunEye";
    public static final String FIND = "Find";
    public static final String TRACKER = "Tracker";
    public static final String DISCOVERED_DEVICE = "";

    /**
     * Pending requests, head first. The head is resent each time the request timer expires until a
     * matching answer removes it. requestQueueAdd keeps at most QUEUE_SIZE entries, while
     * requestQueueSet, removeAllRequests and several answer cases replace the whole list.
     */
    private ArrayList<Integer> requestQueue; //очередь запросов

    /**
     * Eight bytes copied from the PID answer and sent with every find-address request.
     */
    private byte[] mySerial;
    /**
     * Frame under construction; sendRequest allocates a fresh one for each send.
     */
    private byte[] solarBuffer;
    /**
     * Values last read from the sensor by settings, network and readings answers.
     */
    SolarNet.Sensor sensor;
    /**
     * Copy from which set requests are built. Each accepted settings or network answer copies the
     * values just read into it.
     */
    SolarNet.Sensor sensorRequest;
    /**
     * Tracker state decoded from answers. Its addr decides whether the polling thread sends
     * work-parameter reads and in which form.
     */
    SolarNet.Tracker tracker;
    /**
     * Values that tracker requests are built from. Its addr is the target of the tracker cases in
     * sendRequest, and its fields feed the save and orientation requests.
     */
    SolarNet.Tracker trackerRequest;
    /**
     * Battery charge and network id decoded from the configurator status answer.
     */
    SolarNet.Configurator configurator;
    /**
     * Filled by the nearest-tracker answer; the set-address answer also rewrites three of its
     * identifier characters.
     */
    SolarNet.DiscoveredNode discoveredNode;
    /**
     * Device type just switched to. It is set whenever a settings fragment is swapped in and
     * cleared by connectToDevice.
     */
    protected String changeDevice="";

    private static final float MAX_BRIGHTNESS = 1f;  //максимум яркости
    private static final float MIN_BRIGHTNESS = 0.2f; //минимум яркости

    /**
     * Cap for the tick counters and the forced-send value. requestTimer set to this value passes
     * any requestTimeout on the next tick, since the largest timeout is 1000.
     */
    private static final int INFINITY = 1000; // для предотвращения переполнения счётчика

    /**
     * Raw battery readings that map to 0 % and 100 %: charge = (raw - 300) * 100 / 90, clamped to
     * the range 0 to 100.
     */
    private static final int LOW_CHARGE = 300;
    private static final int FULLY_CHARGED = 390;

    /**
     * Most entries requestQueueAdd will hold; further adds are dropped.
     */
    private static final int QUEUE_SIZE = 2;

    /**
     * Size of each outgoing frame buffer. The builders in SolarNet write into it, and the int they
     * return is passed on as the frame length.
     */
    private static final int SOLAR_BUFFER_SIZE = 128;

    /**
     * Ticks to wait after a send before the next one; each branch of sendRequest sets it for its
     * request kind. Examples are 15 ticks (1.5 s) between work-parameter polls, and 1000 ticks
     * (100 s) before an unanswered settings command is repeated.
     */
    private int requestTimeout=10;

    /**
     * Loop flag for the polling thread. It is volatile so that the false written by onDestroy on
     * the main thread is seen by the thread.
     */
    private volatile boolean threadStartGoing=false;
    /**
     * True between onPause and onResume. While it is set, tracker and sensor polling stops and
     * only the configurator status is polled, at the 20-tick threshold.
     */
    private boolean sleep;

    /**
     * Switches to PERMISSION_NOT_GRANTED if any permission or Bluetooth check in onCreate fails;
     * permissionMessage collects one line per failed check for the error dialog.
     */
    private String permissionFlag="PERMISSION_GRANTED";
    private String permissionMessage="";

    /**
     * Checks location and Bluetooth permissions and whether an adapter exists and is enabled. If
     * any check fails, it shows a dialog that cannot be cancelled and whose button finishes the
     * activity, and nothing else is set up. Otherwise it creates the records and handlers, starts
     * the polling thread, shows the startup dialog, and starts and binds the service. The thread
     * stays idle until the binding sets bound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start2);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //экран всегда включен

        //разрешения
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            permissionMessage+="No location permission\r\n";
            permissionFlag="PERMISSION_NOT_GRANTED";
        }
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH)
                != PackageManager.PERMISSION_GRANTED)
                || (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN)
                != PackageManager.PERMISSION_GRANTED)) {
            permissionMessage+="No bluetooth permission\r\n";
            permissionFlag="PERMISSION_NOT_GRANTED";
        }

        //поддерживается и включен ли блютуз
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null default adapter means the hardware has no Bluetooth.
        if (mBluetoothAdapter == null) {
            permissionMessage+="Device does not support Bluetooth\r\n";
            permissionFlag="PERMISSION_NOT_GRANTED";
        } else if (!mBluetoothAdapter.isEnabled()) {
            permissionMessage+="Bluetooth is not enable\r\n";
            permissionFlag="PERMISSION_NOT_GRANTED";
        }

        // если нет разрешений
        if (permissionFlag.equals("PERMISSION_NOT_GRANTED")) {
            // All failed checks are reported together in one dialog, one line each.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error").setMessage(permissionMessage).setCancelable(false)
                    .setNegativeButton("\u041e\u041a",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    // Finishing here is the only way out of the dialog, since it
                                    // cannot be cancelled.
                                    finish();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        }

        //если разрешения есть
        else {

            //массивы данных
            requestQueue = new ArrayList<>();
            // Filled by the PID answer before any find-address request reads it.
            mySerial = new byte[8];
            // Each record is an inner instance of a fresh SolarNet. Creating them here means
            // answers that arrive before any device is chosen already have objects to write into.
            sensor = new SolarNet().new Sensor();
            sensorRequest = new SolarNet().new Sensor();
            tracker = new SolarNet().new Tracker();
            trackerRequest = new SolarNet().new Tracker();
            configurator = new SolarNet().new Configurator();
            discoveredNode = new SolarNet().new DiscoveredNode();

            Log.d(LOG_TAG, "OnCreate StartActivity");

            // Both handlers are created on the main thread, so their messages are handled there,
            // where views may be touched.
            handlerRequest = new RequestHandler(); // мост между потоками
            handlerStart = new StartHandler();

            // The flag must be raised before start; otherwise the loop would exit on its first
            // check.
            threadStartGoing=true; // флаг работы потока StartThread
            threadStart = new StartThread(); // поток в котором идёт обработка запросов и ответов
            threadStart.start(); // старт потока StartThread

            // Stays up until the PID read answer sets its progress to 100.
            showDialogProgress2("0");

            intentServiceBind = new Intent(this, Bluetooth.class);
            startService(intentServiceBind); // вызываем сервис посредник для связи с BLE
            if (permissionFlag.equals("PERMISSION_GRANTED")) {
                // Flags 0 means no BIND_AUTO_CREATE, so the binding relies on the startService
                // call above having created the service.
                bindService(intentServiceBind, sConn, 0); //подключаем сервис
            }
        }
    }

    // соединение сервиса (обёртка) к активности
    private ServiceConnection sConn = new ServiceConnection() {
        // Runs on the main thread once the service is bound. It keeps the service reference and
        // marks it bound so the polling thread starts working. On the first connection only, it
        // replaces the queue with a PID read, which requestQueueSet arms for the next tick.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Bluetooth.BluetoothBinder binder = (Bluetooth.BluetoothBinder) service; //сервис который вернул
                                                                        //метод onBind(Intent intent) в Bluetooth.java
            bluetooth = binder.getService(); //делаем сервис доступным - берём его по ссылке
            bound = true; //работает
            if (firstRun) {
                requestQueueSet(SolarNet.PID_READ_REQUEST); //первый запуск - читаем PID конфигуратора
                firstRun = false;
            }
            Log.d(LOG_TAG, "StartActivity onServiceConnected");
        }
        // After a disconnect the polling thread stops posting and sending until a reconnection
        // sets bound again; the queue and timers are left as they were.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            bound = false;  //не работает
            Log.d(LOG_TAG, "StartActivity onServiceDisconnected");
        }
    };

    // жизненный цикл Activity
    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Foreground: tracker and sensor polling resumes on the next timer expiry.
        sleep = false;
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Background: polling drops to configurator status reads only.
        sleep = true;
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
    /**
     * Unbinds only when bound, then lowers the loop flag, so the thread ends after its current 100
     * ms sleep. The service was also started with startService, so unbinding alone does not stop
     * it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
//      ServiceConnection
        if (bound)  {
            unbindService(sConn);
            bound = false;
        }

        threadStartGoing = false; //закрываем поток
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * The settings item is consumed without any action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Creates a new startup dialog that cannot be cancelled, with the starting percentage in its
     * "progress" argument, and shows it. The field keeps this instance so that
     * putDataDialogProgress2 can update it.
     */
    private void showDialogProgress2(String percentage) {  //для конфигуратора
        ProgressBarFragmentDialog2 dlg = new ProgressBarFragmentDialog2();
        progressBarFragmentDialog2 = dlg;
        progressBarFragmentDialog2.getActivity();
        progressBarFragmentDialog2.setCancelable(false);

        Bundle bundle = new Bundle();
        bundle.putString("progress", percentage);
        progressBarFragmentDialog2.setArguments(bundle);

        progressBarFragmentDialog2.show(getFragmentManager(), "Title!"); // запускаем диалоговое окно прогресса
    }

    /**
     * Updates the "progress" argument of the startup dialog, but only while that dialog is
     * attached. A missing dialog or argument bundle raises a NullPointerException, which is caught
     * and printed.
     */
    private void putDataDialogProgress2(String percentage) { //для конфигуратора
        try {
            if (progressBarFragmentDialog2.isAdded()) {
                progressBarFragmentDialog2.getArguments().putString("progress", percentage);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like showDialogProgress2, but for the tracker connection dialog. The new instance
     * replaces the field, so later updates reach the dialog shown most recently.
     */
    private void showDialogProgress(String percentage) {  //для трекера
        progressBarFragmentDialog = new ProgressBarFragmentDialog3();
        progressBarFragmentDialog.getActivity();
        progressBarFragmentDialog.setCancelable(false);

        Bundle bundle = new Bundle();
        bundle.putString("progress", percentage);
        progressBarFragmentDialog.setArguments(bundle);

        progressBarFragmentDialog.show(getFragmentManager(), "Title!"); // запускаем диалоговое окно прогресса
    }

    /**
     * Writes into the tracker dialog's arguments while it is attached; the find-address and status
     * answers call it with "100". If neither showDialogProgress nor the main-screen setup has
     * created the dialog, the field is null and the exception is logged.
     */
    private void putDataDialogProgress(String percentage) { //для трекера
        try {
            if (progressBarFragmentDialog.isAdded()) {
                progressBarFragmentDialog.getArguments().putString("progress", percentage);
            }
        } catch (NullPointerException e) {
            Log.d(LOG_TAG, "putDataDialogProgress NullPointerException");
            e.printStackTrace();
        }
    }

    /**
     * Resets to the start state. It posts "Error" for RequestHandler to toast, drops the queue,
     * swaps the start fragment back in and sets START_DEVICE, so afterwards the polling thread
     * sends only queued requests and status polls. It uses startFragment and textViewDevice, which
     * exist only after the first PID read answer has built the main screen.
     */
    @Override
    public synchronized void onNoAnswer() {
        // The message carries the shared bundle; RequestHandler reads the field, which is the same
        // object.
        bundle.putString(MSG_KEY, "Error"); //msg
        msg = handlerRequest.obtainMessage(); //сообщение обработчику - вывод ошибки
        msg.setData(bundle);
        handlerRequest.sendMessage(msg);

        removeAllRequests();

        fTrans = getFragmentManager().beginTransaction();   //прорисовка фрагмента старта
        fTrans.replace(R.id.frgmCont, startFragment);
        fTrans.commit();

        requestQueue = new ArrayList<>(); //новый массив
        deviceType=START_DEVICE;
        textViewDevice.setText(" ".concat(deviceType));
    }

    /**
     * Shows a network dialog that cannot be cancelled, with the current network number passed as
     * text in its "network" argument.
     */
    private void showDialogNetwork() {
        NetworkFragmentDialog dlgNetwork = new NetworkFragmentDialog();
        dlgNetwork.getActivity();
        dlgNetwork.setCancelable(false);

        Bundle bundle = new Bundle();
        bundle.putString("network", String.valueOf(network));
        dlgNetwork.setArguments(bundle);

        dlgNetwork.show(getFragmentManager(), "Title!"); // запускаем диалоговое окно для сетей
        Log.d(LOG_TAG, "showDialogNetwork");
    }

    /**
     * Passes the current device type as the "device" argument. Unlike the network dialog, this one
     * keeps the default cancelable setting.
     */
    private void showDialogDevice() {
        DeviceFragmentDialog dlgDevice = new DeviceFragmentDialog();
        dlgDevice.getActivity();

        Bundle bundle = new Bundle();
        bundle.putString("device", deviceType);
        dlgDevice.setArguments(bundle);

        dlgDevice.show(getFragmentManager(), "Title!"); // запускаем диалоговое окно для устройства
        Log.d(LOG_TAG, "showDialogDevice");
    }

    /**
     * Applies a chosen device type. The label shows the SunFlower types under their AS names and
     * any other type as given; then the matching settings fragment is swapped in and the state for
     * the new device is reset. The method holds the activity lock, so the polling thread does not
     * see a half-changed queue or record.
     */
    @Override
    public synchronized void onYesClickDevice(String device) {
        deviceType=device;

        switch (deviceType) {
            case SUN_FLOWER_20:
                textViewDevice.setText(" ".concat("AS-20"));
                break;
            case SUN_FLOWER_40:
                textViewDevice.setText(" ".concat("AS-40"));
                break;
            case SUN_FLOWER_46:
                textViewDevice.setText(" ".concat("AS-46"));
                break;
            case SUN_FLOWER_80:
                textViewDevice.setText(" ".concat("AS-80"));
                break;
            default:
                textViewDevice.setText(" ".concat(deviceType));
                break;
        }

        // A type with no case below changes only deviceType and the label.
        switch (device) {
            case SUN_FLOWER_20:
                fTrans = getFragmentManager().beginTransaction();
                fTrans.replace(R.id.frgmCont, setFragSf20);
                fTrans.commit();

                // For tracker types the queue and both tracker records start afresh. The polling
                // thread sends work-parameter reads only for a tracker.addr above 0, which a
                // find-address answer sets.
                requestQueue = new ArrayList<>(); //новый массив
                tracker = new SolarNet().new Tracker();
                trackerRequest = new SolarNet().new Tracker();
                changeDevice=SUN_FLOWER_20;
                percentage = "0";
                break;

            case SUN_FLOWER_40:
                fTrans = getFragmentManager().beginTransaction();
                fTrans.replace(R.id.frgmCont, setFragSf40);
                fTrans.commit();

                requestQueue = new ArrayList<>(); //новый массив
                tracker = new SolarNet().new Tracker();
                trackerRequest = new SolarNet().new Tracker();
                changeDevice=SUN_FLOWER_40;
                percentage = "0";
                break;

            case SUN_FLOWER_46:
                fTrans = getFragmentManager().beginTransaction();
                fTrans.replace(R.id.frgmCont, setFragSf46);
                fTrans.commit();

                requestQueue = new ArrayList<>(); //новый массив
                tracker = new SolarNet().new Tracker();
                trackerRequest = new SolarNet().new Tracker();
                changeDevice=SUN_FLOWER_46;
                percentage = "0";
                break;
            case SUN_FLOWER_80:
                fTrans = getFragmentManager().beginTransaction();
                fTrans.replace(R.id.frgmCont, setFragSf80);
                fTrans.commit();

                requestQueue = new ArrayList<>(); //новый массив
                tracker = new SolarNet().new Tracker();
                trackerRequest = new SolarNet().new Tracker();
                changeDevice=SUN_FLOWER_80;
                percentage = "0";
                break;
            case SST_60:
                fTrans = getFragmentManager().beginTransaction();
                fTrans.replace(R.id.frgmCont, setFragSst60);
                fTrans.commit();

                requestQueue = new ArrayList<>(); //новый массив
                tracker = new SolarNet().new Tracker();
                trackerRequest = new SolarNet().new Tracker();
                changeDevice=SST_60;
                percentage = "0";
                break;
            // The sensor load is two queued reads, settings and then network data. Their answers
            // set progress to 33 and then 66, and readings polls start after that.
            case SUN_EYE:
                fTrans = getFragmentManager().beginTransaction();
                fTrans.replace(R.id.frgmCont, setFragSe);
                fTrans.commit();

                requestQueue = new ArrayList<>(); //новый массив
                // Into an empty queue, so it is armed for the next tick; the network read below is
                // appended behind it.
                requestQueueAdd(SolarNet.READ_SENSOR_SETTINGS_REQUEST); //чтение настроек
                requestQueueAdd(SolarNet.READ_SENSOR_APN_REQUEST); //чтение сети

                sensor = new SolarNet().new Sensor();
                sensorRequest = new SolarNet().new Sensor();
                changeDevice=SUN_EYE;
                percentage = "0";
                break;
            // Only the tracker dialog is shown; the fragment, queue and records stay as they were.
            // The polling thread keeps to 20-tick status polls until a find-address answer
            // switches the device type.
            case TRACKER:
                showDialogProgress("0");
                break;
            case FIND:
                fTrans = getFragmentManager().beginTransaction();
                fTrans.replace(R.id.frgmCont, setFragFind);
                fTrans.commit();

                requestQueue = new ArrayList<>(); //новый массив
                tracker = new SolarNet().new Tracker();
                trackerRequest = new SolarNet().new Tracker();
                // Starts the nearest-tracker search, whose answer fills discoveredNode. It has a
                // 300-tick timeout, so it is resent about 30 s later if no answer comes.
                requestQueueAdd(SolarNet.FIND_NEAREST_TRACKER_REQUEST); //поиск трекера
                discoveredNode = new SolarNet().new DiscoveredNode();
                changeDevice=FIND;
                percentage = "0";
                break;
        }
    }

    /**
     * Only the five tracker types swap the fragment and set deviceType. Any other name changes
     * just the label, leaving deviceType and the polling branch as they were.
     */
    public synchronized void connectToDevice(String device) {
        // Unlike onYesClickDevice, the tracker record is kept, and the fresh request copy takes its
        // address, so polling and commands go to an already found tracker.
        requestQueue = new ArrayList<>(); //новый массив
        trackerRequest = new SolarNet().new Tracker();
        trackerRequest.addr = tracker.addr;
        // Cleared here rather than set, unlike in onYesClickDevice.
        changeDevice="";

        switch (device) {
            case SUN_FLOWER_20:
                textViewDevice.setText(" ".concat("AS-20"));
                break;
            case SUN_FLOWER_40:
                textViewDevice.setText(" ".concat("AS-40"));
                break;
            case SUN_FLOWER_46:
                textViewDevice.setText(" ".concat("AS-46"));
                break;
            case SUN_FLOWER_80:
                textViewDevice.setText(" ".concat("AS-80"));
                break;
            default:
                textViewDevice.setText(" ".concat(device));
                break;
        }

        switch (device) {
            case SUN_FLOWER_20:
                fTrans = getFragmentManager().beginTransaction();
                fTrans.replace(R.id.frgmCont, setFragSf20);
                fTrans.commit();

                deviceType=device;
                percentage = "0";
                break;

            case SUN_FLOWER_40:
                fTrans = getFragmentManager().beginTransaction();
                fTrans.replace(R.id.frgmCont, setFragSf40);
                fTrans.commit();

                deviceType=device;
                percentage = "0";
                break;

            case SUN_FLOWER_46:
                fTrans = getFragmentManager().beginTransaction();
                fTrans.replace(R.id.frgmCont, setFragSf46);
                fTrans.commit();

                deviceType=device;
                percentage = "0";
                break;
            case SUN_FLOWER_80:
                fTrans = getFragmentManager().beginTransaction();
                fTrans.replace(R.id.frgmCont, setFragSf80);
                fTrans.commit();

                deviceType=device;
                percentage = "0";
                break;

            case SST_60:
                fTrans = getFragmentManager().beginTransaction();
                fTrans.replace(R.id.frgmCont, setFragSst60);
                fTrans.commit();

                deviceType=device;
                percentage = "0";
                break;
        }
    }

    @Override
    public void onNoClickDevice() {
    }

    /**
     * Parses the chosen network; Integer.valueOf throws NumberFormatException for non-numeric
     * text. It then replaces the queue with a PID set request. requestTimer is forced to INFINITY
     * first, so the request goes out on the next tick even when requestQueueSet leaves the timer
     * alone because a reception is under way.
     */
    @Override
    public void onYesClickNetwork(String network) {
            networkRequest = Integer.valueOf(network);
            requestTimer = INFINITY; // останавливаем текущие запросы
            request = SolarNet.PID_SET_REQUEST;
            requestQueueSet(request);

            // On the DEVICE_NAME configurator with the sensor shown, the sensor load restarts from
            // 0; the PID answer queues its two reads again.
            if ((bluetooth.deviceName().equals(Bluetooth.DEVICE_NAME)) && (deviceType.equals(SUN_EYE))) {
                percentage="0";
                changeDevice=SUN_EYE;
            }

            // On DEVICE_NAME_01 the screen returns to the start state while the tracker dialog
            // waits. sendRequest empties the queue right after sending the PID set, so the new
            // number is learned from a later status answer, which shows the device dialog once it
            // reports a nonzero network.
            if (bluetooth.deviceName().equals(Bluetooth.DEVICE_NAME_01)) {
                try {
                    // Applies only when the tracker dialog is not already showing. A field still
                    // null before the main screen exists ends in the catch below.
                    if (!progressBarFragmentDialog.isAdded()) {
                        //программа возвращается в стартовое состояние
                        fTrans = getFragmentManager().beginTransaction();   //прорисовка фрагмента старта
                        fTrans.replace(R.id.frgmCont, startFragment);
                        fTrans.commit();
                        deviceType = START_DEVICE;
                        showDialogProgress("0");
                        // Zeroing the network makes any nonzero number in the next status answer
                        // count as a change.
                        this.network = 0;
                        textViewDevice.setText(" ".concat(deviceType));
                        textViewNetwork.setText("".concat(NC));
                        Log.d(LOG_TAG, "START DEVICE");
                    }
                } catch (NullPointerException e) {
                    Log.d(LOG_TAG, "putDataDialogProgress NullPointerException");
                    e.printStackTrace();
                }
            }
    }

    /**
     * Declining the network dialog moves straight to device selection when no device has been
     * chosen yet.
     */
    @Override
    public void onNoClickNetwork() {
        if (deviceType.equals(START_DEVICE)){
            showDialogDevice();
        }
    }

    /**
     * Polling loop that runs every TIMER_TICK ms until threadStartGoing is lowered. Each tick it
     * posts an empty message so StartHandler parses any received answer on the main thread. Then,
     * while holding the activity lock, it counts ticks; once requestTimeout is reached it sends
     * the queue head or a periodic poll chosen by deviceType.
     */
    private class StartThread extends Thread {

        // понижаем приоритет потока
        StartThread() {
            // Minimum priority makes the loop yield to the UI and other threads.
            setPriority(Thread.MIN_PRIORITY);
        }

        @Override
        public void run() {
            while (threadStartGoing) {
                if (bound) {
                    // Posted even while the link is down; the handler checks the connection and
                    // receive status itself before reading anything.
                    handlerStart.sendEmptyMessage(message);  //посылаем сообщение в StartHandler

                    // The queue, the tracker and the timers are shared with the main thread, which
                    // holds the same lock while it handles an answer or changes the queue.
                    if (bluetooth.isBleConnected()) synchronized (StartActivity.this) {
                        requestTimer++;

                        // Example: after a work-parameter poll requestTimeout is 15, so the next
                        // send is due 15 ticks (about 1.5 s) later. Work-parameter answers do not
                        // touch the timer, whereas a matched queued answer sets it to INFINITY so
                        // the next send goes on the following tick.
                        if (requestTimer >= requestTimeout) { // Было ли недавно обращение?
                            // Reset to 0 here and incremented once per tick, so the check above
                            // passes again after exactly requestTimeout ticks.
                            requestTimer = NO_REQUEST;

                            switch (deviceType) {
                                // No device chosen: queued requests such as the PID read or set go
                                // first; otherwise the status is read once configuratorTimer
                                // exceeds 20. With the 10-tick timeout of a status read, that is
                                // every 30 ticks (about 3 s): the checks at 10 and 20 ticks fail
                                // the strict comparison, and the one at 30 passes.
                                case START_DEVICE:
                                    if (requestQueue.size() != 0) {
                                        sendRequest(requestQueue.get(0));
                                    } else {
                                        if (configuratorTimer > CONFIGURATOR_TIMEOUT / 15) {
                                            configuratorTimer = 0;
                                            sendRequest(SolarNet.READ_CONFIGURATOR_REQUEST);  //новый запрос конфигуратору, прибор не определен
                                        }
                                    }
                                    break;

                                // While the tracker dialog waits, status polling is the same as
                                // with no device.
                                case TRACKER:
                                    if (requestQueue.size() != 0) {
                                        sendRequest(requestQueue.get(0));
                                    } else if (configuratorTimer > CONFIGURATOR_TIMEOUT / 15){
                                            configuratorTimer = 0;
                                            sendRequest(SolarNet.READ_CONFIGURATOR_REQUEST);  //новый запрос конфигуратору
                                    }
                                    break;

                                // Tracker types: queued commands go first, and in the background
                                // only 20-tick status polls are sent. In the foreground a status
                                // poll is sent once configuratorTimer passes 300, and
                                // work-parameter polls otherwise. Example: status at tick 0
                                // (10-tick timeout), work reads at 10, 25, 40 and so on, and the
                                // next status read at 310, about 31 s apart.
                                case SUN_FLOWER_20:
                                case SUN_FLOWER_40:
                                case SUN_FLOWER_46:
                                case SUN_FLOWER_80:
                                    if (requestQueue.size() != 0) {
                                        sendRequest(requestQueue.get(0));
                                    } else {
                                        if (sleep) {
                                            if (configuratorTimer > CONFIGURATOR_TIMEOUT / 15) {  //опрос конфигуратора
                                                configuratorTimer = 0;
                                                sendRequest(SolarNet.READ_CONFIGURATOR_REQUEST);         //запрос конфигуратору
                                            }
                                        } else {
                                            if (configuratorTimer > CONFIGURATOR_TIMEOUT) { //опрос конфигуратора
                                                configuratorTimer = 0;
                                                sendRequest(SolarNet.READ_CONFIGURATOR_REQUEST); //запрос конфигуратору
                                            } else { //опрос трекера
                                                // No poll is sent until a find-address answer has
                                                // stored a positive address. Addresses that do not
                                                // fit in one byte use the EM form of the request.
                                                if (tracker.addr > 0) {
                                                    if (tracker.addr > 0xff) {
                                                        sendRequest(SolarNet.WORK_PARAM_REQUEST_EM);
                                                    } else {
                                                        sendRequest(SolarNet.WORK_PARAM_REQUEST);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    break;

                                // During the nearest-tracker search, status polling is the same as
                                // with no device.
                                case FIND:
                                    if (requestQueue.size() != 0) {
                                        sendRequest(requestQueue.get(0));
                                    } else if (configuratorTimer > CONFIGURATOR_TIMEOUT / 15){
                                        configuratorTimer = 0;
                                        sendRequest(SolarNet.READ_CONFIGURATOR_REQUEST);  //новый запрос конфигуратору
                                    }
                                    break;

                                // Sensor: works like the tracker types, but the foreground poll is
                                // a readings request. It is sent only once a sensor answer has set
                                // deviceConnection, and its 20-tick timeout spaces readings about
                                // 2 s apart.
                                case SUN_EYE:
                                    if (requestQueue.size() != 0) {
                                        sendRequest(requestQueue.get(0));
                                    } else {
                                        if (sleep) {
                                            if (configuratorTimer > CONFIGURATOR_TIMEOUT / 15) {  //опрос конфигуратора
                                                configuratorTimer = 0;
                                                sendRequest(SolarNet.READ_CONFIGURATOR_REQUEST);         //запрос конфигуратору
                                            }
                                        } else {
                                            if (configuratorTimer > CONFIGURATOR_TIMEOUT) { //опрос конфигуратора
                                                configuratorTimer = 0;
                                                sendRequest(SolarNet.READ_CONFIGURATOR_REQUEST); //запрос конфигуратору
                                            } else if (deviceConnection.equals(SUN_EYE)) { //опрос прибора
                                                sendRequest(SolarNet.READ_SENSOR_WEATHER_REQUEST);
                                            }
                                        }
                                    }
                                    break;
                                // SST-60 uses the EM work-parameter request whenever an address is
                                // known.
                                case SST_60:
                                    if (requestQueue.size() != 0) {
                                        sendRequest(requestQueue.get(0));
                                    } else {
                                        if (sleep) {
                                            if (configuratorTimer > CONFIGURATOR_TIMEOUT / 15) {  //опрос конфигуратора
                                                configuratorTimer = 0;
                                                sendRequest(SolarNet.READ_CONFIGURATOR_REQUEST);         //запрос конфигуратору
                                            }
                                        } else {
                                            if (configuratorTimer > CONFIGURATOR_TIMEOUT) { //опрос конфигуратора
                                                configuratorTimer = 0;
                                                sendRequest(SolarNet.READ_CONFIGURATOR_REQUEST); //запрос конфигуратору
                                            } else {
                                                if (tracker.addr > 0) {
                                                    sendRequest(SolarNet.WORK_PARAM_REQUEST_EM);
                                                }
                                            }
                                        }
                                    }
                                    break;
                            }
                        }
                        // Counts every tick while the link is up, not only the checks, so its
                        // thresholds are in ticks; the cap stops it at INFINITY.
                        if (configuratorTimer < INFINITY) {
                            configuratorTimer++;
                        }
                    }
                }

                // Sleeping outside the lock lets the main thread handle answers and callbacks
                // between ticks.
                try {  // таймер обмена потока
                    TimeUnit.MILLISECONDS.sleep(TIMER_TICK);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds the frame for one request code into a fresh buffer, sets requestTimeout for that
     * kind, and hands buffer, length and code to the service. It runs on the polling thread under
     * the activity lock. A code with no case leaves size at 0 for the writeData call.
     */
    private void sendRequest(int request) {
        int size =0;
        solarBuffer = new byte[SOLAR_BUFFER_SIZE];

         switch (request) {
             // Clearing the tracker record first removes the old address and mode until the answer
             // refills them. The search is sent to trackerRequest.addr and carries the serial
             // taken from the PID answer.
             case SolarNet.FIND_ADDRESS_REQUEST: //поиск адреса всех
                 tracker = new SolarNet().new Tracker();
                 size = solarNet.findAddressRequest(200, trackerRequest.addr,
                         mySerial, solarBuffer);
                 // At 1000 ticks, an unanswered search is repeated only after about 100 s.
                 requestTimeout = 1000;
                 Log.d(LOG_TAG, "Find address request");
                 break;
             case SolarNet.NORMAL_MODE_REQUEST: //нормальный
                 size = solarNet.modeRequest(200, trackerRequest.addr,
                         SolarNet.NORMAL_MODE_REQUEST, solarBuffer);
                 requestTimeout = 1000;
                 Log.d(LOG_TAG, "Set normal mode");
                 break;
             case SolarNet.MANUAL_MODE_REQUEST: //ручной
                 size = solarNet.modeRequest(200, trackerRequest.addr, SolarNet.MANUAL_MODE_REQUEST, solarBuffer);
                 requestTimeout = 1000;
                 Log.d(LOG_TAG, "Set manual mode");
                 break;
             case SolarNet.CALIBRATION_MODE_REQUEST: //калибровочный
                 size = solarNet.modeRequest(200, trackerRequest.addr, SolarNet.CALIBRATION_MODE_REQUEST, solarBuffer);
                 requestTimeout = 1000;
                 Log.d(LOG_TAG, "Set calibration mode");
                 break;
             // The polling thread sends these reads directly when the queue is empty; the 15-tick
             // timeout sets their rate.
             case SolarNet.WORK_PARAM_REQUEST: //чтение рабочих параметров
                 size = solarNet.readParamRequest(200, trackerRequest.addr,
                         SolarNet.WORK_PARAM_REQUEST, solarBuffer);
                 requestTimeout = 15;
                 Log.d(LOG_TAG, "Work param request");
                 break;
             case SolarNet.CONFIG_PARAM_REQUEST: //чтение настроечных параметров
                 size = solarNet.readParamRequest(200, trackerRequest.addr,
                         SolarNet.CONFIG_PARAM_REQUEST, solarBuffer);
                 requestTimeout = 15;
                 Log.d(LOG_TAG, "Config param request");
                 break;
             // Sends the fields of trackerRequest. The save answer reports the stored south value,
             // which goes into tracker.south.
             case SolarNet.SAVE_PARAM_REQUEST:
                 size = solarNet.saveConfigParamRequest(200, trackerRequest.addr,
                         trackerRequest, solarBuffer);
                 requestTimeout = 1000;
                 Log.d(LOG_TAG, "Set south");
                 break;
             case SolarNet.PID_READ_REQUEST: //чтение PID
                 // The PID read carries no target address; it is resent after 10 ticks while it
                 // remains at the head of the queue.
                 size = solarNet.getPidRequest(200, solarBuffer);
                 requestTimeout = 10;
                 Log.d(LOG_TAG, "StartActivity pid read request");
                 break;
             // On DEVICE_NAME_01 the queue is emptied as soon as the set is sent, so no PID answer
             // is waited for and nothing is resent. requestTimer at INFINITY and configuratorTimer
             // at 0 make status polling start from scratch. On DEVICE_NAME the set stays queued,
             // with a 10-tick resend, until its PID answer arrives.
             case SolarNet.PID_SET_REQUEST: //установка PID
                 size = solarNet.setPidRequest(200, networkRequest, solarBuffer);
                 if (bluetooth.deviceName().equals(Bluetooth.DEVICE_NAME_01)) {
                     removeAllRequests();
                     requestTimer = INFINITY;
                     configuratorTimer = 0;
                 }
                 if (bluetooth.deviceName().equals(Bluetooth.DEVICE_NAME)) {
                    requestTimeout = 10;
                 }
                 Log.d(LOG_TAG, "StartActivity pid set request");
                 break;
             // Every setting is taken field by field from sensorRequest, which the last settings
             // answer filled.
             case SolarNet.SET_SENSOR_SETTINGS_REQUEST: //Настройки прибора
                 size = solarNet.setSensorSettingsRequest(200, 0, sensorRequest.num,
                         sensorRequest.instDate, sensorRequest.latitude, sensorRequest.longitude,
                         sensorRequest.idOwner, sensorRequest.gmt, sensorRequest.correction, sensorRequest.mode, solarBuffer);
                 requestTimeout = 1000;
                 Log.d(LOG_TAG, "Set sensor settings request");
                 break;
             case SolarNet.READ_SENSOR_SETTINGS_REQUEST: //чтение настроек сенсора
                 size = solarNet.readSensorSettingsRequest(200, 0, solarBuffer);
                 requestTimeout = 1000;
                 Log.d(LOG_TAG, "Read sensor settings request");
                 break;
             // Readings polls use a 20-tick timeout, so they repeat about every 2 s while the
             // sensor is shown in the foreground.
             case SolarNet.READ_SENSOR_WEATHER_REQUEST: //чтение показателей
                 size = solarNet.readSensorWeatherRequest(200, 0, solarBuffer);
                 requestTimeout = 20;
                 Log.d(LOG_TAG, "Read sensor weather request");
                 break;
             case SolarNet.READ_SENSOR_APN_REQUEST: //чтение сети
                 size = solarNet.readSensorApnRequest(200, 0, solarBuffer);
                 requestTimeout = 1000;
                 Log.d(LOG_TAG, "Read sensor APN request");
                 break;
             case SolarNet.SET_SENSOR_APN_REQUEST: //запись сети
                 size = solarNet.setSensorApnRequest(200, 0, sensorRequest, solarBuffer);
                 requestTimeout = 1000;
                 Log.d(LOG_TAG, "Set sensor APN request");
                 break;
             // The EM variants mirror the plain ones above with the EM builders; their answers
             // carry the same fields further into the frame.
             case SolarNet.FIND_ADDRESS_REQUEST_EM: //поиск адреса EM
                 tracker = new SolarNet().new Tracker();
                 size = solarNet.findAddressRequestEM(200, trackerRequest.addr,
                         mySerial, solarBuffer);
                 requestTimeout = 1000;
                 Log.d(LOG_TAG, "Find address request EM");
                 break;
             case SolarNet.NORMAL_MODE_REQUEST_EM: //нормальный EM
                 size = solarNet.modeRequestEM(200, trackerRequest.addr,
                         SolarNet.NORMAL_MODE_REQUEST_EM, solarBuffer);
                 requestTimeout = 1000;
                 Log.d(LOG_TAG, "Set normal mode EM");
                 break;
             case SolarNet.MANUAL_MODE_REQUEST_EM: //ручной EM
                 size = solarNet.modeRequestEM(200, trackerRequest.addr, SolarNet.MANUAL_MODE_REQUEST_EM, solarBuffer);
                 requestTimeout = 1000;
                 Log.d(LOG_TAG, "Set manual mode EM");
                 break;
             case SolarNet.CALIBRATION_MODE_REQUEST_EM: //калибровочный EM
                 size = solarNet.modeRequestEM(200, trackerRequest.addr,
                            SolarNet.CALIBRATION_MODE_REQUEST_EM, solarBuffer);
                 requestTimeout = 1000;
                 Log.d(LOG_TAG, "Set calibration mode EM");
                 break;
             case SolarNet.WORK_PARAM_REQUEST_EM: //чтение рабочих параметров
                 size = solarNet.readParamRequestEM(200, trackerRequest.addr,
                         SolarNet.WORK_PARAM_REQUEST_EM, solarBuffer);
                 requestTimeout = 15;
                 Log.d(LOG_TAG, "Work param request EM");
                 break;
             case SolarNet.CONFIG_PARAM_REQUEST_EM: //чтение настроечных параметров
                 size = solarNet.readParamRequestEM(200, trackerRequest.addr,
                         SolarNet.CONFIG_PARAM_REQUEST_EM, solarBuffer);
                 requestTimeout = 15;
                 Log.d(LOG_TAG, "Config param request EM");
                 break;
             case SolarNet.SAVE_PARAM_REQUEST_EM:
                 size = solarNet.saveConfigParamRequestEM(200, trackerRequest.addr,
                         trackerRequest, solarBuffer);
                 requestTimeout = 1000;
                 Log.d(LOG_TAG, "Set south EM");
                 break;
             case SolarNet.SET_SENSOR_SETTINGS_REQUEST_EM: //Настройки прибора EM
                 size = solarNet.setSensorSettingsRequestEM(200, 0, sensorRequest.num,
                         sensorRequest.instDate, sensorRequest.latitude, sensorRequest.longitude,
                         sensorRequest.idOwner, sensorRequest.gmt, sensorRequest.correction, sensorRequest.mode, solarBuffer);
                 requestTimeout = 1000;
                 Log.d(LOG_TAG, "Set sensor settings request EM");
                 break;
             case SolarNet.READ_SENSOR_SETTINGS_REQUEST_EM: //чтение настроек сенсора EM
                 size = solarNet.readSensorSettingsRequestEM(200, 0, solarBuffer);
                 requestTimeout = 1000;
                 Log.d(LOG_TAG, "Read sensor settings request EM");
                 break;
             case SolarNet.READ_SENSOR_WEATHER_REQUEST_EM: //чтение показателей EM
                 size = solarNet.readSensorWeatherRequestEM(200, 0, solarBuffer);
                 requestTimeout = 20;
                 Log.d(LOG_TAG, "Read sensor weather request EM");
                 break;
             case SolarNet.READ_SENSOR_APN_REQUEST_EM: //чтение сети EM
                 size = solarNet.readSensorApnRequestEM(200, 0, solarBuffer);
                 requestTimeout = 1000;
                 Log.d(LOG_TAG, "Read sensor APN request EM");
                 break;
             case SolarNet.SET_SENSOR_APN_REQUEST_EM: //запись сети EM
                 size = solarNet.setSensorApnRequestEM(200, 0, sensorRequest, solarBuffer);
                 requestTimeout = 1000;
                 Log.d(LOG_TAG, "Set sensor APN request EM");
                 break;
             // Movement commands use a 5-tick timeout, so an unanswered command is resent after
             // about 0.5 s.
             case SolarNet.AZIMUTH_LEFT_REQUEST: //азимут влево
                 size = solarNet.moveRequest(200, trackerRequest.addr,
                         SolarNet.AZIMUTH_LEFT, solarBuffer);
                 requestTimeout = 5;
                 Log.d(LOG_TAG, "Moving control request");
                 break;
             case SolarNet.AZIMUTH_LEFT_REQUEST_EM: //азимут влево EM
                 size = solarNet.moveRequestEM(200, trackerRequest.addr,
                         SolarNet.AZIMUTH_LEFT, solarBuffer);
                 requestTimeout = 5;
                 Log.d(LOG_TAG, "Moving control request EM");
                 break;
             case SolarNet.AZIMUTH_RIGHT_REQUEST: //азимут вправо
                 size = solarNet.moveRequest(200, trackerRequest.addr,
                         SolarNet.AZIMUTH_RIGHT, solarBuffer);
                 requestTimeout = 5;
                 Log.d(LOG_TAG, "Moving control request");
                 break;
             case SolarNet.AZIMUTH_RIGHT_REQUEST_EM: //азимут вправо EM
                 size = solarNet.moveRequestEM(200, trackerRequest.addr,
                         SolarNet.AZIMUTH_RIGHT, solarBuffer);
                 requestTimeout = 5;
                 Log.d(LOG_TAG, "Moving control request EM");
                 break;
             case SolarNet.AZIMUTH_STOP_REQUEST: //азимут стоп
                 size = solarNet.moveRequest(200, trackerRequest.addr,
                         SolarNet.AZIMUTH_STOP, solarBuffer);
                 requestTimeout = 5;
                 Log.d(LOG_TAG, "Moving control request");
                 break;
             case SolarNet.AZIMUTH_STOP_REQUEST_EM: //азимут стоп EM
                 size = solarNet.moveRequestEM(200, trackerRequest.addr,
                         SolarNet.AZIMUTH_STOP, solarBuffer);
                 requestTimeout = 5;
                 Log.d(LOG_TAG, "Moving control request EM");
                 break;
             case SolarNet.TILT_1_UP_REQUEST: //наклон 1 вверх
                 size = solarNet.moveRequest(200, trackerRequest.addr,
                         SolarNet.TILT_1_UP, solarBuffer);
                 requestTimeout = 5;
                 Log.d(LOG_TAG, "Moving control request");
                 break;
             case SolarNet.TILT_1_UP_REQUEST_EM: //наклон 1 вверх EM
                 size = solarNet.moveRequestEM(200, trackerRequest.addr,
                         SolarNet.TILT_1_UP, solarBuffer);
                 requestTimeout = 5;
                 Log.d(LOG_TAG, "Moving control request EM");
                 break;
             case SolarNet.TILT_1_DOWN_REQUEST: //наклон 1 вниз
                 size = solarNet.moveRequest(200, trackerRequest.addr,
                         SolarNet.TILT_1_DOWN, solarBuffer);
                 requestTimeout = 5;
                 Log.d(LOG_TAG, "Moving control request");
                 break;
             case SolarNet.TILT_1_DOWN_REQUEST_EM: //наклон 1 вниз EM
                 size = solarNet.moveRequestEM(200, trackerRequest.addr,
                         SolarNet.TILT_1_DOWN, solarBuffer);
                 requestTimeout = 5;
                 Log.d(LOG_TAG, "Moving control request EM");
                 break;
             case SolarNet.TILT_1_STOP_REQUEST: //наклон 1 стоп
                 size = solarNet.moveRequest(200, trackerRequest.addr,
                         SolarNet.TILT_1_STOP, solarBuffer);
                 requestTimeout = 5;
                 Log.d(LOG_TAG, "Moving control request");
                 break;
             case SolarNet.TILT_1_STOP_REQUEST_EM: //наклон 1 стоп EM
                 size = solarNet.moveRequestEM(200, trackerRequest.addr,
                         SolarNet.TILT_1_STOP, solarBuffer);
                 requestTimeout = 5;
                 Log.d(LOG_TAG, "Moving control request EM");
                 break;
             // Sends trackerRequest.orientation; the answer stores the value the device reports in
             // tracker.orientation.
             case SolarNet.SET_ORIENTATION_REQUEST:
                 size = solarNet.setOrientationRequest(200, trackerRequest.addr,
                         trackerRequest.orientation, solarBuffer);
                 requestTimeout = 5;
                 Log.d(LOG_TAG, "Set orientation request");
                 break;
             case SolarNet.READ_ORIENTATION_REQUEST:
                 size = solarNet.readOrientationRequest(200, trackerRequest.addr,
                         solarBuffer);
                 requestTimeout = 5;
                 Log.d(LOG_TAG, "Read orientation request");
                 break;
             case SolarNet.TILT_2_UP_REQUEST: //наклон 2 вверх
                 size = solarNet.moveRequest(200, trackerRequest.addr,
                         SolarNet.TILT_2_UP, solarBuffer);
                 requestTimeout = 5;
                 Log.d(LOG_TAG, "Moving control request");
                 break;
             case SolarNet.TILT_2_UP_REQUEST_EM: //наклон 2 вверх EM
                 size = solarNet.moveRequestEM(200, trackerRequest.addr,
                         SolarNet.TILT_2_UP, solarBuffer);
                 requestTimeout = 5;
                 Log.d(LOG_TAG, "Moving control request EM");
                 break;
             case SolarNet.TILT_2_DOWN_REQUEST: //наклон 2 вниз
                 size = solarNet.moveRequest(200, trackerRequest.addr,
                         SolarNet.TILT_2_DOWN, solarBuffer);
                 requestTimeout = 5;
                 Log.d(LOG_TAG, "Moving control request");
                 break;
             case SolarNet.TILT_2_DOWN_REQUEST_EM: //наклон 2 вниз EM
                 size = solarNet.moveRequestEM(200, trackerRequest.addr,
                         SolarNet.TILT_2_DOWN, solarBuffer);
                 requestTimeout = 5;
                 Log.d(LOG_TAG, "Moving control request EM");
                 break;
             case SolarNet.TILT_2_STOP_REQUEST: //наклон 2 стоп
                 size = solarNet.moveRequest(200, trackerRequest.addr,
                         SolarNet.TILT_2_STOP, solarBuffer);
                 requestTimeout = 5;
                 Log.d(LOG_TAG, "Moving control request");
                 break;
             case SolarNet.TILT_2_STOP_REQUEST_EM: //наклон 2 стоп EM
                 size = solarNet.moveRequestEM(200, trackerRequest.addr,
                         SolarNet.TILT_2_STOP, solarBuffer);
                 requestTimeout = 5;
                 Log.d(LOG_TAG, "Moving control request EM");
                 break;
             // Status read of the configurator itself. The polling thread sends it directly with a
             // 10-tick timeout.
             case SolarNet.READ_CONFIGURATOR_REQUEST: //чтение конфигуратора
                 size = solarNet.readConfiguratorRequest(65535,
                         65535, solarBuffer);
                 requestTimeout = 10;
                 Log.d(LOG_TAG, "StartActivity read configurator request");
                 break;
             // An unanswered search is repeated after 300 ticks, about 30 s.
             case SolarNet.FIND_NEAREST_TRACKER_REQUEST: //поиск ближайшего трекера
                 size = solarNet.findNearestTrackerRequest(solarBuffer);
                 requestTimeout = 300;
                 Log.d(LOG_TAG, "Find nearest tracker request");
                 break;
             // Asks for trackerRequest.addr as the new address; the answer reports the address
             // actually set.
             case SolarNet.SET_DEVICE_ADDRESS_REQUEST:
                 size = solarNet.setDeviceAddressRequest(trackerRequest.addr,
                         solarBuffer);
                 requestTimeout = 15;
                 Log.d(LOG_TAG, "Set device address request");
                 break;
         }
        // Every case ends in this single write, which passes the request code along with the
        // frame.
        bluetooth.writeData(solarBuffer,size, request);
    }

    /**
     * Parses answers on the main thread. The polling thread posts to it every tick, and it acts
     * only when the service reports a connected link with RECEIVE_OK, classifying the buffer with
     * getStream. Most answers are accepted only when the queue head is the request that produces
     * them. Accepted ones usually pop the head and set requestTimer to INFINITY, so the next
     * request goes out on the next tick.
     */
    private class StartHandler extends Handler {

        /**
         * Holding the activity lock for the whole dispatch keeps the polling thread from sending
         * or changing timers while an answer is applied.
         */
        @Override
        public void dispatchMessage(Message msg) {
            synchronized (StartActivity.this) {
                super.dispatchMessage(msg);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            if (bluetooth.isBleConnected() && bluetooth.getStatusRx() == Bluetooth.RECEIVE_OK) {

                int[] buffer;
                byte[] bufferRaw;
                bufferRaw = bluetooth.getBufferRx();
                // Bytes are widened to 0..255 so that the 0xff comparisons and shifts below see
                // unsigned values: a raw -1 becomes 255, and -128 becomes 128.
                buffer = new int[bufferRaw.length];
                for (int i = 0; i < buffer.length; i++) {
                    if (bufferRaw[i] < 0) {
                        buffer[i] = bufferRaw[i] + 256;
                    } else {
                        buffer[i] = bufferRaw[i];
                    }
                }

                switch (solarNet.getStream(buffer)) {
                    case SolarNet.FIND_ADDRESS_ANSWER: //трекер
                        Log.d(LOG_TAG, "FIND_ADDRESS_ANSWER");
                        // An empty queue means no request is waiting for this answer, so it is
                        // ignored; the exception serves as the emptiness test.
                        try {
                            requestQueue.get(0);
                        } catch (IndexOutOfBoundsException e) {
                            break;
                        }
                        if (requestQueue.get(0) == SolarNet.FIND_ADDRESS_REQUEST) {
                            // getSourceAddr returns the sender address that getStream has just
                            // parsed.
                            tracker.addr = solarNet.getSourceAddr();
                            tracker.south = buffer[3];

                            // Byte 11 picks the fragment and device type. For a value of 0 the
                            // choice falls back to byte 6: below 69 selects SunFlower-20, and 69
                            // or more selects SunFlower-40. For example, 70 selects SunFlower-40.
                            switch (buffer[11]) {
                                case 0:
                                    if (buffer[6] < 69) {
                                        fTrans = getFragmentManager().beginTransaction();
                                        fTrans.replace(R.id.frgmCont, setFragSf20); // контекст для меню трекера
                                        fTrans.commit();

                                        // The matched cases replace the queue, so the
                                        // requestQueueRemove below has nothing to drop. Only an
                                        // unknown byte 11 leaves the find request to be popped
                                        // there.
                                        requestQueue = new ArrayList<>(); //новый массив
                                        changeDevice=SUN_FLOWER_20;
                                        deviceType = SUN_FLOWER_20;
                                        textViewDevice.setText(" ".concat("AS-20"));
                                    }
                                    if (buffer[6] >= 69) {
                                        fTrans = getFragmentManager().beginTransaction();
                                        fTrans.replace(R.id.frgmCont, setFragSf40); // контекст для меню трекера
                                        fTrans.commit();

                                        requestQueue = new ArrayList<>(); //новый массив
                                        changeDevice=SUN_FLOWER_40;
                                        deviceType = SUN_FLOWER_40;
                                        textViewDevice.setText(" ".concat("AS-40"));
                                    }
                                    break;
                                case SolarNet.SUNFLOWER_20:
                                    fTrans = getFragmentManager().beginTransaction();
                                    fTrans.replace(R.id.frgmCont, setFragSf20); // контекст для меню трекера
                                    fTrans.commit();

                                    requestQueue = new ArrayList<>(); //новый массив
                                    changeDevice=SUN_FLOWER_20;
                                    deviceType = SUN_FLOWER_20;
                                    textViewDevice.setText(" ".concat("AS-20"));
                                    break;
                                case SolarNet.SUNFLOWER_40:
                                    fTrans = getFragmentManager().beginTransaction();
                                    fTrans.replace(R.id.frgmCont, setFragSf40); // контекст для меню трекера
                                    fTrans.commit();

                                    requestQueue = new ArrayList<>(); //новый массив
                                    changeDevice=SUN_FLOWER_40;
                                    deviceType = SUN_FLOWER_40;
                                    textViewDevice.setText(" ".concat("AS-40"));
                                    break;
                                case SolarNet.SUNFLOWER_46:
                                    fTrans = getFragmentManager().beginTransaction();
                                    fTrans.replace(R.id.frgmCont, setFragSf46); // контекст для меню трекера
                                    fTrans.commit();

                                    requestQueue = new ArrayList<>(); //новый массив
                                    changeDevice=SUN_FLOWER_46;
                                    deviceType = SUN_FLOWER_46;
                                    textViewDevice.setText(" ".concat("AS-46"));
                                    break;
                                case SolarNet.SUNFLOWER_80:
                                    fTrans = getFragmentManager().beginTransaction();
                                    fTrans.replace(R.id.frgmCont, setFragSf80); // контекст для меню трекера
                                    fTrans.commit();

                                    requestQueue = new ArrayList<>(); //новый массив
                                    changeDevice=SUN_FLOWER_80;
                                    deviceType = SUN_FLOWER_80;
                                    textViewDevice.setText(" ".concat("AS-80"));
                                    break;
                            }

                            // Byte 12 holds the tracker's current mode.
                            tracker.mode = buffer[12];
                            bluetooth.clearBufferRx();
                            request = NO_REQUEST;
                            putDataDialogProgress("100");
                            makeToast("Connected");
                            requestQueueRemove(); //удаляем из очереди запрос посланный
                            requestTimer = INFINITY; //сразу прочитаем ответ
                            percentage="100";
                        }
                        break;

                    case SolarNet.MANUAL_MODE_ANSWER:
                        Log.d(LOG_TAG, "MANUAL_MODE_ANSWER");
                        // Same head check as the other answers, written with explicit null and
                        // size tests instead of the exception.
                        if ((requestQueue != null) && (requestQueue.size() > 0) && (requestQueue.get(0) == SolarNet.MANUAL_MODE_REQUEST)) {
                            tracker.mode = SolarNet.MANUAL_MODE;
                            bluetooth.clearBufferRx();
                            request = NO_REQUEST;
                            makeToast("Manual mode");
                            requestQueueRemove(); //удаляем из очереди запрос посланный
                            requestTimer = INFINITY; //сразу прочитаем ответ
                            percentage="100";
                        }
                        break;
                    case SolarNet.NORMAL_MODE_ANSWER:
                        Log.d(LOG_TAG, "NORMAL_MODE_ANSWER");
                        try {
                            requestQueue.get(0);
                        } catch (IndexOutOfBoundsException ex) {
                            break;
                        }
                        if (requestQueue.get(0) == SolarNet.NORMAL_MODE_REQUEST) {
                            tracker.mode = SolarNet.NORMAL_MODE;
                            bluetooth.clearBufferRx();
                            request = NO_REQUEST;
                            makeToast("Normal mode");
                            requestQueueRemove(); //удаляем из очереди запрос посланный
                            requestTimer = INFINITY; //сразу прочитаем ответ
                            percentage="100";
                        }
                        break;
                    case SolarNet.CALIBRATION_MODE_ANSWER:
                        Log.d(LOG_TAG, "CALIBRATION_MODE_ANSWER");
                        try {
                            requestQueue.get(0);
                        } catch (IndexOutOfBoundsException ex) {
                            break;
                        }
                        if (requestQueue.get(0) == SolarNet.CALIBRATION_MODE_REQUEST) {
                            tracker.mode = SolarNet.CALIBRATION_MODE;
                            bluetooth.clearBufferRx();
                            request = NO_REQUEST;
                            makeToast("Calibration mode");
                            requestQueueRemove(); //удаляем из очереди запрос посланный
                            requestTimer = INFINITY; //сразу прочитаем ответ
                            percentage="100";
                        }
                        break;
                    // The head must be one of the nine plain movement commands. Byte 3 echoes the
                    // movement, which picks the toast text; for SunFlower-20 the tilt-1 toasts
                    // omit the number.
                    case SolarNet.MOVING_CONTROL_ANSWER: //управление трекером
                        Log.d(LOG_TAG, "MOVING_CONTROL_ANSWER");
                        try {
                            requestQueue.get(0);
                        } catch (IndexOutOfBoundsException ex) {
                            break;
                        }
                        if (        (requestQueue.get(0) == SolarNet.AZIMUTH_LEFT_REQUEST) //azimuth
                                ||  (requestQueue.get(0) == SolarNet.AZIMUTH_RIGHT_REQUEST)
                                ||  (requestQueue.get(0) == SolarNet.AZIMUTH_STOP_REQUEST)
                                ||  (requestQueue.get(0) == SolarNet.TILT_1_DOWN_REQUEST) //tilt1
                                ||  (requestQueue.get(0) == SolarNet.TILT_1_UP_REQUEST)
                                ||  (requestQueue.get(0) == SolarNet.TILT_1_STOP_REQUEST)
                                ||  (requestQueue.get(0) == SolarNet.TILT_2_DOWN_REQUEST) //tilt2
                                ||  (requestQueue.get(0) == SolarNet.TILT_2_UP_REQUEST)
                                ||  (requestQueue.get(0) == SolarNet.TILT_2_STOP_REQUEST)) {
                            tracker.move = buffer[3];
                            bluetooth.clearBufferRx();
                            request = NO_REQUEST;

                            switch (tracker.move) {
                                case SolarNet.AZIMUTH_LEFT:
                                    makeToast("Azimuth left");
                                    break;
                                case SolarNet.AZIMUTH_RIGHT:
                                    makeToast("Azimuth right");
                                    break;
                                case SolarNet.AZIMUTH_STOP:
                                    makeToast("Azimuth stop");
                                    break;
                                case SolarNet.TILT_1_UP:
                                    switch (deviceType) {
                                        case SUN_FLOWER_20:
                                            makeToast("Tilt up");
                                            break;
                                        default:
                                            makeToast("Tilt 1 up");
                                            break;
                                    }
                                    break;
                                case SolarNet.TILT_1_DOWN:
                                    switch (deviceType) {
                                        case SUN_FLOWER_20:
                                            makeToast("Tilt down");
                                            break;
                                        default:
                                            makeToast("Tilt 1 down");
                                            break;
                                    }
                                    break;
                                case SolarNet.TILT_1_STOP:
                                    switch (deviceType) {
                                        case SUN_FLOWER_20:
                                            makeToast("Tilt stop");
                                            break;
                                        default:
                                            makeToast("Tilt 1 stop");
                                            break;
                                    }
                                    break;
                                case SolarNet.TILT_2_UP:
                                    makeToast("Tilt 2 up");
                                    break;
                                case SolarNet.TILT_2_DOWN:
                                    makeToast("Tilt 2 down");
                                    break;
                                case SolarNet.TILT_2_STOP:
                                    makeToast("Tilt 2 stop");
                                    break;
                            }
                            requestQueueRemove(); //удаляем из очереди запрос посланный
                            requestTimer = INFINITY; //сразу прочитаем ответ
                        }
                        break;
                    // EM form: the movement code is at byte 5. For SST-60 the tilt-2 toasts omit
                    // the number.
                    case SolarNet.MOVING_CONTROL_ANSWER_EM: //управление трекером EM
                        Log.d(LOG_TAG, "MOVING_CONTROL_ANSWER_EM");
                        try {
                            requestQueue.get(0);
                        } catch (IndexOutOfBoundsException ex) {
                            break;
                        }
                        if (        (requestQueue.get(0) == SolarNet.AZIMUTH_LEFT_REQUEST_EM) //azimuth
                                ||  (requestQueue.get(0) == SolarNet.AZIMUTH_RIGHT_REQUEST_EM)
                                ||  (requestQueue.get(0) == SolarNet.AZIMUTH_STOP_REQUEST_EM)
                                ||  (requestQueue.get(0) == SolarNet.TILT_1_DOWN_REQUEST_EM) //tilt1
                                ||  (requestQueue.get(0) == SolarNet.TILT_1_UP_REQUEST_EM)
                                ||  (requestQueue.get(0) == SolarNet.TILT_1_STOP_REQUEST_EM)
                                ||  (requestQueue.get(0) == SolarNet.TILT_2_DOWN_REQUEST_EM) //tilt2
                                ||  (requestQueue.get(0) == SolarNet.TILT_2_UP_REQUEST_EM)
                                ||  (requestQueue.get(0) == SolarNet.TILT_2_STOP_REQUEST_EM)) {
                            tracker.move = buffer[5];
                            bluetooth.clearBufferRx();
                            request = NO_REQUEST;

                            switch (tracker.move) {
                                case SolarNet.AZIMUTH_LEFT:
                                    makeToast("Azimuth left");
                                    break;
                                case SolarNet.AZIMUTH_RIGHT:
                                    makeToast("Azimuth right");
                                    break;
                                case SolarNet.AZIMUTH_STOP:
                                    makeToast("Azimuth stop");
                                    break;
                                case SolarNet.TILT_1_UP:
                                    switch (deviceType) {
                                        case SUN_FLOWER_20:
                                            makeToast("Tilt up");
                                            break;
                                        default:
                                            makeToast("Tilt 1 up");
                                            break;
                                    }
                                    break;
                                case SolarNet.TILT_1_DOWN:
                                    switch (deviceType) {
                                        case SUN_FLOWER_20:
                                            makeToast("Tilt down");
                                            break;
                                        default:
                                            makeToast("Tilt 1 down");
                                            break;
                                    }
                                    break;
                                case SolarNet.TILT_1_STOP:
                                    switch (deviceType) {
                                        case SUN_FLOWER_20:
                                            makeToast("Tilt stop");
                                            break;
                                        default:
                                            makeToast("Tilt 1 stop");
                                            break;
                                    }
                                    break;
                                case SolarNet.TILT_2_UP:
                                    switch (deviceType) {
                                        case SST_60:
                                            makeToast("Tilt up");
                                            break;
                                        default:
                                            makeToast("Tilt 2 up");
                                            break;
                                    }
                                    break;
                                case SolarNet.TILT_2_DOWN:
                                    switch (deviceType) {
                                        case SST_60:
                                            makeToast("Tilt down");
                                            break;
                                        default:
                                            makeToast("Tilt 2 down");
                                            break;
                                    }
                                    break;
                                case SolarNet.TILT_2_STOP:
                                    switch (deviceType) {
                                        case SST_60:
                                            makeToast("Tilt stop");
                                            break;
                                        default:
                                            makeToast("Tilt 2 stop");
                                            break;
                                    }
                                    break;
                            }
                            requestQueueRemove(); //удаляем из очереди запрос посланный
                            requestTimer = INFINITY; //сразу прочитаем ответ
                        }
                        break;
                    // Answer to a periodic poll, so it is used without a queue check and neither
                    // pops the queue nor forces a send; the polling timeout alone paces the next
                    // poll. Each axis has two 16-bit big-endian words, a state byte and an error
                    // byte. For example, bytes 3 and 4 of 0x01 and 0x2C give a current azimuth of
                    // 300.
                    case SolarNet.WORK_PARAM_ANSWER:
                        Log.d(LOG_TAG, "WORK_PARAM_ANSWER");
                        tracker.currentAzimuth = (buffer[3] << 8)
                                | (buffer[4]);
                        tracker.positionAzimuth = (buffer[5] << 8)
                                | (buffer[6]);
                        tracker.stateAzimuth = buffer[7];
                        tracker.errorAzimuth = buffer[8];

                        tracker.currentTilt1 = (buffer[9] << 8)
                                | (buffer[10]);
                        tracker.positionTilt1 = (buffer[11] << 8)
                                | (buffer[12]);
                        tracker.stateTilt1 = buffer[13];
                        tracker.errorTilt1 = buffer[14];

                        tracker.currentTilt2 = (buffer[15] << 8)
                                | (buffer[16]);
                        tracker.positionTilt2 = (buffer[17] << 8)
                                | (buffer[18]);
                        tracker.stateTilt2 = buffer[19];
                        tracker.errorTilt2 = buffer[20];

                        // The azimuth state is taken as the tracker mode only when it is one of
                        // the three mode codes. In that case the tilt-1 state byte is taken as the
                        // south value.
                        if (    (tracker.stateAzimuth == SolarNet.NORMAL_MODE)
                                ||  (tracker.stateAzimuth == SolarNet.MANUAL_MODE)
                                ||  (tracker.stateAzimuth == SolarNet.CALIBRATION_MODE)) {
                            tracker.mode = tracker.stateAzimuth;
                            tracker.south= tracker.stateTilt1;
                        }

                        bluetooth.clearBufferRx();
                        request = NO_REQUEST;
                        break;
                    // Byte 3 of the configuration answer is the south value.
                    case SolarNet.CONFIG_PARAM_ANSWER:
                        Log.d(LOG_TAG, "CONFIG_PARAM_ANSWER");
                        try {
                            requestQueue.get(0);
                        } catch (IndexOutOfBoundsException ex) {
                            break;
                        }
                        if (requestQueue.get(0) == SolarNet.CONFIG_PARAM_REQUEST) {
                            tracker.south = buffer[3];

                            bluetooth.clearBufferRx();
                            request = NO_REQUEST;
                            requestQueueRemove(); //удаляем из очереди запрос посланный
                            requestTimer = INFINITY; //сразу прочитаем ответ
                        }
                        break;

                    // The save answer returns the stored south value at byte 3 and completes
                    // progress.
                    case SolarNet.SAVE_PARAM_ANSWER:
                        Log.d(LOG_TAG, "SAVE_PARAM_ANSWER");
                        try {
                            requestQueue.get(0);
                        } catch (IndexOutOfBoundsException ex) {
                            break;
                        }
                        if (requestQueue.get(0) == SolarNet.SAVE_PARAM_REQUEST) {
                            tracker.south = buffer[3];

                            bluetooth.clearBufferRx();
                            request = NO_REQUEST;
                            requestQueueRemove(); //удаляем из очереди запрос посланный
                            requestTimer = INFINITY; //сразу прочитаем ответ
                            makeToast("South OK");
                            percentage="100";
                        }
                        break;

                    // Settings write and read answers share one layout. The head must be one of
                    // the two settings requests. A write sets progress to 100; a read sets 33, the
                    // first step of the sensor load.
                    case SolarNet.SET_SENSOR_SETTINGS_ANSWER:
                    case SolarNet.READ_SENSOR_SETTINGS_ANSWER:
                        Log.d(LOG_TAG, "SET_SENSOR_SETTINGS_ANSWER / READ_SENSOR_SETTINGS_ANSWER");
                        try {
                            requestQueue.get(0);
                        } catch (IndexOutOfBoundsException ex) {
                            break;
                        }
                        if ((requestQueue.get(0) != SolarNet.SET_SENSOR_SETTINGS_REQUEST) && (requestQueue.get(0) != SolarNet.READ_SENSOR_SETTINGS_REQUEST)) {
                            break;
                        }
                        deviceConnection=SUN_EYE;
                        if (requestQueue.get(0) == SolarNet.SET_SENSOR_SETTINGS_REQUEST) { // сенсор настройки new setting
                            makeToast("New setting OK");
                            percentage="100";
                        } else {                           // сенсор настройки read setting
                            percentage="33";
                        }
                        sensor.instDate[0] = buffer[4];
                        sensor.instDate[1] = buffer[5];
                        sensor.instDate[2] = buffer[6];
                        // A first date byte of 0xff is treated as no stored settings: every field
                        // in both records is zeroed, including the number.
                        if (sensor.instDate[0] == 0xff) {
                            sensor.num = 0;
                            sensorRequest.num = sensor.num;
                            sensor.instDate[0] = 0;
                            sensor.instDate[1] = 0;
                            sensor.instDate[2] = 0;
                            for (int j = 0; j < sensorRequest.instDate.length; j++) {
                                sensorRequest.instDate[j] = 0;
                            }
                            sensor.latitude = 0;
                            sensor.longitude = 0;
                            sensorRequest.latitude = sensor.latitude;
                            sensorRequest.longitude = sensor.longitude;
                            sensor.idOwner = 0;
                            sensorRequest.idOwner = sensor.idOwner;
                            sensor.gmt = 0;
                            sensorRequest.gmt = sensor.gmt;
                            sensor.correction = 0;
                            sensorRequest.correction = sensor.correction;
                            sensor.mode = 0;
                            sensorRequest.mode = sensor.mode;
                        } else {
                            // Otherwise the number is byte 3, the date is bytes 4 to 6, latitude
                            // and longitude are little-endian floats at 7 to 10 and 11 to 14, and
                            // idOwner is a little-endian int at 15 to 18 (01 00 00 00 gives 1).
                            // The gmt, correction and mode bytes follow at 19 to 21. Each value is
                            // copied into sensorRequest.
                            sensor.num = buffer[3];
                            sensorRequest.num = sensor.num;
                            for (int i = 0; i < sensorRequest.instDate.length; i++) {
                                sensorRequest.instDate[i] = sensor.instDate[i];
                            }
                            //float lat
                            if (    (buffer[7] == 0xff)
                                    &&  (buffer[8] == 0xff)
                                    &&  (buffer[9] == 0xff)
                                    &&  (buffer[10] == 0xff)) {
                                sensor.latitude = 0;
                            } else {
                                // Four bytes that are all 0xff give 0 above. Any other four are
                                // read as a little-endian float; for example, 00 00 48 42 gives
                                // 50.0.
                                byte[] bufferTemp = new byte[4];
                                for (int j = 0; j < 4; j++) {
                                    bufferTemp[j] =  (byte) buffer[7 + j];
                                }
                                ByteBuffer byteBuffer = ByteBuffer.wrap(bufferTemp, 0, 4);
                                sensor.latitude = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
                            }
                            //float long
                            if (    (buffer[11] == 0xff)
                                    &&  (buffer[12] == 0xff)
                                    &&  (buffer[13] == 0xff)
                                    &&  (buffer[14] == 0xff)) {
                                sensor.longitude = 0;
                            } else {
                                byte[] bufferTemp = new byte[4];
                                for (int j = 0; j < 4; j++) {
                                    bufferTemp[j] = (byte) buffer[11 + j];
                                }
                                ByteBuffer byteBuffer = ByteBuffer.wrap(bufferTemp, 0, 4);
                                sensor.longitude = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
                            }
                            sensorRequest.latitude = sensor.latitude;
                            sensorRequest.longitude = sensor.longitude;
                            //id
                            sensor.idOwner = (buffer[18] <<24) | (buffer[17] << 16)
                                                |(buffer[16] << 8) |(buffer[15]);
                            sensorRequest.idOwner = sensor.idOwner;
                            sensor.gmt = buffer[19];
                            sensorRequest.gmt = sensor.gmt;
                            sensor.correction = buffer[20];
                            sensorRequest.correction = sensor.correction;
                            sensor.mode = buffer[21];
                            sensorRequest.mode = sensor.mode;
                        }

                        bluetooth.clearBufferRx();
                        request = NO_REQUEST;
                        requestQueueRemove(); //удаляем из очереди запрос посланный
                        requestTimer = INFINITY; //сразу прочитаем ответ
                        break;

                    // EM layout: the number is a 16-bit big-endian word at bytes 5 and 6, and
                    // every later field sits three bytes further than in the plain layout. The
                    // date is at 7 to 9, latitude at 10 to 13, longitude at 14 to 17, idOwner at
                    // 18 to 21, then gmt, correction and mode at 22 to 24.
                    case SolarNet.SET_SENSOR_SETTINGS_ANSWER_EM:
                    case SolarNet.READ_SENSOR_SETTINGS_ANSWER_EM:
                        Log.d(LOG_TAG, "SET_SENSOR_SETTINGS_ANSWER_EM / READ_SENSOR_SETTINGS_ANSWER_EM");
                        try {
                            requestQueue.get(0);
                        } catch (IndexOutOfBoundsException ex) {
                            break;
                        }
                        if ((requestQueue.get(0) != SolarNet.SET_SENSOR_SETTINGS_REQUEST_EM) && (requestQueue.get(0) != SolarNet.READ_SENSOR_SETTINGS_REQUEST_EM)) {
                            break;
                        }
                        deviceConnection=SUN_EYE;
                        if (requestQueue.get(0) == SolarNet.SET_SENSOR_SETTINGS_REQUEST_EM) { // сенсор настройки new setting
                            makeToast("New setting OK");
                            percentage="100";
                        } else {                           // сенсор настройки read setting
                            percentage="33";
                        }
                        sensor.instDate[0] = buffer[7];
                        sensor.instDate[1] = buffer[8];
                        sensor.instDate[2] = buffer[9];
                        if (sensor.instDate[0] == 0xff) {
                            sensor.instDate[0] = 0;
                            sensor.instDate[1] = 0;
                            sensor.instDate[2] = 0;
                            sensor.num = 0;
                            sensorRequest.num = sensor.num;
                            for (int j = 0; j < sensorRequest.instDate.length; j++) {
                                sensorRequest.instDate[j] = 0;
                            }
                            sensor.latitude = 0;
                            sensor.longitude = 0;
                            sensorRequest.latitude = sensor.latitude;
                            sensorRequest.longitude = sensor.longitude;
                            sensor.idOwner = 0;
                            sensorRequest.idOwner = sensor.idOwner;
                            sensor.gmt = 0;
                            sensorRequest.gmt = sensor.gmt;
                            sensor.correction = 0;
                            sensorRequest.correction = sensor.correction;
                            sensor.mode = 0;
                            sensorRequest.mode = sensor.mode;
                        } else {
                            sensor.num = (buffer[5] << 8)
                                    | (buffer[6]);
                            sensorRequest.num = sensor.num;
                            for (int j = 0; j < sensorRequest.instDate.length; j++) {
                                sensorRequest.instDate[j] = sensor.instDate[j];
                            }

                            //lat
                            if (    (buffer[10] == 0xff)
                                    &&  (buffer[11] == 0xff)
                                    &&  (buffer[12] == 0xff)
                                    &&  (buffer[13] == 0xff)) {
                                sensor.latitude = 0;
                            } else {
                                byte[] bufferTemp = new byte[4];
                                for (int j = 0; j < 4; j++) {
                                    bufferTemp[j] =  (byte) buffer[10 + j];
                                }
                                ByteBuffer byteBuffer = ByteBuffer.wrap(bufferTemp, 0, 4);
                                sensor.latitude = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();

                            }

                            //long
                            if (    (buffer[14] == 0xff)
                                    &&  (buffer[15] == 0xff)
                                    &&  (buffer[16] == 0xff)
                                    &&  (buffer[17] == 0xff)) {
                                sensor.longitude = 0;
                            } else {
                                byte[] bufferTemp = new byte[4];
                                for (int j = 0; j < 4; j++) {
                                    bufferTemp[j] = (byte) buffer[14 + j];
                                }
                                ByteBuffer byteBuffer = ByteBuffer.wrap(bufferTemp, 0, 4);
                                sensor.longitude = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
                            }

                            sensorRequest.latitude = sensor.latitude;
                            sensorRequest.longitude = sensor.longitude;
                            //                  id
                            sensor.idOwner = (buffer[21] <<24) | (buffer[20] << 16)
                                            |(buffer[19] << 8) |(buffer[18]);
                            sensorRequest.idOwner = sensor.idOwner;

                            sensor.gmt = buffer[22];
                            sensorRequest.gmt = sensor.gmt;
                            sensor.correction = buffer[23];
                            sensorRequest.correction = sensor.correction;
                            sensor.mode = buffer[24];
                            sensorRequest.mode = sensor.mode;
                        }

                        bluetooth.clearBufferRx();
                        request = NO_REQUEST;
                        requestQueueRemove(); //удаляем из очереди запрос посланный
                        requestTimer = INFINITY; //сразу прочитаем ответ
                        break;

                    // Readings come from polls rather than the queue, so they are used only when
                    // the queue is empty. A readings answer that lands while settings or network
                    // reads are queued is discarded. An accepted one sets progress to 100, the
                    // last step of the sensor load.
                    case SolarNet.READ_SENSOR_WEATHER_ANSWER:
                        Log.d(LOG_TAG, "READ_SENSOR_WEATHER_ANSWER");
                        if ((requestQueue != null) && (requestQueue.size() == 0)) {
                            deviceConnection=SUN_EYE;
                            percentage="100";
                            // Layout: wind at byte 3, temp as a little-endian float at 4 to 7,
                            // irrd as a big-endian word at 8 and 9, snow, windProtection and stat
                            // at 10 to 12, azim as a word at 13 and 14, tilt at 15, and five time
                            // bytes at 16 to 20.
                            sensor.wind = buffer[3];
                            byte[] bufferTemp = new byte[4];
                            for (int j = 0; j < 4; j++) {
                                bufferTemp[j] = (byte) buffer[4 + j];
                            }
                            ByteBuffer byteBuffer = ByteBuffer.wrap(bufferTemp, 0, 4);
                            sensor.temp = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
                            sensor.irrd = (buffer[8] << 8)
                                    | (buffer[9]);
                            sensor.snow = buffer[10];
                            sensor.windProtection = buffer[11];
                            sensor.stat = buffer[12];
                            sensor.azim = (buffer[13] << 8)
                                    | (buffer[14]);
                            sensor.tilt = buffer[15];
                            for (int i = 0; i < 5; i++) {
                                sensor.time[i] = buffer[16 + i];
                            }
                        }
                        bluetooth.clearBufferRx();
                        request = NO_REQUEST;
                        break;

                    // EM form of the readings layout, shifted two bytes later: wind at 5, temp at
                    // 6 to 9, and so on up to time at 18 to 22.
                    case SolarNet.READ_SENSOR_WEATHER_ANSWER_EM:
                        Log.d(LOG_TAG, "READ_SENSOR_WEATHER_ANSWER_EM");
                        if ((requestQueue != null) && (requestQueue.size() == 0)) {
                            deviceConnection=SUN_EYE;
                            percentage="100";
                            sensor.wind = buffer[5];
                            byte[] bufferTemp = new byte[4];
                            for (int j = 0; j < 4; j++) {
                                bufferTemp[j] = (byte) buffer[6 + j];
                            }
                            ByteBuffer byteBuffer = ByteBuffer.wrap(bufferTemp, 0, 4);
                            sensor.temp = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
                            sensor.irrd = (buffer[10] << 8)
                                    | (buffer[11]);
                            sensor.snow = buffer[12];
                            sensor.windProtection = buffer[13];
                            sensor.stat = buffer[14];
                            sensor.azim = (buffer[15] << 8)
                                    | (buffer[16]);
                            sensor.tilt = buffer[17];
                            for (int i = 0; i < 5; i++) {
                                sensor.time[i] = buffer[18 + i];
                            }
                        }
                        bluetooth.clearBufferRx();
                        request = NO_REQUEST;
                        break;

                    // Network data: 40 apn characters from byte 3, 16 phoneNumber characters from
                    // byte 43 and 4 pin characters from byte 59. A leading 0xff in any of these
                    // fields replaces it with a fixed default string. A read sets progress to 66,
                    // the second step of the sensor load.
                    case SolarNet.READ_SENSOR_APN_ANSWER:
                    case SolarNet.SET_SENSOR_APN_ANSWER:
                        Log.d(LOG_TAG, "SET_SENSOR_APN_ANSWER / READ_SENSOR_APN_ANSWER");
                        try {
                            requestQueue.get(0);
                        } catch (IndexOutOfBoundsException ex) {
                            break;
                        }
                        if ((requestQueue.get(0) != SolarNet.SET_SENSOR_APN_REQUEST) && (requestQueue.get(0) != SolarNet.READ_SENSOR_APN_REQUEST)) {
                            break;
                        }
                        deviceConnection=SUN_EYE;
                        if (requestQueue.get(0) == SolarNet.SET_SENSOR_APN_REQUEST) { // сенсор сеть new APN
                            makeToast("New setting OK");
                            percentage="100";
                        } else {                           // сенсор сеть read APN
                            percentage="66";
                        }
                        if (buffer[3] != 0xff) {
                            for (int j = 0; j < 40; j++) {
                                sensor.apn[j] = buffer[3 + j];
                            }
                        } else {
                            // Only the default's length is written; the rest of the array keeps
                            // whatever it held before.
                            for (int j = 0; j < "www.kyivstar.ua".length(); j++) {
                                sensor.apn[j] =  "www.kyivstar.ua".charAt(j);
                            }
                        }

                        if (buffer[43] != 0xff) {
                            for (int j = 0; j < 16; j++) {
                                sensor.phoneNumber[j] = buffer[43 + j];
                            }
                        } else {
                            for (int j = 0; j < "+380".length(); j++) {
                                sensor.phoneNumber[j] =  "+380".charAt(j);
                            }
                        }

                        if (buffer[59] != 0xff) {
                            for (int j = 0; j < 4; j++) {
                                sensor.pin[j] = buffer[59 + j];
                            }
                        } else {
                            for (int j = 0; j < "1111".length(); j++) {
                                sensor.pin[j] =  "1111".charAt(j);
                            }
                        }

//                          приходит ASCII
                        for (int j = 0; j < sensorRequest.apn.length; j++) {
                            // sensorRequest is refreshed over its own array lengths, so afterwards
                            // it mirrors the values just read.
                            sensorRequest.apn[j] = sensor.apn[j];
                        }
                        for (int j = 0; j < sensorRequest.phoneNumber.length; j++) {
                            sensorRequest.phoneNumber[j] = sensor.phoneNumber[j];
                        }
                        for (int j = 0; j < sensorRequest.pin.length; j++) {
                            sensorRequest.pin[j] = sensor.pin[j];
                        }

                        bluetooth.clearBufferRx();
                        request = NO_REQUEST;
                        requestQueueRemove(); //удаляем из очереди запрос посланный
                        requestTimer = INFINITY; //сразу прочитаем ответ
                        break;

                    // EM form: the same three fields start two bytes later, at bytes 5, 45 and 61.
                    case SolarNet.READ_SENSOR_APN_ANSWER_EM:
                    case SolarNet.SET_SENSOR_APN_ANSWER_EM:
                        Log.d(LOG_TAG, "SET_SENSOR_APN_ANSWER_EM / READ_SENSOR_APN_ANSWER_EM");
                        try {
                            requestQueue.get(0);
                        } catch (IndexOutOfBoundsException ex) {
                            break;
                        }
                        if ((requestQueue.get(0) != SolarNet.SET_SENSOR_APN_REQUEST_EM) && (requestQueue.get(0) != SolarNet.READ_SENSOR_APN_REQUEST_EM)) {
                            break;
                        }
                        deviceConnection=SUN_EYE;
                        if (requestQueue.get(0) == SolarNet.SET_SENSOR_APN_REQUEST_EM) { // сенсор сеть new APN
                            makeToast("New setting OK");
                            percentage="100";
                        } else {                           // сенсор сеть read APN
                            percentage="66";
                        }
                        if (buffer[5] != 0xff) {
                            for (int j = 0; j < 40; j++) {
                                sensor.apn[j] = buffer[5 + j];
                            }
                        } else {
                            for (int j = 0; j < "www.kyivstar.ua".length(); j++) {
                                sensor.apn[j] =  "www.kyivstar.ua".charAt(j);
                            }
                        }

                        if (buffer[45] != 0xff) {
                            for (int j = 0; j < 16; j++) {
                                sensor.phoneNumber[j] = buffer[45 + j];
                            }
                        } else {
                            for (int j = 0; j < "+380".length(); j++) {
                                sensor.phoneNumber[j] =  "+380".charAt(j);
                            }
                        }

                        if (buffer[61] != 0xff) {
                            for (int j = 0; j < 4; j++) {
                                sensor.pin[j] = buffer[61 + j];
                            }
                        } else {
                            for (int j = 0; j < "1111".length(); j++) {
                                sensor.pin[j] =  "1111".charAt(j);
                            }
                        }

//                          приходит ASCII
                        for (int j = 0; j < sensorRequest.apn.length; j++) {
                            sensorRequest.apn[j] = sensor.apn[j];
                        }
                        for (int j = 0; j < sensorRequest.phoneNumber.length; j++) {
                            sensorRequest.phoneNumber[j] = sensor.phoneNumber[j];
                        }
                        for (int j = 0; j < sensorRequest.pin.length; j++) {
                            sensorRequest.pin[j] = sensor.pin[j];
                        }

                        bluetooth.clearBufferRx();
                        request = NO_REQUEST;
                        requestQueueRemove(); //удаляем из очереди запрос посланный
                        requestTimer = INFINITY; //сразу прочитаем ответ
                        break;

                    // EM find-address answer: south at byte 5, model at byte 13 and mode at byte
                    // 14. Unlike the plain form there is no fallback for 0, so an unknown model
                    // byte keeps the current fragment and device type.
                    case SolarNet.FIND_ADDRESS_ANSWER_EM:
                        Log.d(LOG_TAG, "FIND_ADDRESS_ANSWER_EM");
                        try {
                            requestQueue.get(0);
                        } catch (IndexOutOfBoundsException ex) {
                            break;
                        }
                        if (requestQueue.get(0) == SolarNet.FIND_ADDRESS_REQUEST_EM) {
                            tracker.addr = solarNet.getSourceAddr();
                            tracker.south = buffer[5];

                            switch (buffer[13]) {
                                case SolarNet.SUNFLOWER_20:
                                    fTrans = getFragmentManager().beginTransaction();
                                    fTrans.replace(R.id.frgmCont, setFragSf20); // контекст для меню трекера
                                    fTrans.commit();

                                    requestQueue = new ArrayList<>(); //новый массив
                                    changeDevice=SUN_FLOWER_20;
                                    deviceType = SUN_FLOWER_20;
                                    textViewDevice.setText(" ".concat("AS-20"));
                                    break;
                                case SolarNet.SUNFLOWER_40:
                                    fTrans = getFragmentManager().beginTransaction();
                                    fTrans.replace(R.id.frgmCont, setFragSf40); // контекст для меню трекера
                                    fTrans.commit();

                                    requestQueue = new ArrayList<>(); //новый массив
                                    changeDevice=SUN_FLOWER_40;
                                    deviceType = SUN_FLOWER_40;
                                    textViewDevice.setText(" ".concat("AS-40"));
                                    break;
                                case SolarNet.SUNFLOWER_46:
                                    fTrans = getFragmentManager().beginTransaction();
                                    fTrans.replace(R.id.frgmCont, setFragSf46); // контекст для меню трекера
                                    fTrans.commit();

                                    requestQueue = new ArrayList<>(); //новый массив
                                    changeDevice=SUN_FLOWER_46;
                                    deviceType = SUN_FLOWER_46;
                                    textViewDevice.setText(" ".concat("AS-46"));
                                    break;
                                case SolarNet.SUNFLOWER_80:
                                    fTrans = getFragmentManager().beginTransaction();
                                    fTrans.replace(R.id.frgmCont, setFragSf80); // контекст для меню трекера
                                    fTrans.commit();

                                    requestQueue = new ArrayList<>(); //новый массив
                                    changeDevice=SUN_FLOWER_80;
                                    deviceType = SUN_FLOWER_80;
                                    textViewDevice.setText(" ".concat("AS-80"));
                                    break;
                            }
                            tracker.mode = buffer[14];
                            bluetooth.clearBufferRx();
                            request = NO_REQUEST;
                            putDataDialogProgress("100");
                            makeToast("Connected");
                            requestQueueRemove(); //удаляем из очереди запрос посланный
                            requestTimer = INFINITY; //сразу прочитаем ответ
                            percentage="100";
                        }
                        break;

                    case SolarNet.MANUAL_MODE_ANSWER_EM:
                        Log.d(LOG_TAG, "MANUAL_MODE_ANSWER_EM");
                        try {
                            requestQueue.get(0);
                        } catch (IndexOutOfBoundsException ex) {
                            break;
                        }
                        if (requestQueue.get(0) == SolarNet.MANUAL_MODE_REQUEST_EM) {
                            tracker.mode = SolarNet.MANUAL_MODE;
                            bluetooth.clearBufferRx();
                            request = NO_REQUEST;
                            makeToast("Manual mode");
                            requestQueueRemove(); //удаляем из очереди запрос посланный
                            requestTimer = INFINITY; //сразу прочитаем ответ
                            percentage="100";
                        }
                        break;

                    case SolarNet.NORMAL_MODE_ANSWER_EM:
                        Log.d(LOG_TAG, "NORMAL_MODE_ANSWER_EM");
                        try {
                            requestQueue.get(0);
                        } catch (IndexOutOfBoundsException ex) {
                            break;
                        }
                        if (requestQueue.get(0) == SolarNet.NORMAL_MODE_REQUEST_EM) {
                            tracker.mode = SolarNet.NORMAL_MODE;
                            bluetooth.clearBufferRx();
                            request = NO_REQUEST;
                            makeToast("Normal mode");
                            requestQueueRemove(); //удаляем из очереди запрос посланный
                            requestTimer = INFINITY; //сразу прочитаем ответ
                            percentage="100";
                        }
                        break;
                    case SolarNet.CALIBRATION_MODE_ANSWER_EM:
                        Log.d(LOG_TAG, "CALIBRATION_MODE_ANSWER_EM");
                        try {
                            requestQueue.get(0);
                        } catch (IndexOutOfBoundsException ex) {
                            break;
                        }
                        if (requestQueue.get(0) == SolarNet.CALIBRATION_MODE_REQUEST_EM) {
                            tracker.mode = SolarNet.CALIBRATION_MODE;
                            bluetooth.clearBufferRx();
                            request = NO_REQUEST;
                            makeToast("Calibration mode");
                            requestQueueRemove(); //удаляем из очереди запрос посланный
                            requestTimer = INFINITY; //сразу прочитаем ответ
                            percentage="100";
                        }
                        break;
                    // EM work parameters: the same twelve values, shifted two bytes later, from
                    // byte 5 to byte 22.
                    case SolarNet.WORK_PARAM_ANSWER_EM:
                        Log.d(LOG_TAG, "WORK_PARAM_ANSWER_EM");

                        tracker.currentAzimuth = (buffer[5] << 8)
                                | (buffer[6]);
                        tracker.positionAzimuth = (buffer[7] << 8)
                                | (buffer[8]);
                        tracker.stateAzimuth = buffer[9];
                        tracker.errorAzimuth = buffer[10];

                        tracker.currentTilt1 = (buffer[11] << 8)
                                | (buffer[12]);
                        tracker.positionTilt1 = (buffer[13] << 8)
                                | (buffer[14]);
                        tracker.stateTilt1 = buffer[15];
                        tracker.errorTilt1 = buffer[16];

                        tracker.currentTilt2 = (buffer[17] << 8)
                                | (buffer[18]);
                        tracker.positionTilt2 = (buffer[19] << 8)
                                | (buffer[20]);
                        tracker.stateTilt2 = buffer[21];
                        tracker.errorTilt2 = buffer[22];
                        Log.d(LOG_TAG, "MODE = ".concat(String.valueOf(tracker.minus1)));

                        if (    (tracker.stateAzimuth == SolarNet.NORMAL_MODE)
                                ||  (tracker.stateAzimuth == SolarNet.MANUAL_MODE)
                                ||  (tracker.stateAzimuth == SolarNet.CALIBRATION_MODE)) {
                            tracker.mode = tracker.stateAzimuth;
                            tracker.south= tracker.stateTilt1;
                        }

                        bluetooth.clearBufferRx();
                        request = NO_REQUEST;
                        break;

                    case SolarNet.CONFIG_PARAM_ANSWER_EM:
                        Log.d(LOG_TAG, "CONFIG_PARAM_ANSWER_EM");
                        try {
                            requestQueue.get(0);
                        } catch (IndexOutOfBoundsException ex) {
                            break;
                        }
                        if (requestQueue.get(0) == SolarNet.CONFIG_PARAM_REQUEST_EM) {
                            tracker.south = buffer[5];

                            bluetooth.clearBufferRx();
                            request = NO_REQUEST;
                            requestQueueRemove(); //удаляем из очереди запрос посланный
                            requestTimer = INFINITY; //сразу прочитаем ответ
                        }
                        break;

                    case SolarNet.SAVE_PARAM_ANSWER_EM:
                        Log.d(LOG_TAG, "SAVE_PARAM_ANSWER_EM");
                        try {
                            requestQueue.get(0);
                        } catch (IndexOutOfBoundsException ex) {
                            break;
                        }
                        if (requestQueue.get(0) == SolarNet.SAVE_PARAM_REQUEST_EM) {
                            tracker.south = buffer[5];

                            bluetooth.clearBufferRx();
                            request = NO_REQUEST;
                            requestQueueRemove(); //удаляем из очереди запрос посланный
                            requestTimer = INFINITY; //сразу прочитаем ответ

                            makeToast("South OK");
                            percentage="100";
                        }
                        break;

                    // Configurator identity answer, accepted while a PID read or set heads the
                    // queue. On DEVICE_NAME, bytes 1 to 4 give the network as a big-endian int;
                    // for example, 00 00 00 07 gives 7. Bytes 5 to 12 are copied every time as the
                    // serial used by find-address requests.
                    case SolarNet.PID_ANSWER_2: // конфигуратор
                        Log.d(LOG_TAG, "PID_ANSWER_2");
                        try {
                            requestQueue.get(0);
                        } catch (IndexOutOfBoundsException ex) {
                            break;
                        }
                        if ((requestQueue.get(0) == SolarNet.PID_READ_REQUEST) || (requestQueue.get(0) == SolarNet.PID_SET_REQUEST)) {
                            if (bluetooth.deviceName().equals(Bluetooth.DEVICE_NAME)) {
                                network = (buffer[1] << 24)
                                        | (buffer[2] << 16)
                                        | (buffer[3] << 8)
                                        | (buffer[4]);
                            }

                            for (int i = 0; i < 8; i++) {
                                mySerial[i] = (byte) buffer[5 + i];
                            }

                            bluetooth.clearBufferRx();

                            // A read completes the startup dialog and, with no device selected,
                            // builds the main screen. A set only refreshes the network label and
                            // the queue.
                            if (requestQueue.get(0) == SolarNet.PID_READ_REQUEST) {
                                // This update reaches the dialog shown in onCreate only because it
                                // runs before the field is replaced with a new instance below.
                                putDataDialogProgress2("100");
                                requestQueue = new ArrayList<>();

                                // On the startup read nothing is selected yet, so the main layout
                                // replaces the startup one and its views, fragments and dialogs
                                // are created. onNoAnswer, onYesClickDevice and the label
                                // listeners rely on these fields.
                                if (deviceType.equals(START_DEVICE)){
                                    setContentView(R.layout.activity_start3);

                                    linearLayoutGenesis = findViewById(R.id.linearLayoutGenesis);
                                    frgmCont = findViewById(R.id.frgmCont);
                                    startFragment = new StartFragment();
                                    setFragSe = new SettingsFragmentSe();
                                    setFragSf20 = new SettingsFragmentSf20();
                                    setFragSf40 = new SettingsFragmentSf40();
                                    setFragSf46 = new SettingsFragmentSf46();
                                    setFragSf80 = new SettingsFragmentSf80();
                                    setFragSst60 = new SettingsFragmentSst60();
                                    setFragFind = new SettingsFragmentFind();

                                    fTrans = getFragmentManager().beginTransaction();
                                    // Uses add, not replace, because the container in the freshly
                                    // set layout is empty.
                                    fTrans.add(R.id.frgmCont, startFragment);
                                    fTrans.commit();

                                    textViewNetwork = findViewById(R.id.textViewNetwork);
                                    textViewNetwork.setText("");
                                    textViewNetwork.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            showDialogNetwork();
                                        }
                                    });

                                    textViewDevice = findViewById(R.id.textViewDevice);
                                    textViewDevice.setText(" ".concat(deviceType));
                                    textViewDevice.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Device selection is blocked until a network number
                                            // is known.
                                            if (network != 0) {
                                                showDialogDevice(); //меню выбора устройства
                                            }
                                        }
                                    });

                                    textViewBattery = findViewById(R.id.textViewBattery);

                                    // These dialog objects are created but not shown, so
                                    // putDataDialogProgress finds them not added and writes
                                    // nothing until showDialogProgress replaces and shows one.
                                    progressBarFragmentDialog = new ProgressBarFragmentDialog3();
                                    progressBarFragmentDialog.getActivity();
                                    progressBarFragmentDialog.setCancelable(false);

                                    progressBarFragmentDialog2 = new ProgressBarFragmentDialog2();
                                    progressBarFragmentDialog2.getActivity();
                                    progressBarFragmentDialog2.setCancelable(false);

                                    if (network == 0) {
                                        textViewNetwork.setText("".concat(NC));
                                    } else {
                                        textViewNetwork.setText("".concat(String.valueOf(network)));
                                    }

                                    // DEVICE_NAME configurators start with the network dialog;
                                    // DEVICE_NAME_01 ones go to device selection when a network is
                                    // already set.
                                    if (bluetooth.deviceName().equals(Bluetooth.DEVICE_NAME)) {
                                        showDialogNetwork(); // окошко номера сети
                                    }

                                    if (bluetooth.deviceName().equals(Bluetooth.DEVICE_NAME_01)) {
                                        if (network != 0) { // если сеть выбрана
                                            showDialogDevice(); //меню выбора устройства
                                        }
                                    }
                                } else {
                                    // A device is already selected, so only the network label is
                                    // refreshed.
                                    if (network == 0) {
                                        textViewNetwork.setText("".concat(NC));
                                    } else {
                                        textViewNetwork.setText("".concat(String.valueOf(network)));
                                    }
                                }

                            } else {
                                // After a PID set on DEVICE_NAME, the new number is shown and the
                                // queue is cleared; with no device yet, the device dialog opens.
                                // The sensor records restart empty so that the reads queued below
                                // can fill them.
                                if (bluetooth.deviceName().equals(Bluetooth.DEVICE_NAME)) {
                                    textViewNetwork.setText("".concat(String.valueOf(network)));
                                    requestQueue = new ArrayList<>();
                                    if (deviceType.equals(START_DEVICE)){
                                        showDialogDevice(); //меню выбора устройства
                                    }
                                    if (deviceType.equals(SUN_EYE)) {
                                        sensor = new SolarNet().new Sensor();
                                        sensorRequest = new SolarNet().new Sensor();
                                    }

                                }

                                if (bluetooth.deviceName().equals(Bluetooth.DEVICE_NAME_01)) {
                                    requestQueue = new ArrayList<>();
                                    if (deviceType.equals(SUN_EYE)) {
                                        sensor = new SolarNet().new Sensor();
                                        sensorRequest = new SolarNet().new Sensor();
                                    }
                                }
                            }
                            // The sensor load restarts after a PID answer: the settings and
                            // network reads are queued, and clearing deviceConnection holds
                            // readings polls until a settings answer returns.
                            if ((bluetooth.deviceName().equals(Bluetooth.DEVICE_NAME))
                                    && (deviceType.equals(SUN_EYE))) {
                                requestQueueAdd(SolarNet.READ_SENSOR_SETTINGS_REQUEST); //чтение настроек
                                requestQueueAdd(SolarNet.READ_SENSOR_APN_REQUEST); //чтение сети
                                deviceConnection="";
                            }

                            request = NO_REQUEST;
                            // With both timers at INFINITY, the next tick sends at once; with an
                            // empty queue, that send is a status poll.
                            requestTimer = INFINITY; //сразу прочитаем ответ
                            configuratorTimer = INFINITY;
                        }
                        break;
                    // Find-address answer in the SST-60 form, accepted after either find request:
                    // south at byte 5, mode at byte 14 and orientation at byte 15. The SST-60
                    // fragment and type are set whenever it is accepted.
                    case SolarNet.FIND_ADDRESS_SUNLAND_ANSWER:
                        Log.d(LOG_TAG, "FIND_ADDRESS_SUNLAND_ANSWER");
                        try {
                            requestQueue.get(0);
                        } catch (IndexOutOfBoundsException ex) {
                            break;
                        }
                        if ((requestQueue.get(0) == SolarNet.FIND_ADDRESS_REQUEST_EM) || (requestQueue.get(0) == SolarNet.FIND_ADDRESS_REQUEST)) {
                            tracker.addr = solarNet.getSourceAddr();
                            tracker.south = buffer[5];

                            fTrans = getFragmentManager().beginTransaction();
                            fTrans.replace(R.id.frgmCont, setFragSst60); // контекст для меню трекера
                            fTrans.commit();

                            requestQueue = new ArrayList<>(); //новый массив
                            changeDevice=SST_60;
                            deviceType = SST_60;
                            textViewDevice.setText(" ".concat(deviceType));
                            tracker.mode = buffer[14];
                            Log.d(LOG_TAG, "mode: ".concat(String.valueOf(tracker.mode)));
                            tracker.orientation = buffer[15];

                            bluetooth.clearBufferRx();
                            request = NO_REQUEST;
                            putDataDialogProgress("100");
                            makeToast("Connected");
                            requestQueueRemove(); //удаляем из очереди запрос посланный
                            requestTimer = INFINITY; //сразу прочитаем ответ
                            percentage="100";
                        }
                        break;
                    // The answer echoes the stored orientation at byte 5. A value of 0xff is
                    // reported as East and anything else as West.
                    case SolarNet.SET_ORIENTATION_ANSWER:
                        Log.d(LOG_TAG, "SET_ORIENTATION_ANSWER");
                        try {
                            requestQueue.get(0);
                        } catch (IndexOutOfBoundsException ex) {
                            break;
                        }
                        if (requestQueue.get(0) == SolarNet.SET_ORIENTATION_REQUEST) {
                            tracker.orientation = buffer[5];

                            bluetooth.clearBufferRx();
                            request = NO_REQUEST;
                            requestQueueRemove(); //удаляем из очереди запрос посланный
                            requestTimer = INFINITY; //сразу прочитаем ответ

                            if (tracker.orientation == 0xff) {
                                makeToast("East");
                            } else {
                                makeToast("West");
                            }
                            percentage="100";
                        }
                        break;
                    case SolarNet.READ_ORIENTATION_ANSWER:
                        Log.d(LOG_TAG, "READ_ORIENTATION_ANSWER");
                        try {
                            requestQueue.get(0);
                        } catch (IndexOutOfBoundsException ex) {
                            break;
                        }
                        if (requestQueue.get(0) == SolarNet.READ_ORIENTATION_REQUEST) {
                            tracker.orientation = buffer[5];
                            bluetooth.clearBufferRx();
                            request = NO_REQUEST;
                            requestQueueRemove(); //удаляем из очереди запрос посланный
                            requestTimer = INFINITY; //сразу прочитаем ответ
                        }
                        break;

                    case SolarNet.READ_CONFIGURATOR_ANSWER: //чтение конфигуратора
                        // A status answer to an earlier activity's poll (the phone was turned or
                        // the app reopened) can come before the main screen is built; it is dropped.
                        if (textViewBattery == null) break;
                        // Battery: the raw value is a 16-bit big-endian word at bytes 5 and 6,
                        // mapped to a percentage. For example, 345 gives (45 × 100) / 90 = 50 %,
                        // 280 gives 0, and 400 gives 111, clamped to 100. The network id is a
                        // big-endian int at bytes 7 to 10.
                        int bat = (buffer[5] << 8)
                                |(buffer[6]); //заряд батареи
                        if (bat < LOW_CHARGE) { //отсчет от низкого заряда
                            configurator.batteryCharge = 0;
                        } else {
                            configurator.batteryCharge = ((bat-LOW_CHARGE) * 100)/(FULLY_CHARGED-LOW_CHARGE);
                        }
                        if (configurator.batteryCharge > 100) {
                            configurator.batteryCharge = 100;
                        }
                        configurator.opid = (buffer[7] << 24)
                                |(buffer[8] << 16)
                                |(buffer[9] << 8)
                                |(buffer[10]); //network
                        // Only DEVICE_NAME_01 takes its network from this answer. A changed
                        // nonzero number completes the tracker dialog, clears the queue and opens
                        // device selection, while 0 shows NC. DEVICE_NAME configurators get their
                        // number from the PID answer instead.
                        switch (bluetooth.deviceName()) {
                            case Bluetooth.DEVICE_NAME_01:
                                if (network != configurator.opid) {
                                    network = configurator.opid;
                                    requestQueue = new ArrayList<>();

                                    if (network == 0) {
                                        textViewNetwork.setText("".concat(NC));
                                    } else {
                                        // Completes the tracker dialog that onYesClickNetwork
                                        // showed while the network was being changed.
                                        putDataDialogProgress("100");
                                        textViewNetwork.setText("".concat(String.valueOf(network)));
                                        showDialogDevice(); //меню выбора устройства
                                    }
                                }
                                break;
                            case Bluetooth.DEVICE_NAME:
                                break;
                        }

                        textViewBattery.setText(String.valueOf(configurator.batteryCharge).concat("% "));

                        Log.d(LOG_TAG, "READ_CONFIGURATOR_ANSWER bat = "
                                .concat(String.valueOf(configurator.batteryCharge))
                                .concat(" network = ")
                                .concat(String.valueOf(configurator.opid)));
                        break;

                    // Nearest-tracker answer: rssi at byte 1, macAddr at bytes 2 to 9, netAddr at
                    // 10 and 11, nodeIdentifier at 12 to 31, and deviceTypeIdentifier as a
                    // big-endian int at 32 to 35.
                    case SolarNet.FIND_NEAREST_TRACKER_ANSWER:
                        Log.d(LOG_TAG, "FIND_NEAREST_TRACKER_ANSWER");
                        try {
                            requestQueue.get(0);
                        } catch (IndexOutOfBoundsException ex) {
                            break;
                        }
                        if (requestQueue.get(0) == SolarNet.FIND_NEAREST_TRACKER_REQUEST) {
                            discoveredNode.rssi = buffer[1];
                            for (int i = 0; i < 8; i++) {
                                discoveredNode.macAddr[i] = buffer[i + 2];
                            }
                            for (int i = 0; i < 2; i++) {
                                discoveredNode.netAddr[i] = buffer[i + 10];
                            }

                            for (int i = 0; i < 20; i++) {
                                discoveredNode.nodeIdentifier[i] = buffer[i + 12];
                            }
                            discoveredNode.deviceTypeIdentifier = (buffer[32] << 24)
                                    | (buffer[33] << 16)
                                    | (buffer[34] << 8)
                                    | (buffer[35]);

                            bluetooth.clearBufferRx();
                            request = NO_REQUEST;
                            requestQueueRemove(); //удаляем из очереди запрос посланный
                            requestTimer = INFINITY; //сразу прочитаем ответ
                            percentage="100";
                        }
                        break;

                    case SolarNet.SET_DEVICE_ADDRESS_ANSWER:
                        Log.d(LOG_TAG, "SET_DEVICE_ADDRESS_ANSWER");
                        try {
                            requestQueue.get(0);
                        } catch (IndexOutOfBoundsException ex) {
                            break;
                        }
                        if (requestQueue.get(0) == SolarNet.SET_DEVICE_ADDRESS_REQUEST) {
                            // The address actually set, read big-endian from bytes 1 and 2, is
                            // written back into identifier characters 2 to 4 as three lowercase
                            // hex digits padded with zeros; for example, 0x2A gives "02a".
                            // Addresses above 0xfff produce four digits and leave the identifier
                            // unchanged.
                            tracker.addr = (buffer[1] << 8)
                                    | (buffer[2]);
                            String addr = Integer.toHexString(tracker.addr);
                            if (addr.length() == 1){
                                addr="00".concat(addr);
                            }
                            if (addr.length() == 2){
                                addr="0".concat(addr);
                            }
                            if (addr.length() == 3){
                                discoveredNode.nodeIdentifier[2]=addr.charAt(0);
                                discoveredNode.nodeIdentifier[3]=addr.charAt(1);
                                discoveredNode.nodeIdentifier[4]=addr.charAt(2);
                            }

                            bluetooth.clearBufferRx();
                            request = NO_REQUEST;
                            requestQueueRemove(); //удаляем из очереди запрос посланный
                            requestTimer = INFINITY; //сразу прочитаем ответ


                            percentage="100";
                            makeToast("New address OK");
                        }
                        break;
                }
                // The receive buffer is cleared after every answer, whether it was matched or not.
                bluetooth.clearBufferRx();
            }
        }
    }

    /**
     * Appends a request, keeping at most QUEUE_SIZE (2) entries. Into an empty queue it goes
     * straight in and the timer is armed for the next tick. With one entry it is appended unless
     * it equals that entry, so back-to-back duplicates are not queued; with two entries it is
     * dropped. Example: [] plus A gives [A], A again stays [A], B gives [A, B], and C stays [A,
     * B].
     */
    public synchronized void requestQueueAdd(int request) {
        if ((requestQueue.size() > 0) && (requestQueue.size() < QUEUE_SIZE)) {
            if (requestQueue.get(requestQueue.size() - 1) != request) {
                requestQueue.add(request);
            }
        }
        else {
            if (requestQueue.size() == 0) {
                requestQueue.add(request);
                requestTimer = requestTimeout;           //запрос уйдёт на следующем такте
            }
            // Also reached when the queue is full; then only the current contents are logged.
            String s = String.valueOf(requestQueue.get(0));
            for (int i = 1; i < requestQueue.size(); i++) {
                s += " ".concat(String.valueOf(requestQueue.get(i)));
            }
            Log.d(LOG_TAG, "requestAdd: ".concat(s));
        }
    }

    /**
     * Discards anything pending and leaves this single request at the head. The timer is armed
     * only when the service is in neither RECEIVE_WAITING nor RECEIVE_BUSY; otherwise the request
     * waits for the normal timeout. The service must be bound, since it is queried here.
     */
    public synchronized void requestQueueSet(int request) { // нетерпеливый запрос (например - конфигуратор)
            requestQueue = new ArrayList<>(); //новый массив
            requestQueue.add(request);
            String s = String.valueOf(requestQueue.get(0));
            for (int i = 1; i < requestQueue.size(); i++) {
                s += " ".concat(String.valueOf(requestQueue.get(i)));
            }
            Log.d(LOG_TAG, "requestSet: ".concat(s));
            if ((bluetooth.getStatusRx() != Bluetooth.RECEIVE_WAITING) && (bluetooth.getStatusRx() != Bluetooth.RECEIVE_BUSY)) {
                requestTimer = requestTimeout;           //запрос уйдёт на следующем такте
            }
    }

    /**
     * Pops the head once its answer has been handled; an empty queue is left as it is.
     */
    public synchronized void requestQueueRemove() {
        if (requestQueue.size() > 0) {
            requestQueue.remove(0);
            if (requestQueue.size() != 0) {
                String s = String.valueOf(requestQueue.get(0));
                for (int i = 1; i < requestQueue.size(); i++) {
                    s += " ".concat(String.valueOf(requestQueue.get(i)));
                }
                Log.d(LOG_TAG, "requestRemove: ".concat(s));
            } else {
                Log.d(LOG_TAG, "requestRemove: Empty");
            }
        }
    }

    /**
     * Replaces the list rather than clearing it. It is synchronized like the other queue methods,
     * so it cannot interleave with the polling thread's locked block.
     */
    public synchronized void removeAllRequests() {
        requestQueue = new ArrayList<>(); //новый массив
    }

    /**
     * Inflates the custom toast layout, sets white text and shows it briefly at the top of the
     * screen. It is called from StartHandler and RequestHandler, both of which run on the main
     * thread.
     */
    private void makeToast(String s) {    // создаём пользовательский Toast
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_toast,
        (ViewGroup) findViewById(R.id.toast_layout_root));

        //назначаем, какой текст выводить используя ссылку на TextView
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setTextColor(getResources().getColor(R.color.white));

        text.setText(s);

        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show(); //вызываем метод, который отображает информацию пользователю

    }

    /**
     * Shows error texts on the main thread. It reads the activity's shared bundle rather than the
     * message's data, toasts the MSG_KEY text when present, then clears the bundle and resets
     * request.
     */
    private class RequestHandler extends Handler { //обработка сообщений

        @Override
        public void handleMessage(Message msg) {
            if (bundle.getString(MSG_KEY) != null) { //если не пусто

                makeToast(bundle.getString(MSG_KEY));
                bundle.clear();
                request = NO_REQUEST;
            }
        }
    }
}
