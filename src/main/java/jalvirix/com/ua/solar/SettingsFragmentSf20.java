/*
 * Shows a tracker's live status on one settings screen and sends it commands. onCreateView wires
 * three setting fields (address, south, mode) to input dialogs and six jog buttons to move
 * requests, then starts a low-priority thread that posts a message to SettingsHandler every 100
 * ms. The handler runs on the main thread and copies the shared activity.tracker readings into the
 * views. Dialog answers arrive through the listener callbacks, which fill activity.trackerRequest,
 * pick a request code and open a progress dialog whose percentage the handler refreshes from
 * activity.percentage. onNoAnswer reports failure through RequestHandler using the fragment's one
 * shared bundle, and onDetach stops the polling thread.
 */
package jalvirix.com.ua.solar;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Set as the target fragment of the address, south, mode and progress dialogs, so their answers
 * come back through the listener methods it implements.
 */
public class SettingsFragmentSf20 extends Fragment implements AddressFragmentListener, SouthFragmentListener, ModeFragmentListener, ProgressBarFragmentListener {

    /**
     * Key under which onNoAnswer stores the toast text in the shared bundle and RequestHandler
     * reads it back.
     */
    private static final String MSG_KEY = "REQUEST";
    /**
     * Vibration length in milliseconds, as Vibrator.vibrate(long) takes it.
     */
    private static final int VIBRATION_LENGTH = 100;
    public View view;
    TextView textViewAzimCurrent, textViewAzimPos, textViewAzimError;
    TextView textViewTilt1Current, textViewTilt1Pos, textViewTilt1Error;

    TextView textViewAddress, textViewSouth, textViewMode;
    TextView textViewAddressSet, textViewSouthSet, textViewModeSet;

    ImageButton buttonAzimLeft, buttonAzimRight, buttonAzimStop;
    ImageButton buttonTilt1Down, buttonTilt1Up, buttonTilt1Stop;
    private RequestHandler handlerRequest;
    private SettingsHandler handlerSettings;
    private final String LOG_TAG = "myLogs";
    StartActivity activity;
    /**
     * Last request code chosen by a button or dialog; RequestHandler resets it to 0 after an error
     * toast.
     */
    public int request = 0;
    /**
     * One instance, made in the constructor and reused by every onNoAnswer call; RequestHandler
     * clears it after showing its text.
     */
    private Bundle bundle;
    private Message msg;
    /**
     * Assigned only here in onCreateView and in showDialogProgress, so onDetach and
     * putDataDialogProgress act on the most recently created dialog.
     */
    private ProgressBarFragmentDialog progressBarFragmentDialog;
    private SettingsThread threadSettings;
    /**
     * Volatile because the main thread writes it and SettingsThread reads it in its loop; false
     * ends that loop.
     */
    private volatile boolean threadSettingsGoing = false;

    public SettingsFragmentSf20() {
        bundle = new Bundle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_settings_sf20, container, false);
        // The cast requires the host to be StartActivity; every listener and handler below reads
        // its bluetooth, tracker, trackerRequest and percentage fields.
        activity = (StartActivity) getActivity();

        textViewAzimCurrent = (TextView) view.findViewById(R.id.textViewAzimCurrent);
        // Placeholder in the same form the handler writes later: two spaces, value, unit.
        textViewAzimCurrent.setText("  0".concat("A"));
        textViewAzimPos = (TextView) view.findViewById(R.id.textViewAzimPos);
        textViewAzimPos.setText("  0".concat("\u00B0"));
        textViewAzimError = (TextView) view.findViewById(R.id.textViewAzimError);

        textViewTilt1Current = (TextView) view.findViewById(R.id.textViewTilt1Current);
        textViewTilt1Current.setText("  0".concat("A"));
        textViewTilt1Pos = (TextView) view.findViewById(R.id.textViewTilt1Pos);
        textViewTilt1Pos.setText("  0".concat("\u00B0"));
        textViewTilt1Error = (TextView) view.findViewById(R.id.textViewTilt1Error);

