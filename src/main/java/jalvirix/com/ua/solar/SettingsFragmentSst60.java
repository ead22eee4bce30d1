/*
 * Shows one tracker's address, south angle, orientation and mode, plus the current, position and
 * error of its second tilt drive, with down, up and stop buttons for manual mode. onCreateView
 * wires the views and starts SettingsThread, which posts an empty message to SettingsHandler every
 * 100 ms while activity.bound is true. That handler runs on the main thread, repaints every view
 * from activity.tracker, and keeps feeding activity.percentage to the open progress dialog. Each
 * edit goes through a dialog fragment whose yes-callback writes into activity.trackerRequest,
 * queues a request code with the activity and opens a progress dialog. onNoAnswer reports failure
 * through RequestHandler, and onDetach stops the polling loop.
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

public class SettingsFragmentSst60 extends Fragment implements AddressFragmentListener,
        SouthFragmentListener,
        ModeFragmentListener,
        OrientFragmentListener,
        ProgressBarFragmentListener {

    private final String LOG_TAG = "myLogs";

    StartActivity activity;

    /**
     * This class only resets it to DATA_PAUSE in onDetach.
     */
    public int workParamTimer = DATA_PAUSE;

    /**
     * Passed to Vibrator.vibrate, so it is in milliseconds.
     */
    public static final int VIBRATION_LENGTH = 100;
    public static final int DATA_PAUSE = 25;

    /**
     * The last request code this screen queued. It is cleared to 0 on detach and after
     * RequestHandler shows a message.
     */
    public int request = 0;

    /**
     * Written on the main thread and read by the SettingsThread loop, so it is volatile. Setting
     * it false ends the loop within about one 100 ms sleep.
     */
    private volatile boolean threadSettingsGoing = false;

    private RequestHandler handlerRequest;
    private SettingsHandler handlerSettings;
    private SettingsThread threadSettings;
    private Message msg;
    /**
     * Shared with RequestHandler, which reads this field directly rather than the message's data,
     * and clears it after showing its text.
     */
    private Bundle bundle = new Bundle();
    private static final String MSG_KEY = "REQUEST";
    /**
     * Each showDialogProgress replaces this dialog, so putDataDialogProgress and onDetach always
     * act on the latest one.
     */
    private ProgressBarFragmentDialog progressBarFragmentDialog;

    public View view;

    TextView
            textViewTilt2Pos,
            textViewTilt2Current,
            textViewTilt2Error,
            textViewAddress,
            textViewAddressSet,
            textViewSouth,
            textViewSouthSet,
            textViewOrient,
            textViewOrientSet,
            textViewMode,
            textViewModeSet;

    ImageButton
            buttonTilt2Down,
            buttonTilt2Stop,
            buttonTilt2Up;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_settings_sst60, container, false);

        // The host activity must be a StartActivity, or this cast throws ClassCastException.
        activity = ((StartActivity) getActivity());

        //TILT 2
        textViewTilt2Current = (TextView) view.findViewById(R.id.textViewTilt2Current);
        // Placeholder text until the first SettingsHandler tick overwrites it.
        textViewTilt2Current.setText("  0A");

        textViewTilt2Pos = (TextView) view.findViewById(R.id.textViewTilt2Pos);
        textViewTilt2Pos.setText("  0".concat("\u00B0"));

        textViewTilt2Error = (TextView) view.findViewById(R.id.textViewTilt2Error);

        //ADDRESS
        textViewAddress = (TextView) view.findViewById(R.id.textViewID);
        textViewAddressSet = (TextView) view.findViewById(R.id.textViewAddressSet);

        textViewAddress.setOnClickListener(new View.OnClickListener() {
            //Диалог установки адреса
            public void onClick(View v) {
                // The dialog opens only while BLE is connected; otherwise a toast is shown and
                // nothing opens.
                if (activity.bluetooth.isBleConnected())
                showDialogAddress();
                else
                    makeToast("Not connected");
            }
        });

        //SOUTH
        textViewSouth = (TextView) view.findViewById(R.id.textViewSouth);
        textViewSouthSet = (TextView) view.findViewById(R.id.textViewSouthSet);

        textViewSouth.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (activity.bluetooth.isBleConnected())
                showDialogSouth();
                else
                    makeToast("Not connected");
            }
        });

        //ORIENTATION
        textViewOrient = (TextView) view.findViewById(R.id.textViewOrient);
        textViewOrientSet = (TextView) view.findViewById(R.id.textViewOrientSet);

        textViewOrient.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (activity.bluetooth.isBleConnected())
                showDialogOrient();
                else
                    makeToast("Not connected");
            }
        });

        //MODE
        textViewMode = (TextView) view.findViewById(R.id.textViewMode);
        textViewModeSet = (TextView) view.findViewById(R.id.textViewModeSet);

        textViewMode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (activity.bluetooth.isBleConnected())
                showDialogMode();
                else
                    makeToast("Not connected");
            }
        });

        //CONTROL
        buttonTilt2Down = (ImageButton) view.findViewById(R.id.imageButtonDownTilt2);
        // Alpha 32 shows the button dimmed. SettingsHandler raises it to 255 only in manual mode,
        // but a dimmed button still vibrates when clicked.
        buttonTilt2Down.setImageAlpha(32);
        buttonTilt2Down.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((Vibrator) activity
                    .getSystemService(Context.VIBRATOR_SERVICE))
                    .vibrate(VIBRATION_LENGTH);

                // A move is queued only when the tracker has a positive address and is in manual
                // mode. With a positive address outside manual mode the click sends nothing and
                // shows no toast.
                if (activity.tracker.addr > 0) {
                    if (activity.tracker.mode == SolarNet.MANUAL_MODE) {
                        request = SolarNet.TILT_2_DOWN_REQUEST_EM;
                        // The move code goes into trackerRequest before the request is queued. The
                        // jog buttons append with requestQueueAdd, while the settings dialogs use
                        // requestQueueSet.
                        activity.trackerRequest.move = SolarNet.TILT_2_DOWN;
                        activity.requestQueueAdd(request);
                    }
                } else makeToast("Not connected");
            }
        });

        buttonTilt2Up = (ImageButton) view.findViewById(R.id.imageButtonUpTilt2);
        buttonTilt2Up.setImageAlpha(32);
        buttonTilt2Up.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((Vibrator) activity
                        .getSystemService(Context.VIBRATOR_SERVICE))
                        .vibrate(VIBRATION_LENGTH);

                if (activity.tracker.addr > 0) {
                    if (activity.tracker.mode == SolarNet.MANUAL_MODE) {
                        request = SolarNet.TILT_2_UP_REQUEST_EM;
                        activity.trackerRequest.move = SolarNet.TILT_2_UP;
                        activity.requestQueueAdd(request);
                    }
                } else makeToast("Not connected");
            }
        });

        buttonTilt2Stop = (ImageButton) view.findViewById(R.id.imageButtonStopTilt2);
        buttonTilt2Stop.setImageAlpha(32);
        buttonTilt2Stop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((Vibrator) activity
                        .getSystemService(Context.VIBRATOR_SERVICE))
                        .vibrate(VIBRATION_LENGTH);

                if (activity.tracker.addr > 0) {
                    if (activity.tracker.mode == SolarNet.MANUAL_MODE) {
                        request = SolarNet.TILT_2_STOP_REQUEST_EM;
                        activity.trackerRequest.move = SolarNet.TILT_2_STOP;
                        activity.requestQueueAdd(request);
                    }
                } else makeToast("Not connected");
            }
        });

        // Built here so that onDetach can call isAdded on it even if no progress dialog was ever
        // shown. It is not cancellable, so the user cannot dismiss it.
        progressBarFragmentDialog = new ProgressBarFragmentDialog();
        //Привязка к SettingsFragmentSst60
        progressBarFragmentDialog.setTargetFragment(this, 0);
        progressBarFragmentDialog.setCancelable(false);

        // Both handlers are created on the main thread, so their handleMessage runs there and may
        // touch views.
        handlerRequest = new RequestHandler();
        handlerSettings = new SettingsHandler();

        // The flag is set before start so the loop does not exit at once. Each onCreateView starts
        // a new thread.
        threadSettingsGoing = true;
        threadSettings = new SettingsThread();

        threadSettings.start();

        return view;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        request = 0;
        workParamTimer = DATA_PAUSE;
        // Ends the SettingsThread loop, so no more refresh messages are posted for this screen.
        threadSettingsGoing = false;
        // A progress dialog still open for this screen (e.g. after an address change that
        // connects another tracker) goes with it, before it can time out on a detached screen.
        if (progressBarFragmentDialog.isAdded()) progressBarFragmentDialog.dismissAllowingStateLoss();
    }

    /**
     * The current address is passed as a string argument. Because this fragment is set as the
     * target, the dialog reports back through onYesClickAddress or onNoClickAddress.
     */
    private void showDialogAddress() {
        AddressFragmentDialog addressFragmentDialog = new AddressFragmentDialog();
        //Привязка к SettingsFragmentSst60
        addressFragmentDialog.setTargetFragment(this, 0);

        //Открываем фрагмент диалога на экране
        Bundle bundle = new Bundle();
        bundle.putString("address", String.valueOf(activity.tracker.addr));
        addressFragmentDialog.setArguments(bundle);
        addressFragmentDialog.show(getFragmentManager(), "Title!");
    }

    @Override
    public void onYesClickAddress(String address) {
        if (activity.bluetooth.isBleConnected()) {
            // The text is parsed into trackerRequest.addr, then FIND_ADDRESS_REQUEST_EM is queued.
            // Unlike the other setters, this one does not require a positive current address.
            activity.trackerRequest.addr = Integer.valueOf(address);
            request = SolarNet.FIND_ADDRESS_REQUEST_EM;
            activity.requestQueueSet(request);

            // The percentage is reset before the dialog opens, so the handler's first update does
            // not show a previous run's value.
            activity.percentage = "0";
            showDialogProgress("0");
        }
    }

    @Override
    public void onNoClickAddress() {
    }

    private void showDialogSouth() {
        SouthFragmentDialog southFragmentDialog = new SouthFragmentDialog();
        //Привязка к SettingsFragmentSst60
        southFragmentDialog.setTargetFragment(this, 0);

        //Открываем фрагмент диалога на экране
        Bundle bundle = new Bundle();
        // The dialog blanks the values "0" and "255", so the user starts from an empty field.
        bundle.putString("south", String.valueOf(activity.tracker.south));
        southFragmentDialog.setArguments(bundle);
        southFragmentDialog.show(getFragmentManager(), "Title!");
    }

    @Override
    public void onYesClickSouth(String south) {
        if (activity.bluetooth.isBleConnected()) {
            activity.trackerRequest.south = Integer.valueOf(south);
            // A south change also sets fixed ranges: 270 for azimuth and 88 for both tilts. They
            // are saved together by SAVE_PARAM_REQUEST_EM.
            activity.trackerRequest.azimuthRange = 270;
            activity.trackerRequest.tiltRange1 = 88;
            activity.trackerRequest.tiltRange2 = 88;

            if (activity.tracker.addr > 0) {
                request = SolarNet.SAVE_PARAM_REQUEST_EM;
                activity.requestQueueSet(request);

                activity.percentage = "0";
                showDialogProgress("0");
            } else makeToast("Not connected");
        }
    }
    @Override
    public void onNoClickSouth() {
    }

    private void showDialogMode() {
        ModeFragmentDialog modeFragmentDialog = new ModeFragmentDialog();
        //Привязка к SettingsFragmentSst60
        modeFragmentDialog.setTargetFragment(this, 0);

        //Открываем фрагмент диалога на экране
        Bundle bundle = new Bundle();
        bundle.putInt("mode", activity.tracker.mode);
        modeFragmentDialog.setArguments(bundle);
        modeFragmentDialog.show(getFragmentManager(), "Title!");
    }

    @Override
    public void onYesClickMode(Integer mode) {
        if (activity.bluetooth.isBleConnected()) {
            // The mode is stored in trackerRequest before the switch. Only the three cases below
            // queue a request and show progress; any other value sends nothing.
            activity.trackerRequest.mode = mode;

            if (activity.tracker.addr > 0) {
                switch (mode) {
                    case SolarNet.NORMAL_MODE: {
                        request = SolarNet.NORMAL_MODE_REQUEST_EM;
                        activity.requestQueueSet(request);

                        activity.percentage = "0";
                        showDialogProgress("0");

                    }
                    break;

                    case SolarNet.MANUAL_MODE: {
                        request = SolarNet.MANUAL_MODE_REQUEST_EM;
                        activity.requestQueueSet(request);

                        activity.percentage = "0";
                        showDialogProgress("0");

                    }
                    break;

                    case SolarNet.CALIBRATION_MODE: {
                        // Calibration is refused while the address is 0xfff, the value
                        // SettingsHandler displays as "n/a".
                        if (activity.tracker.addr != 0xfff) {
                            request = SolarNet.CALIBRATION_MODE_REQUEST_EM;
                            activity.requestQueueSet(request);

                            activity.percentage = "0";
                            showDialogProgress("0");
                        } else {
                            makeToast("No address");
                        }
                    }
                    break;
                }

            } else makeToast("Not connected");
        }
    }

    @Override
    public void onNoClickMode() {
    }

    private void showDialogOrient() {
        OrientFragmentDialog orientFragmentDialog = new OrientFragmentDialog();
        //Привязка к SettingsFragmentSst60
        orientFragmentDialog.setTargetFragment(this, 0);

        //Открываем модальное окно на экране
        Bundle bundle = new Bundle();
        bundle.putInt("orient", activity.tracker.orientation);
        orientFragmentDialog.setArguments(bundle);
        orientFragmentDialog.show(getFragmentManager(), "Title!");
    }

    @Override
    public void onYesClickOrient(Integer orient) {
        if (activity.bluetooth.isBleConnected()) {
            activity.trackerRequest.orientation = orient;

            if (activity.tracker.addr > 0) {
                // Both known orientations map to SET_ORIENTATION_REQUEST. The queue call after the
                // switch runs whichever case matched.
                switch (orient) {
                    case SolarNet.WEST_ORIENT: {
                        activity.trackerRequest.orientation = orient;
                        request = SolarNet.SET_ORIENTATION_REQUEST;
                        break;
                    }

                    case SolarNet.EAST_ORIENT: {
                        activity.trackerRequest.orientation = orient;
                        request = SolarNet.SET_ORIENTATION_REQUEST;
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
    public void onNoClickOrient() {
    }

    private void showDialogProgress(String percentage) {
        // A new dialog is made for every request. It is not cancellable and carries the starting
        // percentage in its "progress" argument.
        progressBarFragmentDialog = new ProgressBarFragmentDialog();

        //Привязка к SettingsFragmentSst60
        progressBarFragmentDialog.setTargetFragment(this, 0);
        progressBarFragmentDialog.setCancelable(false);

        Bundle bundle = new Bundle();
        bundle.putString("progress", percentage);
        progressBarFragmentDialog.setArguments(bundle);
        progressBarFragmentDialog.show(getFragmentManager(), "Title!");

        Log.d(LOG_TAG, "Show progress dialog");
    }

    /**
     * The new percentage is written into the dialog's argument bundle, but only while the dialog
     * is added. The catch covers a dialog with no arguments, such as the one built in
     * onCreateView.
     */
    private void  putDataDialogProgress(String percentage) {
        try {
        if (progressBarFragmentDialog.isAdded())
            progressBarFragmentDialog.getArguments().putString("progress", percentage);
        } catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    /**
     * Called from outside this class when no answer arrives. The "Error" text travels through the
     * shared bundle so RequestHandler can toast it on the main thread, and then every request
     * queued with the activity is removed.
     */
    public void onNoAnswer() {
        bundle.putString(MSG_KEY, "Error");
        msg = handlerRequest.obtainMessage();
        msg.setData(bundle);
        handlerRequest.sendMessage(msg);

        activity.removeAllRequests();
    }


    /**
     * Inflates the custom toast layout with white text and shows it briefly at the top of the
     * screen.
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
     * A low-priority loop that posts refresh messages. Its message code is always 0, and it posts
     * only while activity.bound is true.
     */
    private class  SettingsThread extends Thread {

        int message = 0;

        SettingsThread() {
            setPriority(Thread.MIN_PRIORITY);
        }

        @Override
        public void run() {

            while (threadSettingsGoing) {
                if (activity.bound) handlerSettings.sendEmptyMessage(message);
                try {
                    // 100 ms gives roughly ten screen refreshes per second.
                    TimeUnit.MILLISECONDS.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class RequestHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Acts only when the bundle holds text. Clearing the bundle keeps later messages from
            // repeating the toast, and request is reset to 0.
            if (bundle.getString(MSG_KEY) != null) {
                makeToast(bundle.getString(MSG_KEY));
                bundle.clear();
                request = 0;
            }
        }
    }

        private class SettingsHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            // When changeDevice equals SST_60, it is reset to an empty string.
            if (activity.changeDevice.equals(StartActivity.SST_60)) {
                activity.changeDevice = "";
            }

            // Runs on every tick, so an open progress dialog follows activity.percentage.
            putDataDialogProgress(activity.percentage);

            // With no positive address, all four setting fields show "n/a".
            if (activity.tracker.addr > 0) {
                //Адрес
                if (activity.tracker.addr == 0xfff) {
                    // An address of 0xfff is shown as "n/a", not as a number.
                    textViewAddress.setText("n/a".concat("    "));
                } else {
                    textViewAddress.setText(String.valueOf(activity.tracker.addr).concat("    "));
                }

                //Юг
                if (activity.tracker.south != 255) {
                    // A south value of 255 is shown as "n/a".
                    textViewSouth.setText(String.valueOf(activity.tracker.south).concat("\u00B0").concat("    "));
                } else {
                    textViewSouth.setText("n/a".concat("    "));
                }

                //Режим
                switch (activity.tracker.mode) {
                    case SolarNet.NORMAL_MODE: {
                        textViewMode.setText("Normal".concat("    "));
                    }
                    break;

                    // The uncalibrated mode is labelled "Normal" as well. Unlisted modes leave the
                    // previous text in place.
                    case SolarNet.UNCALIBRATED_MODE: {
                        textViewMode.setText("Normal".concat("    "));
                    }
                    break;

                    case SolarNet.MANUAL_MODE: {
                        textViewMode.setText("Manual".concat("    "));
                    }
                    break;

                    case SolarNet.CALIBRATION_MODE: {
                        textViewMode.setText("Calibration".concat("    "));
                    }
                    break;
                }

                //Ориентация
                switch (activity.tracker.orientation) {
                    // Orientation 0x00 shows West and 0xff shows East. Any other value leaves the
                    // field unchanged.
                    case 0x00: {
                        textViewOrient.setText("West".concat("    "));
                    }
                    break;

                    case 0xff: {
                        textViewOrient.setText("East".concat("    "));
                    }
                    break;
                }

            } else {
                textViewAddress.setText("n/a".concat("    "));
                textViewSouth.setText("n/a".concat("    "));
                textViewMode.setText("n/a".concat("    "));
                textViewOrient.setText("n/a".concat("    "));
            }

            //TILT 2
            //ток
            double curTilt2 = activity.tracker.currentTilt2 / 100.0;
            // The raw current is divided by 100, so a raw 250 becomes 2.5A. Anything up to 0.1
            // (raw 10 or less) is shown as 0.0A.
            if (curTilt2 <= 0.1) curTilt2 = 0.0;

            // Locale.UK forces a dot as the decimal separator, whatever the device locale.
            textViewTilt2Current.setText("  ".concat(String.format(Locale.UK,"%.1f", curTilt2).concat("A")));

            //позиция
            if (activity.tracker.positionTilt2 < 90) {
                // Positions of 90 or more show 0°. For west, the angle is p−45: p=60 gives 15°. A
                // known south s adds s−45, so s=50 gives 20°.
                if (activity.tracker.orientation == SolarNet.WEST_ORIENT) {
                    if (activity.tracker.south == 255) {
                        textViewTilt2Pos.setText("  ".concat(Integer.toString(45 - (90 - activity.tracker.positionTilt2)).concat("\u00B0")));
                    } else {
                        textViewTilt2Pos.setText("  ".concat(Integer.toString(45 - (90 - activity.tracker.positionTilt2) + (activity.tracker.south - 45)).concat("\u00B0")));
                    }
                } else {
                    // For east, the angle is 45−p: p=60 gives −15°. With s=50 the s−45 offset
                    // makes it −10°.
                    if (activity.tracker.south == 255) {
                        textViewTilt2Pos.setText("  ".concat(Integer.toString(45 - activity.tracker.positionTilt2).concat("\u00B0")));
                    } else {
                        textViewTilt2Pos.setText("  ".concat(Integer.toString(45 - activity.tracker.positionTilt2 + (activity.tracker.south - 45)).concat("\u00B0")));
                    }
                }
            } else {
                textViewTilt2Pos.setText("  ".concat("0".concat("\u00B0")));
            }

            //ошибка
            switch (activity.tracker.errorTilt2) {
                // Unlisted error codes leave the previous error text in place.
                case SolarNet.DRIVER_OK: {
                    textViewTilt2Error.setText("  Ok");
                }
                break;

                case SolarNet.DRIVER_NO_MOVE: {
                    textViewTilt2Error.setText("  Angle sensor error");
                }
                break;

                case SolarNet.DRIVER_OVERCURRENT: {
                    textViewTilt2Error.setText("  Overcurrent");
                }
                break;

                case SolarNet.DRIVER_NO_CURRENT: {
                    textViewTilt2Error.setText("  No current");
                }
                break;

                case SolarNet.DRIVER_RELOAD: {
                    textViewTilt2Error.setText("  Reboot");
                }
                break;
            }

            //Если в ручном режиме разрешить кнопки управления
            if (activity.tracker.mode == SolarNet.MANUAL_MODE) {
                // In manual mode all three jog buttons are drawn fully opaque; otherwise they go
                // back to alpha 32.
                buttonTilt2Down.setImageAlpha(255);
                buttonTilt2Up.setImageAlpha(255);
                buttonTilt2Stop.setImageAlpha(255);
            } else {
                buttonTilt2Down.setImageAlpha(32);
                buttonTilt2Up.setImageAlpha(32);
                buttonTilt2Stop.setImageAlpha(32);
            }
        }
    }

}
