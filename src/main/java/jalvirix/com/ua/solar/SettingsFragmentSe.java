/*
 * Shows one sensor's settings and live readings, and sends the user's edits back to it. A
 * low-priority background thread posts an empty message to SettingsHandler about every 100 ms
 * while the activity reports it is bound. On each tick the handler repaints every row on the UI
 * thread from activity.sensor and pushes activity.percentage into the progress dialog. Tapping a
 * row opens SettingsFragmentDialog. Its onYesClickSettings callback writes one field of
 * activity.sensorRequest, queues a set request and shows a progress dialog. onNoAnswer passes an
 * error text through the shared bundle field to RequestHandler, which shows it as a toast; the
 * thread runs from onCreateView until onDetach clears threadSettingsGoing.
 */
package jalvirix.com.ua.solar;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.TimeUnit;

/**
 * Receives the dialog callbacks onYesClickSettings, onNoClickSettings and onNoAnswer through the
 * two listener interfaces. Both dialogs are given this fragment as their target fragment so they
 * can reach it.
 */
public class SettingsFragmentSe extends Fragment implements SettingsFragmentListener, ProgressBarFragmentListener{

    /**
     * Set in onCreateView by casting getActivity(). Gives access to the bluetooth link, the
     * current sensor readings, the outgoing sensorRequest and the request queue used throughout
     * the fragment.
     */
    StartActivity activity;

    public View view;

    private Message msg;

    /**
     * Each editable row shows its value followed by four spaces. The click listeners depend on
     * that layout, because they recover the raw value by cutting the text at the first space.
     */
    TextView textViewOwnerId,
            textViewDate,
            textViewNumber,
            textViewLatitude,
            textViewLongitude,
            textViewTimeZone,
            textViewMode,
            textViewApn,
            textViewPhone,
            textViewPin,
            textViewStatus,
            textViewAzimuth,
            textViewTilt,
            textViewWindSpeed,
            textViewWindProtection,
            textViewSnowProtection,
            textViewIrrad,
            textViewTemp,
            textViewTime;

    TextView textViewOwnerIdSet,
            textViewDateSet,
            textViewNumberSet,
            textViewLatitudeSet,
            textViewLongitudeSet,
            textViewTimeZoneSet,
            textViewModeSet,
            textViewApnSet,
            textViewPhoneSet,
            textViewPinSet;

    /**
     * Shared between onNoAnswer, which writes MSG_KEY, and RequestHandler, which reads the field
     * directly, not the message data, and clears it after showing the toast.
     */
    private Bundle bundle = new Bundle();

    /**
     * Status codes compared against activity.sensor.stat in the status switch at the end of
     * SettingsHandler. Each maps to one fixed status text.
     */
    private static final int   SENSOR_OK                = 0b00000000;
    private static final int   SENSOR_SCAN_ERROR        = 0b00000001;
    private static final int   SENSOR_NO_CONNECTION_WITH_TR    = 0b00000010;
    private static final int   SENSOR_NO_CONNECTION_WITH_WS = 0b00000011;
    private static final int   SENSOR_NIGHT             = 0b00000100;
    private static final int   SENSOR_NO_SETTINGS       = 0b00000101;
    private static final int   SENSOR_SERVER_NO_CONNECTION = 0b00000110;

    public final int VIBRATION_LENGTH = 100;

    /**
     * Sentinel azimuth value. When activity.sensor.azim equals it, the azimuth row shows 0 and the
     * tilt row shows tilt measured relative to 45.
     */
    private static final Integer NO_AZIMUTH = 777;

    private String id;

    private ProgressBarFragmentDialog3 progressBarFragmentDialog;

    private static final String MSG_KEY     = "REQUEST";

    /**
     * Keys that identify which setting a dialog edits. They go to the dialog as its "setting"
     * argument and come back as the switch label in onYesClickSettings, so they must stay distinct
     * compile-time constants.
     */
    private static final String PHONE            = "phone";
    private static final String PIN              = "pin";
    private static final String APN              = "apn";
    private static final String LOGIN            = "login";
    private static final String INSTALLATION_DATE   = "date";
    private static final String NUMBER_OF_TRACKERS  = "number";
    private static final String LATITUDE            = "latitude";
    private static final String LONGITUDE           = "longitude";
    private static final String TIME_ZONE       = "zone";
    private static final String MODE            = "mode";