        textViewAddress = (TextView) view.findViewById(R.id.textViewID);
        textViewAddressSet = (TextView) view.findViewById(R.id.textViewAddressSet);
        textViewAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog opens only with a BLE connection; onYesClickAddress checks again,
                // since the connection can drop while the dialog is open.
                if (activity.bluetooth.isBleConnected())
                    showDialogAddress();
                else makeToast("Not connected");
            }
        });
        textViewSouth = (TextView) view.findViewById(R.id.textViewSouth);
        textViewSouthSet = (TextView) view.findViewById(R.id.textViewSouthSet);
        textViewSouth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity.bluetooth.isBleConnected())
                    showDialogSouth();
                else makeToast("Not connected");
            }
        });
        textViewMode = (TextView) view.findViewById(R.id.textViewMode);
        textViewModeSet = (TextView) view.findViewById(R.id.textViewModeSet);
        textViewMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity.bluetooth.isBleConnected())
                    showDialogMode();
                else makeToast("Not connected");
            }
        });

        buttonAzimLeft = (ImageButton) view.findViewById(R.id.imageButtonLeftAzim);
        // Buttons start dimmed at alpha 32 of 255; SettingsHandler raises all six to 255 only
        // while the tracker is in manual mode.
        buttonAzimLeft.setImageAlpha(32);
        buttonAzimLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The press vibrates every time, even when nothing is sent below.
                Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(VIBRATION_LENGTH);
                // An address of 0 or less counts as no tracker and gives a toast; outside manual
                // mode the press sends nothing and shows nothing.
                if (activity.tracker.addr > 0) {
                    if (activity.tracker.mode == SolarNet.MANUAL_MODE) {
                        // Addresses above 255 use the _EM variant of each request code, a split
                        // repeated for all six buttons and the settings callbacks: address 300
                        // gives AZIMUTH_LEFT_REQUEST_EM, address 12 gives AZIMUTH_LEFT_REQUEST.
                        if (activity.tracker.addr > 255)
                            request = SolarNet.AZIMUTH_LEFT_REQUEST_EM;
                        else request = SolarNet.AZIMUTH_LEFT_REQUEST;
                        // The direction travels in the shared activity.trackerRequest, set before
                        // the request code is handed to requestQueueAdd.
                        activity.trackerRequest.move = SolarNet.AZIMUTH_LEFT;
                        activity.requestQueueAdd(request);
                    }
                } else makeToast("Not connected");
            }
        });
        buttonAzimRight = (ImageButton) view.findViewById(R.id.imageButtonRightAzim);
        buttonAzimRight.setImageAlpha(32);
        buttonAzimRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(VIBRATION_LENGTH);
                if (activity.tracker.addr > 0) {
                    if (activity.tracker.mode == SolarNet.MANUAL_MODE) {
                        if (activity.tracker.addr > 255)
                            request = SolarNet.AZIMUTH_RIGHT_REQUEST_EM;
                        else request = SolarNet.AZIMUTH_RIGHT_REQUEST;
                        activity.trackerRequest.move = SolarNet.AZIMUTH_RIGHT;
                        activity.requestQueueAdd(request);
                    }
                } else makeToast("Not connected");
            }
        });
        buttonAzimStop = (ImageButton) view.findViewById(R.id.imageButtonStopAzim);
        buttonAzimStop.setImageAlpha(32);
        buttonAzimStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(VIBRATION_LENGTH);
                if (activity.tracker.addr > 0) {
                    if (activity.tracker.mode == SolarNet.MANUAL_MODE) {
                        if (activity.tracker.addr > 255)
                            request = SolarNet.AZIMUTH_STOP_REQUEST_EM;
                        else request = SolarNet.AZIMUTH_STOP_REQUEST;
                        activity.trackerRequest.move = SolarNet.AZIMUTH_STOP;
                        activity.requestQueueAdd(request);
                    }
                } else makeToast("Not connected");
            }
        });
        buttonTilt1Down = (ImageButton) view.findViewById(R.id.imageButtonDownTilt1);
        buttonTilt1Down.setImageAlpha(32);
        buttonTilt1Down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(VIBRATION_LENGTH);
                if (activity.tracker.addr > 0) {
                    if (activity.tracker.mode == SolarNet.MANUAL_MODE) {
                        if (activity.tracker.addr > 255)
                            request = SolarNet.TILT_1_DOWN_REQUEST_EM;
                        else request = SolarNet.TILT_1_DOWN_REQUEST;
                        activity.trackerRequest.move = SolarNet.TILT_1_DOWN;
                        activity.requestQueueAdd(request);
                    }
                } else makeToast("Not connected");
            }
        });
        buttonTilt1Up = (ImageButton) view.findViewById(R.id.imageButtonUpTilt1);
        buttonTilt1Up.setImageAlpha(32);
        buttonTilt1Up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(VIBRATION_LENGTH);
                if (activity.tracker.addr > 0) {
                    if (activity.tracker.mode == SolarNet.MANUAL_MODE) {
                        if (activity.tracker.addr > 255)
                            request = SolarNet.TILT_1_UP_REQUEST_EM;
                        else request = SolarNet.TILT_1_UP_REQUEST;
                        activity.trackerRequest.move = SolarNet.TILT_1_UP;
                        activity.requestQueueAdd(request);
                    }
                } else makeToast("Not connected");
            }
        });
        buttonTilt1Stop = (ImageButton) view.findViewById(R.id.imageButtonStopTilt1);
        buttonTilt1Stop.setImageAlpha(32);
        buttonTilt1Stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(VIBRATION_LENGTH);
                if (activity.tracker.addr > 0) {
                    if (activity.tracker.mode == SolarNet.MANUAL_MODE) {
                        if (activity.tracker.addr > 255)
                            request = SolarNet.TILT_1_STOP_REQUEST_EM;
                        else request = SolarNet.TILT_1_STOP_REQUEST;
                        activity.trackerRequest.move = SolarNet.TILT_1_STOP;
                        activity.requestQueueAdd(request);
                    }
                } else makeToast("Not connected");
            }
        });

        // Built without arguments and never shown; it only gives onDetach and
        // putDataDialogProgress a non-null dialog until showDialogProgress replaces it.
        progressBarFragmentDialog = new ProgressBarFragmentDialog();
        progressBarFragmentDialog.setTargetFragment(this, 0);
        progressBarFragmentDialog.setCancelable(false);

        // Both handlers use the no-argument Handler constructor here on the main thread, so they
        // bind to its Looper and handleMessage runs where views may be touched.
        handlerRequest = new RequestHandler();
        handlerSettings = new SettingsHandler();
        // The flag is set before start so the new thread's loop does not exit at once.
        threadSettingsGoing = true;
        threadSettings = new SettingsThread();
        // Each onCreateView starts a new thread, which runs until onDetach clears the flag.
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
        // The thread sees the cleared flag after at most one more 100 ms sleep and ends.
        threadSettingsGoing = false;
        // A progress dialog still open for this screen (e.g. after an address change that
        // connects another tracker) goes with it, before it can time out on a detached screen.
        if (progressBarFragmentDialog.isAdded()) progressBarFragmentDialog.dismissAllowingStateLoss();
    }

    /**
     * АДРЕС
     */
    private void showDialogAddress() {
        // The dialog gets the current address as a string under "address"; its answer returns
        // through this fragment's AddressFragmentListener methods.
        AddressFragmentDialog addressFragmentDialog = new AddressFragmentDialog();
        addressFragmentDialog.setTargetFragment(this, 0);
        Bundle bundle = new Bundle();
        bundle.putString("address", String.valueOf(activity.tracker.addr));
        addressFragmentDialog.setArguments(bundle);
        addressFragmentDialog.show(getFragmentManager(), "Title!");
    }

    @Override
    public void onYesClickAddress(String address) {
        if (activity.bluetooth.isBleConnected()) {
            // Integer.valueOf throws NumberFormatException for text that is not a whole number;
            // the parsed value becomes the address to look for.
            activity.trackerRequest.addr = Integer.valueOf(address);
            // Unlike the other commands, the _EM choice here tests the requested address, not the
            // current one: entering 300 picks FIND_ADDRESS_REQUEST_EM even while the current
            // tracker is at 12.
            if (activity.trackerRequest.addr > 255) {
                request = SolarNet.FIND_ADDRESS_REQUEST_EM;
            } else request = SolarNet.FIND_ADDRESS_REQUEST;
            // Setting commands go through requestQueueSet, while jog moves use requestQueueAdd.
            activity.requestQueueSet(request);
            // The percentage is reset before the dialog opens so the next handler tick does not
            // copy a stale value into it.
            activity.percentage = "0";
            showDialogProgress("0");
        }
    }

    @Override
    public void onNoClickAddress() {

    }

    /**
     * ЮГ НАПРАВЛЕНИЕ
     */
    private void showDialogSouth() {
        SouthFragmentDialog southFragmentDialog = new SouthFragmentDialog();
        southFragmentDialog.setTargetFragment(this, 0);
        Bundle bundle = new Bundle();
        // The current south value goes in as a string; 255 is the value the handler displays as
        // n/a.
        bundle.putString("south", String.valueOf(activity.tracker.south));
        southFragmentDialog.setArguments(bundle);
        southFragmentDialog.show(getFragmentManager(), "Title!");
    }

    @Override
    public void onYesClickSouth(String south) {
        if (activity.bluetooth.isBleConnected()) {
            // Same parsing rule as the address: non-numeric text throws NumberFormatException.
            activity.trackerRequest.south = Integer.valueOf(south);
            // The save request gets these fixed range values each time, not values read back from
            // the tracker.
            activity.trackerRequest.azimuthRange = 250;
            activity.trackerRequest.tiltRange1 = 65;
            activity.trackerRequest.tiltRange2 = 65;

            // Unlike the address change, this needs a current address above 0; otherwise only a
            // toast is shown.
            if (activity.tracker.addr > 0) {
                if (activity.tracker.addr > 255) {
                    request = SolarNet.SAVE_PARAM_REQUEST_EM;
                } else request = SolarNet.SAVE_PARAM_REQUEST;
                activity.requestQueueSet(request);
                activity.percentage = "0";
                showDialogProgress("0");
            } else makeToast("Not connected");
        }
    }

    @Override
    public void onNoClickSouth() {

    }

    /**
     * РАБОЧИЙ РЕЖИМ
     */
    private void showDialogMode() {
        ModeFragmentDialog modeFragmentDialog = new ModeFragmentDialog();
        modeFragmentDialog.setTargetFragment(this, 0);
        Bundle bundle = new Bundle();
        bundle.putInt("mode", activity.tracker.mode);
        modeFragmentDialog.setArguments(bundle);
        modeFragmentDialog.show(getFragmentManager(), "Title!");
    }

    @Override
    public void onYesClickMode(Integer mode) {
        if (activity.bluetooth.isBleConnected()) {
            // The chosen mode is stored in trackerRequest before the request code is picked.
            activity.trackerRequest.mode = mode;
            if (activity.tracker.addr > 0) {
                if (activity.tracker.addr > 255) {
                    // Each of the three selectable modes maps to its own code in both address
                    // ranges: address 400 with MANUAL_MODE gives MANUAL_MODE_REQUEST_EM.
                    switch (mode) {
                        case SolarNet.NORMAL_MODE:
                            request = SolarNet.NORMAL_MODE_REQUEST_EM;
                            break;
                        case SolarNet.MANUAL_MODE:
                            request = SolarNet.MANUAL_MODE_REQUEST_EM;
                            break;
                        case SolarNet.CALIBRATION_MODE:
                            request = SolarNet.CALIBRATION_MODE_REQUEST_EM;
                            break;
                    }
                } else {
                    switch (mode) {
                        case SolarNet.NORMAL_MODE:
                            request = SolarNet.NORMAL_MODE_REQUEST;
                            break;
                        case SolarNet.MANUAL_MODE:
                            request = SolarNet.MANUAL_MODE_REQUEST;
                            break;
                        case SolarNet.CALIBRATION_MODE:
                            request = SolarNet.CALIBRATION_MODE_REQUEST;
                            break;
                    }
                }
                activity.requestQueueSet(request);
                activity.percentage = "0";
                showDialogProgress("0");
            } else makeToast("Not connected");
        }
    }

    @Override
    public void onNoClickMode() {

    }

    /**
     * ПРОГРЕСС
     */
    private void showDialogProgress(String percentage) {
        // A fresh dialog carries the starting percentage under "progress"; setCancelable(false)
        // keeps back press and outside taps from dismissing it.
        progressBarFragmentDialog = new ProgressBarFragmentDialog();
        progressBarFragmentDialog.setTargetFragment(this, 0);
        progressBarFragmentDialog.setCancelable(false);
        Bundle bundle = new Bundle();
        bundle.putString("progress", percentage);
        progressBarFragmentDialog.setArguments(bundle);
        progressBarFragmentDialog.show(getFragmentManager(), "Title!");
        Log.d(LOG_TAG, "Show progress dialog");
    }

    /**
     * Overwrites the "progress" argument that showDialogProgress set, in place, and only while the
     * dialog is added.
     */
    private void putDataDialogProgress(String percentage) {
        try {
            if (progressBarFragmentDialog.isAdded()) {
                progressBarFragmentDialog.getArguments().putString("progress", percentage);
            }
        } catch (NullPointerException e) {
            // A dialog without arguments makes getArguments() return null; that case is only
            // logged.
            e.printStackTrace();
        }
    }

    private class SettingsThread extends Thread {

        /**
         * The what code sent each tick stays 0; SettingsHandler ignores it and refreshes every
         * field.
         */
        int message = 0;

        SettingsThread() {
            // Lowest priority, as the thread only paces refreshes.
            setPriority(Thread.MIN_PRIORITY);
        }

        @Override
        public void run() {
            while (threadSettingsGoing) {
                // While activity.bound is false nothing is posted, but the loop keeps sleeping and
                // checking.
                if (activity.bound)
                    handlerSettings.sendEmptyMessage(message);
                try {
                    TimeUnit.MILLISECONDS.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt is only logged; the loop goes on until the flag is cleared.
                    e.printStackTrace();
                }
            }
        }
    }

    private class SettingsHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            // A pending changeDevice equal to SUN_FLOWER_20 is cleared on each tick; other values
            // stay.
            if (activity.changeDevice.equals(StartActivity.SUN_FLOWER_20)) {
                activity.changeDevice = "";
            }

            putDataDialogProgress(activity.percentage); //передача процентов в диалоговое окно

            /**
             * Вывод данных в поля
             */

            if (activity.tracker.addr > 0) {
                // Address 4095 and south 255 are shown as n/a; UNCALIBRATED_MODE is shown as
                // Normal, and an unlisted mode leaves the previous text.
                if (activity.tracker.addr == 4095)
                    textViewAddress.setText("n/a".concat("    "));
                else
                    textViewAddress.setText(String.valueOf(activity.tracker.addr).concat("    "));

                if (activity.tracker.south != 255)
                    textViewSouth.setText(String.valueOf(activity.tracker.south).concat("\u00B0").concat("    "));
                else textViewSouth.setText("n/a".concat("    "));

                switch (activity.tracker.mode) {
                    case SolarNet.NORMAL_MODE:
                        textViewMode.setText("Normal".concat("    "));
                        break;
                    case SolarNet.MANUAL_MODE:
                        textViewMode.setText("Manual".concat("    "));
                        break;
                    case SolarNet.CALIBRATION_MODE:
                        textViewMode.setText("Calibration".concat("    "));
                        break;
                    case SolarNet.UNCALIBRATED_MODE:
                        textViewMode.setText("Normal".concat("    "));
                        break;
                }
            } else {
                // With no tracker, all three setting fields read n/a.
                textViewAddress.setText("n/a".concat("    "));
                textViewSouth.setText("n/a".concat("    "));
                textViewMode.setText("n/a".concat("    "));
            }

            // currentAzimuth 450 gives 0.2 × 10 = 2.0; the division uses 45.0 so the integer
            // reading is not truncated.
            double curAzim = 0.2 * (activity.tracker.currentAzimuth / 45.0);
            // Tilt current is the reading divided by 100: 250 gives 2.5.
            double curTilt1 = (double) activity.tracker.currentTilt1 / 100;
            // Readings up to 0.1, such as a raw 10, are shown as 0.0.
            if (curTilt1 <= 0.1) curTilt1 = 0;

            // Locale.UK keeps a dot as separator: 2.5 becomes "  2.5A" on any device language.
            textViewAzimCurrent.setText("  ".concat(String.format(Locale.UK, "%.1f", curAzim).concat("A")));
            textViewTilt1Current.setText("  ".concat(String.format(Locale.UK, "%.1f", curTilt1).concat("A")));

            // An azimuth above 360 is shown as 0°.
            if (activity.tracker.positionAzimuth > 360)
                textViewAzimPos.setText("  0".concat("\u00B0"));
            else
                switch (activity.tracker.mode) {
                    case SolarNet.NORMAL_MODE:
                        // Normal mode shows positionAzimuth + 180 − south: position 200 with south
                        // 180 gives 200°, position 90 with south 170 gives 100°; unknown south
                        // (255) gives 0°.
                        if (activity.tracker.south != 255)
                            textViewAzimPos.setText("  "
                                    .concat(Integer.toString(activity.tracker.positionAzimuth + 180 - activity.tracker.south)
                                            .concat("\u00B0")));
                        else
                            textViewAzimPos.setText("  0".concat("\u00B0"));
                        break;
                    case SolarNet.MANUAL_MODE:
                    case SolarNet.CALIBRATION_MODE:
                    // The other listed modes show the raw position; an unlisted mode leaves the
                    // previous text.
                    case SolarNet.UNCALIBRATED_MODE:
                        textViewAzimPos.setText("  "
                                .concat(Integer.toString(activity.tracker.positionAzimuth).concat("\u00B0")));
                        break;
                }

            // A tilt above 90 is shown as 0°.
            if (activity.tracker.positionTilt1 > 90)
                textViewTilt1Pos.setText("  0".concat("\u00B0"));
            else
                textViewTilt1Pos.setText("  ".concat(Integer.toString(activity.tracker.positionTilt1)).concat("\u00B0"));

            // An error code not listed here leaves the previous azimuth error text.
            switch (activity.tracker.errorAzimuth) {
                case SolarNet.DRIVER_OK:
                    textViewAzimError.setText("  Ok");
                    break;
                case SolarNet.DRIVER_NO_MOVE:
                    textViewAzimError.setText("  Angle sensor error");
                    break;
                case SolarNet.DRIVER_OVERCURRENT:
                    textViewAzimError.setText("  Overcurrent");
                    break;
                case SolarNet.DRIVER_NO_CURRENT:
                    textViewAzimError.setText("  No current");
                    break;
                case SolarNet.DRIVER_RELOAD:
                    textViewAzimError.setText("  Reboot");
                    break;
                case SolarNet.DRIVER_LIMIT_FAIL:
                    textViewAzimError.setText("  Limit switch error");
                    break;
            }
            switch (activity.tracker.errorTilt1) {
                case SolarNet.DRIVER_OK:
                    textViewTilt1Error.setText("  Ok");
                    break;
                case SolarNet.DRIVER_NO_MOVE:
                    textViewTilt1Error.setText("  Angle sensor error");
                    break;
                case SolarNet.DRIVER_OVERCURRENT:
                    textViewTilt1Error.setText("  Overcurrent");
                    break;
                case SolarNet.DRIVER_NO_CURRENT:
                    textViewTilt1Error.setText("  No current");
                    break;
                case SolarNet.DRIVER_RELOAD:
                    textViewTilt1Error.setText("  Reboot");
                    break;
            }

            // Full opacity only in manual mode, the only mode in which the jog buttons queue
            // anything.
            if (activity.tracker.mode == SolarNet.MANUAL_MODE) {
                buttonTilt1Down.setImageAlpha(255);
                buttonTilt1Up.setImageAlpha(255);
                buttonTilt1Stop.setImageAlpha(255);
                buttonAzimLeft.setImageAlpha(255);
                buttonAzimRight.setImageAlpha(255);
                buttonAzimStop.setImageAlpha(255);
            } else {
                buttonTilt1Down.setImageAlpha(32);
                buttonTilt1Up.setImageAlpha(32);
                buttonTilt1Stop.setImageAlpha(32);
                buttonAzimLeft.setImageAlpha(32);
                buttonAzimRight.setImageAlpha(32);
                buttonAzimStop.setImageAlpha(32);
            }
        }
    }

    @Override
    public void onNoAnswer() { //нет ответа от трекера
        // The text goes into the shared bundle field, which is also attached to the message;
        // RequestHandler reads the field, the same object.
        bundle.putString(MSG_KEY, "Error");
        msg = handlerRequest.obtainMessage();
        msg.setData(bundle);
        // Posting through the handler makes the toast appear on the main thread, whatever thread
        // calls onNoAnswer.
        handlerRequest.sendMessage(msg);
        // Queued requests are removed right after the message is posted.
        activity.removeAllRequests();
    }

    private class RequestHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // A message arriving after the bundle was cleared shows nothing.
            if (bundle.getString(MSG_KEY) != null) {
                makeToast(bundle.getString(MSG_KEY));
                bundle.clear();
                request = 0;
            }
        }
    }

    private void makeToast(String s) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // Needs the fragment attached, since it uses the activity for inflation and getResources()
        // for the color.
        View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) activity.findViewById(R.id.toast_layout_root));

        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setTextColor(getResources().getColor(R.color.white));
        text.setText(s);

        Toast toast = new Toast(activity.getApplicationContext());
        // The toast appears at the top of the screen, not the default position.
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

}