    /**
     * Scratch value for the decoded time zone, written and read only inside SettingsHandler on
     * each repaint.
     */
    private int gmt;
    private String instDate;

    /**
     * Volatile so the background thread sees the false written by onDetach without other
     * synchronization. The loop then ends at its next check, within about one 100 ms sleep.
     */
    private volatile boolean threadSettingsGoing = false;

    private SettingsHandler handlerSettings;
    private RequestHandler handlerRequest;
    private SettingsThread threadSettings;

    /**
     * The what code of every tick message. It stays 0, and SettingsHandler never reads it.
     */
    private int message = 0;
    /**
     * The last request code queued by onYesClickSettings. RequestHandler resets it to 0 after
     * showing an error toast.
     */
    public int request =0;
    private int day =0;
    private int month =0;
    /**
     * Loop index shared as a field. The APN, phone and pin display loops rely on its value after
     * the loop ends, because it equals the number of characters read before the first zero.
     */
    private int i =0;

    private String setting ="";

    final String LOG_TAG = "myLogs";

    /**
     * Finds every row, installs click listeners on the editable rows, and prepares a
     * non-cancelable progress dialog. It then creates both handlers and starts the refresh thread.
     * Handlers built with the no-argument constructor bind to the calling thread's Looper, so
     * ticks are handled on the UI thread where setText is allowed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_settings_se, container, false);

        activity = (StartActivity)getActivity();

        textViewOwnerId = (TextView) view.findViewById(R.id.textViewOwnerId);
        textViewOwnerIdSet = (TextView) view.findViewById(R.id.textViewOwnerIdSet);


        // Turns a row text such as "000042    " into "000042" with indexOf(' ') and substring,
        // then opens the edit dialog with the LOGIN key. The other rows below follow the same
        // pattern.
        textViewOwnerId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = textViewOwnerId.getText().toString();

                int p = content.indexOf(' ');
                content = content.substring(0,p);

                showDialogSettings(LOGIN, content);
            }
        });

        textViewDate = (TextView) view.findViewById(R.id.textViewDate);
        textViewDateSet = (TextView) view.findViewById(R.id.textViewDateSet);


        // A date row reads like "12.05.21    ", so the cut value "12.05.21" has the
        // eight-character shape that the INSTALLATION_DATE branch of onYesClickSettings parses.
        textViewDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = textViewDate.getText().toString();

                int p = content.indexOf(' ');
                content = content.substring(0,p);

                showDialogSettings(INSTALLATION_DATE, content);
            }
        });

        textViewNumber = (TextView) view.findViewById(R.id.textViewNumber);
        textViewNumberSet = (TextView) view.findViewById(R.id.textViewNumberSet);

        textViewNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = textViewNumber.getText().toString();

                int p = content.indexOf(' ');
                content = content.substring(0,p);

                showDialogSettings(NUMBER_OF_TRACKERS, content);
            }
        });

        textViewLatitude = (TextView) view.findViewById(R.id.textViewLatitude);
        textViewLatitudeSet = (TextView) view.findViewById(R.id.textViewLatitudeSet);

        textViewLatitude.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = textViewLatitude.getText().toString();

                int p = content.indexOf(' ');
                content = content.substring(0,p);

                showDialogSettings(LATITUDE, content);
            }
        });

        textViewLongitude = (TextView) view.findViewById(R.id.textViewLongitude);
        textViewLongitudeSet = (TextView) view.findViewById(R.id.textViewLongitudeSet);

        textViewLongitude.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = textViewLongitude.getText().toString();

                int p = content.indexOf(' ');
                content = content.substring(0,p);

                showDialogSettings(LONGITUDE, content);
            }
        });

        textViewTimeZone = (TextView) view.findViewById(R.id.textViewTimeZone);
        textViewTimeZoneSet = (TextView) view.findViewById(R.id.textViewTimeZoneSet);

        // The time zone row can read "+3    ". The cut value "+3" is accepted by Integer.valueOf
        // in onYesClickSettings, because a leading plus sign is allowed.
        textViewTimeZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = textViewTimeZone.getText().toString();

                int p = content.indexOf(' ');
                content = content.substring(0,p);

                showDialogSettings(TIME_ZONE, content);
            }
        });

        textViewMode = (TextView) view.findViewById(R.id.textViewMode);
        textViewModeSet = (TextView) view.findViewById(R.id.textViewModeSet);

        // The cut value is "SunEye" or "Astronomic", which are exactly the labels matched by the
        // MODE branch of onYesClickSettings.
        textViewMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = textViewMode.getText().toString();

                int p = content.indexOf(' ');
                content = content.substring(0,p);

                showDialogSettings(MODE, content);
            }
        });

        textViewApn = (TextView) view.findViewById(R.id.textViewApn);
        textViewApnSet = (TextView) view.findViewById(R.id.textViewApnSet);

        textViewApn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = textViewApn.getText().toString();

                int p = content.indexOf(' ');
                content = content.substring(0,p);

                showDialogSettings(APN, content);
            }
        });

        textViewPhone = (TextView) view.findViewById(R.id.textViewPhone);
        textViewPhoneSet = (TextView) view.findViewById(R.id.textViewPhoneSet);

        textViewPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = textViewPhone.getText().toString();

                int p = content.indexOf(' ');
                content = content.substring(0,p);

                showDialogSettings(PHONE, content);
            }
        });


        textViewPin = (TextView) view.findViewById(R.id.textViewPin);
        textViewPinSet = (TextView) view.findViewById(R.id.textViewPinSet);

        textViewPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = textViewPin.getText().toString();

                int p = content.indexOf(' ');
                content = content.substring(0,p);

                showDialogSettings(PIN, content);
            }
        });

        textViewStatus = (TextView) view.findViewById(R.id.textViewStatus);
        textViewAzimuth = (TextView) view.findViewById(R.id.textViewAzimuth);
        textViewTilt = (TextView) view.findViewById(R.id.textViewTilt);
        textViewWindSpeed = (TextView) view.findViewById(R.id.textViewWindSpeed);
        textViewWindProtection = (TextView) view.findViewById(R.id.textViewWindProtection);
        textViewSnowProtection = (TextView) view.findViewById(R.id.textViewSnowProtection);
        textViewIrrad = (TextView) view.findViewById(R.id.textViewIrrad);
        textViewTemp = (TextView) view.findViewById(R.id.textViewTemp);
        textViewTime = (TextView) view.findViewById(R.id.textViewTime);


        // This first dialog instance is not shown here. putDataDialogProgress checks isAdded, so
        // progress updates before any dialog is shown do nothing; showDialogProgress later
        // replaces this instance.
        progressBarFragmentDialog = new ProgressBarFragmentDialog3();
        progressBarFragmentDialog.setTargetFragment(this, 0);
        progressBarFragmentDialog.setCancelable(false);

        handlerSettings = new SettingsHandler();
        handlerRequest = new RequestHandler();

        // The flag is set before start() so the loop condition is already true on the thread's
        // first check.
        threadSettingsGoing = true;
        threadSettings = new SettingsThread();
        threadSettings.start();

        return view;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }
    @Override
    public void onDetach() {
        super.onDetach();
        // Stops the refresh thread by clearing the flag. The thread is not interrupted, so it
        // exits after its current sleep.
        threadSettingsGoing = false;
    }

    /**
     * Inflates the custom toast layout against the activity's toast root and sets white text. It
     * shows the toast briefly at the top of the screen.
     */
    private void makeToast(String s) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_toast,
                (ViewGroup) activity.findViewById(R.id.toast_layout_root));
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setTextColor(getResources().getColor(R.color.white));
        text.setText(s);

        Toast toast = new Toast(activity.getApplicationContext());
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Passes the setting key and current value to the dialog as "setting" and "content" in a new
     * local Bundle, not the shared field. Setting the target fragment lets the dialog call
     * onYesClickSettings with the edited value.
     */
    private void showDialogSettings(String setting, String content) {
        SettingsFragmentDialog settingsFragmentDialog = new SettingsFragmentDialog();
        settingsFragmentDialog.setTargetFragment(this, 0);

        Bundle bundle = new Bundle();
        bundle.putString("setting", setting);
        bundle.putString("content", content);
        settingsFragmentDialog.setArguments(bundle);


        settingsFragmentDialog.show(getFragmentManager(), "Title!");
    }

    /**
     * Does nothing unless the BLE link is connected. Each branch clears correction, changes one
     * field of the shared sensorRequest, and keeps the other fields as they are. For the numeric
     * settings it picks the EM request variant when num is above 255 and the plain variant
     * otherwise. The progress dialog is shown after the switch in every connected case, even when
     * parsing failed and nothing was queued.
     */
    @Override
    public void onYesClickSettings(String setting, String content) {
        if(activity.bluetooth.isBleConnected()) {
            switch (setting) {
                case LOGIN:
                    try {
                        activity.sensorRequest.correction = 0;
                        activity.sensorRequest.idOwner = Integer.parseInt(content);
                        // If content is not a number, parseInt throws before requestQueueSet.
                        // idOwner keeps its old value and no request is queued.
                        if(activity.sensorRequest.num > 255){request = SolarNet.SET_SENSOR_SETTINGS_REQUEST_EM;} else {request = SolarNet.SET_SENSOR_SETTINGS_REQUEST;}
                        activity.requestQueueSet(request);
                    } catch (NullPointerException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                    break;
                case INSTALLATION_DATE:
                    try {
                        activity.sensorRequest.correction = 0;
                        instDate = content;
                        // Expects "dd.mm.yy". Positions 2 and 5 are skipped as separators, and at
                        // positions 0, 3 and 6 the two-digit pair starting there is parsed. For
                        // example, "12.05.21" gives instDate {12, 5, 21}. A string of another
                        // length leaves instDate unchanged but still queues the request.
                        if (instDate.length() == 8) {
                            for (i = 0; i < 8; i++) {
                                if ((i != 2) && (i != 5) && instDate.charAt(i) >= '0' && instDate.charAt(i) <= '9') {
                                    if (i == 0) {
                                        activity.sensorRequest.instDate[0] = Integer.parseInt(Character.toString(instDate.charAt(i)) +
                                                Character.toString(instDate.charAt(i + 1)));
                                    }
                                    if (i == 3) {
                                        activity.sensorRequest.instDate[1] = Integer.parseInt(Character.toString(instDate.charAt(i)) +
                                                Character.toString(instDate.charAt(i + 1)));
                                    }
                                    if (i == 6) {
                                        activity.sensorRequest.instDate[2] = Integer.parseInt(Character.toString(instDate.charAt(i)) +
                                                Character.toString(instDate.charAt(i + 1)));
                                    }
                                }
                            }
                        }
                        if(activity.sensorRequest.num > 255){request = SolarNet.SET_SENSOR_SETTINGS_REQUEST_EM;} else {request = SolarNet.SET_SENSOR_SETTINGS_REQUEST;}
                        activity.requestQueueSet(request);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    break;
                case NUMBER_OF_TRACKERS:
                    try {
                        activity.sensorRequest.correction = 0;
                        // num is assigned before the request choice, so the new value decides it:
                        // entering 300 queues the EM variant and entering 12 queues the plain one.
                        activity.sensorRequest.num = Integer.parseInt(content);
                        if(activity.sensorRequest.num > 255){request = SolarNet.SET_SENSOR_SETTINGS_REQUEST_EM;} else {request = SolarNet.SET_SENSOR_SETTINGS_REQUEST;}
                        activity.requestQueueSet(request);
                    } catch (NullPointerException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                    break;
                case LATITUDE:
                    try {
                        activity.sensorRequest.correction = 0;
                        activity.sensorRequest.latitude = Float.parseFloat(content);
                        if(activity.sensorRequest.num > 255){request = SolarNet.SET_SENSOR_SETTINGS_REQUEST_EM;} else {request = SolarNet.SET_SENSOR_SETTINGS_REQUEST;}
                        activity.requestQueueSet(request);
                    } catch (NullPointerException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                    break;
                case LONGITUDE:
                    try {
                        activity.sensorRequest.correction = 0;
                        activity.sensorRequest.longitude = Float.parseFloat(content);
                        if(activity.sensorRequest.num > 255){request = SolarNet.SET_SENSOR_SETTINGS_REQUEST_EM;} else {request = SolarNet.SET_SENSOR_SETTINGS_REQUEST;}
                        activity.requestQueueSet(request);
                    } catch (NullPointerException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                    break;
                case TIME_ZONE:
                    try {
                        activity.sensorRequest.correction = 0;
                        activity.sensorRequest.gmt = Integer.valueOf(content);
                        // negative zones are sent shifted into the unsigned byte range
                        if(activity.sensorRequest.gmt < 0) {
                            activity.sensorRequest.gmt = activity.sensorRequest.gmt + 0b11111111;
                        }
                        if(activity.sensorRequest.num > 255){request = SolarNet.SET_SENSOR_SETTINGS_REQUEST_EM;} else {request = SolarNet.SET_SENSOR_SETTINGS_REQUEST;}
                        activity.requestQueueSet(request);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    break;
                case MODE:
                    //mode  SunEye/Astronomic
                    // 0 - SunEye, 1 - Astronomic
                    try {
                        // Text other than the two labels leaves modeName at -1. Neither inner case
                        // matches, so mode keeps its old value while the request is still queued.
                        int modeName = -1;
                        activity.sensorRequest.correction = 0;
                        switch (content) {
                            case "SunEye":
                                modeName = 0;
                                break;
                            case "Astronomic":
                                modeName = 1;
                                break;
                        }
                        switch (modeName) {
                            case 0:
                                activity.sensorRequest.mode = 0;
                                break;
                            case 1:
                                activity.sensorRequest.mode = 1;
                                break;
                        }
                        if(activity.sensorRequest.num > 255){request = SolarNet.SET_SENSOR_SETTINGS_REQUEST_EM;} else {request = SolarNet.SET_SENSOR_SETTINGS_REQUEST;}
                        activity.requestQueueSet(request);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    break;
                case APN:
                    // Zeroing the whole array first means a shorter new value leaves none of the
                    // old characters behind. For example, replacing "internet" with "abc" gives
                    // 'a','b','c',0,0,... Input longer than the array is truncated, and an empty
                    // value leaves it all zeros, which the display shows as its default.
                    for (i = 0; i < activity.sensorRequest.apn.length; i++) {
                        activity.sensorRequest.apn[i] = 0;
                    }
                    for (i = 0; i < content.length() && i < activity.sensorRequest.apn.length; i++) {
                        activity.sensorRequest.apn[i] = content.charAt(i);
                    }
                    request = SolarNet.SET_SENSOR_APN_REQUEST;
                    activity.requestQueueSet(request);
                    break;
                case PHONE:
                    // Same clear-then-copy pattern as the APN. This branch and the pin branch also
                    // queue SET_SENSOR_APN_REQUEST.
                    for (i = 0; i < activity.sensorRequest.phoneNumber.length; i++) {
                        activity.sensorRequest.phoneNumber[i] = 0;
                    }
                    for (i = 0; i < content.length() && i < activity.sensorRequest.phoneNumber.length; i++) {
                        activity.sensorRequest.phoneNumber[i] = content.charAt(i);
                    }
                    request = SolarNet.SET_SENSOR_APN_REQUEST;
                    activity.requestQueueSet(request);
                    break;
                case PIN:
                    for (i = 0; i < activity.sensorRequest.pin.length; i++) {
                        activity.sensorRequest.pin[i] = 0;
                    }
                    for (i = 0; i < content.length() && i < activity.sensorRequest.pin.length; i++) {
                        activity.sensorRequest.pin[i] = content.charAt(i);
                    }
                    request = SolarNet.SET_SENSOR_APN_REQUEST;
                    activity.requestQueueSet(request);
                    break;
            }

            // Resetting the shared percentage before showing the dialog means the next tick's
            // putDataDialogProgress starts from "0" rather than an earlier value.
            activity.percentage = "0";
            showDialogProgress("0");
        }
    }
    @Override
    public void onNoClickSettings() {

    }

    /**
     * Creates a new non-cancelable dialog on each call and stores it in the field. Later progress
     * updates therefore go to the most recently shown instance.
     */
    private void showDialogProgress(String percentage){
        progressBarFragmentDialog = new ProgressBarFragmentDialog3();
        progressBarFragmentDialog.setTargetFragment(this, 0);
        progressBarFragmentDialog.setCancelable(false);

        Bundle bundle = new Bundle();
        bundle.putString("progress", percentage);
        progressBarFragmentDialog.setArguments(bundle);

        progressBarFragmentDialog.show(getFragmentManager(), "Title!");
        Log.d("myLogs", "Show progress dialog");
    }
    /**
     * Writes the percentage into the current dialog's arguments only while it is added. A
     * NullPointerException, for example from missing arguments, is caught and logged.
     */
    private void putDataDialogProgress(String percentage){
        try {
            if(progressBarFragmentDialog.isAdded()) {
                progressBarFragmentDialog.getArguments().putString("progress", percentage);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread for every tick. It first opens a progress dialog if the activity
     * flagged a SUN_EYE device change, clearing the flag so this happens once. It then forwards
     * the percentage and repaints every row from activity.sensor.
     */
    private class SettingsHandler extends Handler {
        public SettingsHandler() {
            super();
        }
        @Override
        public void handleMessage(Message msg) {

            if(activity.changeDevice.equals(StartActivity.SUN_EYE)) {
                activity.changeDevice = "";
                showDialogProgress("0");
            }

            putDataDialogProgress(activity.percentage);

            String day;
            String month;
            String year;
            String hour;
            String min;
            //Settings
            if(activity.sensor.stat == SolarNet.SENSOR_NO_INFO){
                textViewOwnerId.setText("n/a".concat("    "));
                textViewDate.setText("n/a".concat("    "));
                textViewNumber.setText("n/a".concat("    "));
                textViewLatitude.setText("n/a".concat("    "));
                textViewLongitude.setText("n/a".concat("    "));
                textViewTimeZone.setText("n/a".concat("    "));
                textViewMode.setText("n/a".concat("    "));
                textViewApn.setText("n/a".concat("    "));
                textViewPhone.setText("n/a".concat("    "));
                textViewPin.setText("n/a".concat("    "));
                textViewTemp.setText("n/a".concat("    "));
                textViewWindSpeed.setText("n/a".concat("    "));
                textViewSnowProtection.setText("n/a".concat("    "));
                textViewWindProtection.setText("n/a".concat("    "));
                textViewAzimuth.setText("n/a".concat("    "));
                textViewTilt.setText("n/a".concat("    "));
                textViewIrrad.setText("n/a".concat("    "));
                textViewTime.setText("n/a".concat("    "));
                textViewStatus.setText("n/a".concat("    "));
            } else {
                id = String.format("%d", activity.sensor.idOwner);
                // Left-pads the owner id with zeros to six digits, so 42 becomes "000042". Ids of
                // six or more digits are shown unchanged.
                switch (id.length()) {
                    case 1:
                        id = "00000" + id;
                        break;
                    case 2:
                        id = "0000" + id;
                        break;
                    case 3:
                        id = "000" + id;
                        break;
                    case 4:
                        id = "00" + id;
                        break;
                    case 5:
                        id = "0" + id;
                        break;
                }
                textViewOwnerId.setText(id.concat("    "));

                // Each date part is padded to two digits, so {5, 7, 21} is shown as "05.07.21".
                day= String.format("%d", activity.sensor.instDate[0]);
                if(day.length() == 1){
                    day = "0".concat(day);
                }
                month= String.format("%d", activity.sensor.instDate[1]);
                if(month.length() == 1){
                    month = "0".concat(month);
                }
                year= String.format("%d", activity.sensor.instDate[2]);
                if(year.length() == 1){
                    year = "0".concat(year);
                }
                textViewDate.setText(day.concat(".").concat(month).concat(".").concat(year).concat("    "));

                textViewNumber.setText(String.format("%d", activity.sensor.num).concat("    "));

                textViewLatitude.setText(String.format("%s", activity.sensor.latitude).concat("    "));
                textViewLatitude.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
                textViewLongitude.setText(String.format("%s", activity.sensor.longitude).concat("    "));
                textViewLongitude.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);

                gmt = activity.sensor.gmt;
                // Bytes above 127 are read as negative by subtracting 255, then clamped at -12. So
                // 252 gives -3, and 130 gives -125, which is clamped to -12. Positive zones get a
                // "+" prefix, and zero is shown as "0".
                if(gmt > 127) {
                    gmt = gmt - 0b11111111;
                    if(gmt < -12) {
                        gmt = -12;
                    }
                }

                if(gmt > 0){
                    textViewTimeZone.setText("+".concat(String.format("%d", gmt)).concat("    "));
                } else {
                    textViewTimeZone.setText(String.format("%d", gmt).concat("    "));
                }

                // A mode other than 0 or 1 leaves the row showing its previous text.
                switch (activity.sensor.mode) {
                    case 0:
                        textViewMode.setText("SunEye".concat("    "));
                        break;
                    case 1:
                        textViewMode.setText("Astronomic".concat("    "));
                        break;
                }

                String apn = "";
                // Reads characters until the first zero or the end of the array. If the first
                // element is zero, i stays 0 and a fixed default text is shown instead. The phone
                // and pin loops below work the same way with their own defaults.
                for (i = 0; i < activity.sensor.apn.length; i++) {
                    if (activity.sensor.apn[i] == 0) {
                        break;
                    }
                    apn = apn.concat(String.format("%c", activity.sensor.apn[i]));
                }
                if(i == 0) {
                    textViewApn.setText("www.kyivstar.ua".concat("    "));
                } else {
                    textViewApn.setText(apn.concat("    "));
                }

                String phoneNumber = "";
                for (i = 0; i < activity.sensor.phoneNumber.length; i++) {
                    if (activity.sensor.phoneNumber[i] == 0) {
                        break;
                    }
                    phoneNumber = phoneNumber.concat(String.format("%c", activity.sensor.phoneNumber[i]));
                }
                phoneNumber.concat("    ");

                if(i == 0) {
                    textViewPhone.setText("+380".concat("    "));
                } else {
                    textViewPhone.setText(phoneNumber.concat("    "));
                }

                String pin = "";
                for (i = 0; i < activity.sensor.pin.length; i++) {
                    if (activity.sensor.pin[i] == 0) {
                        break;
                    }
                    pin = pin.concat(String.format("%c", activity.sensor.pin[i]));
                }

                if(i == 0) {
                    textViewPin.setText("1111".concat("    "));
                } else {
                    textViewPin.setText(pin.concat("    "));
                }

                textViewTemp.setText(String.format("%s", activity.sensor.temp).concat("    "));
                textViewWindSpeed.setText(String.format("%d", activity.sensor.wind).concat("    "));

                if(activity.sensor.snow != 0){
                    textViewSnowProtection.setText("On    ");
                } else {
                    textViewSnowProtection.setText("Off    ");
                }
                if(activity.sensor.windProtection != 0){
                    textViewWindProtection.setText("On    ");
                } else {
                    textViewWindProtection.setText("Off    ");
                }
                // For the sentinel azimuth, tilt is shown as a signed offset from 45: tilt 30
                // shows "-15", 60 shows "15" and 45 shows "0".
                if(activity.sensor.azim == NO_AZIMUTH){
                    textViewAzimuth.setText("0".concat("    "));
                    if(activity.sensor.tilt < 45){
                        textViewTilt.setText("-".concat(String.format("%d", 45 - activity.sensor.tilt).concat("    ")));
                    } else {
                        textViewTilt.setText(String.format("%d", activity.sensor.tilt - 45).concat("    "));
                    }
                } else {
                    textViewAzimuth.setText(String.format("%d", activity.sensor.azim).concat("    "));
                    textViewTilt.setText(String.format("%d", activity.sensor.tilt).concat("    "));
                }
                textViewIrrad.setText(String.format("%d", activity.sensor.irrd).concat("    "));

                // A status code not listed here leaves the previous status text in place.
                // SENSOR_NO_INFO never reaches this switch.
                switch (activity.sensor.stat) {
                    case SENSOR_OK:
                        textViewStatus.setText("Ok    ");
                        break;
                    case SENSOR_NO_CONNECTION_WITH_TR:
                        textViewStatus.setText("Network error    ");
                        break;
                    case SENSOR_NO_CONNECTION_WITH_WS:
                        textViewStatus.setText("No weather data    ");
                        break;
                    case SENSOR_NIGHT:
                        textViewStatus.setText("Night    ");
                        break;
                    case SENSOR_NO_SETTINGS:
                        textViewStatus.setText("Settings error    ");
                        break;
                    case SENSOR_SCAN_ERROR:
                        textViewStatus.setText("Scan error    ");
                        break;
                    case SENSOR_SERVER_NO_CONNECTION:
                        textViewStatus.setText("Server error    ");
                        break;
                }

                // The time array is read as day, month, year, hour and minute, each padded to two
                // digits. For example, {3, 7, 21, 9, 5} is shown as "03.07.21 09:05".
                day = String.format("%d", activity.sensor.time[0]);
                if(day.length() == 1){
                    day = "0".concat(day);
                }
                month = String.format("%d", activity.sensor.time[1]);
                if(month.length() == 1){
                    month = "0".concat(month);
                }
                year = String.format("%d", activity.sensor.time[2]);
                if(year.length() == 1){
                    year = "0".concat(year);
                }
                hour = String.format("%d", activity.sensor.time[3]);
                if(hour.length() == 1){
                    hour = "0".concat(hour);
                }
                min = String.format("%d", activity.sensor.time[4]);
                if(min.length() == 1){
                    min = "0".concat(min);
                }
                textViewTime.setText(day.concat(".").concat(month).concat(".").concat(year).concat(" ").concat(hour).concat(":").concat(min).concat("    "));
            }
        }
    }
    /**
     * Polls at minimum priority every 100 ms and posts a tick only while activity.bound is true;
     * otherwise it just sleeps. An interrupt is logged and the loop continues, so only
     * threadSettingsGoing ends it.
     */
    public class SettingsThread extends Thread {

        SettingsThread() {
            setPriority(Thread.MIN_PRIORITY);
        }

        @Override
        public void run() {

            while (threadSettingsGoing) {
                if(activity.bound) {
                    handlerSettings.sendEmptyMessage(message);
                }
                try {
                    TimeUnit.MILLISECONDS.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stores "Error" in the shared bundle and posts to RequestHandler, so the toast is built on
     * that handler's thread. It then clears every pending request in the activity.
     */
    @Override
    public void onNoAnswer() {
        Log.d("myLogs", "SettingsFragmentSe Error");
        bundle.putString(MSG_KEY, "Error");
        msg = handlerRequest.obtainMessage();
        msg.setData(bundle);
        handlerRequest.sendMessage(msg);
        activity.removeAllRequests();
    }

    /**
     * Shows the stored text as a toast, then clears the bundle and resets request. A second
     * message arriving after the clear finds no text and does nothing.
     */
    private class RequestHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (bundle.getString(MSG_KEY) != null) {
                makeToast(bundle.getString(MSG_KEY));
                bundle.clear();
                request = 0;
            }
        }
    }
}
