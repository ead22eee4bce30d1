/*
 * Shows a settings and monitoring screen for one tracker: live motor current, position and driver
 * status for the azimuth and two tilt axes. Dialogs change the address, south value and mode, and
 * buttons send manual move commands. Clicks and dialog confirmations write target values into
 * activity.trackerRequest and queue a request code on the activity. Each code switches to its _EM
 * variant when the address is above 0xFF. A low-priority background thread posts an empty message
 * every 100 ms while activity.bound is true, and SettingsHandler then redraws every view from
 * activity.tracker on the main thread. The thread starts in onCreateView and ends once onDetach
 * clears the volatile flag it polls.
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
 * The four listener interfaces take callbacks from the address, south and mode dialogs, and
 * onNoAnswer from the progress dialog this fragment targets.
 */
public class SettingsFragmentSf46 extends Fragment implements AddressFragmentListener, SouthFragmentListener,
        ModeFragmentListener, ProgressBarFragmentListener {

    TextView textViewAzimCurrent, textViewAzimPos, textViewAzimError;
    TextView textViewTilt1Current, textViewTilt1Pos, textViewTilt1Error;
    TextView textViewTilt2Current, textViewTilt2Pos, textViewTilt2Error;
    TextView textViewAddress, textViewSouth, textViewMode;
    TextView textViewAddressSet, textViewSouthSet, textViewModeSet;
    ImageButton buttonAzimLeft, buttonAzimRight, buttonAzimStop;
    ImageButton buttonTilt1Down, buttonTilt1Up, buttonTilt1Stop;
    ImageButton buttonTilt2Down, buttonTilt2Up, buttonTilt2Stop;
    /**
     * Vibrator.vibrate(long) takes milliseconds, so each button tap buzzes for a tenth of a
     * second.
     */
    public static final int VIBRATION_LENGTH = 100;

    /**
     * Key under which onNoAnswer stores its error text in the shared bundle that RequestHandler
     * reads.
     */
    private static final String MSG_KEY = "REQUEST";
    private final String LOG_TAG = "myLogs";
    public View view;
    StartActivity activity;
    /**
     * Holds the last request code chosen by a click or dialog. RequestHandler resets it to 0 after
     * showing an error.
     */
    public int request = 0;
    private SettingsThread threadSettings;
    /**
     * Volatile because the main thread writes it (onCreateView, onDetach) while SettingsThread
     * reads it on every loop pass.
     */
    private volatile boolean threadSettingsGoing = false;
    private Message msg;
    /**
     * Shared between onNoAnswer and RequestHandler. The handler reads this field directly, not
     * msg.getData(), and both refer to the same object.
     */
    private Bundle bundle = new Bundle();
    private RequestHandler handlerRequest;
    private SettingsHandler handlerSettings;
    /**
     * Replaced by a fresh instance in every showDialogProgress call. The unshown instance made in
     * onCreateView keeps the field non-null for onDetach and putDataDialogProgress.
     */
    private ProgressBarFragmentDialog progressBarFragmentDialog;


    public SettingsFragmentSf46() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        view = inflater.inflate(R.layout.fragment_settings_sf46, container, false);
        // The cast requires the hosting activity to be a StartActivity. Every later access to
        // tracker, trackerRequest and bluetooth goes through this reference.
        activity = (StartActivity) getActivity();

        //======= Changeable values ====================================================================
        textViewAzimCurrent = (TextView) view.findViewById(R.id.textViewAzimCurrent);
        // Placeholder text until the first SettingsHandler tick overwrites it with live values.
        textViewAzimCurrent.setText("  0A");
        textViewAzimPos = (TextView) view.findViewById(R.id.textViewAzimPos);
        textViewAzimPos.setText("  0" + "\u00B0");

        textViewAzimError = (TextView) view.findViewById(R.id.textViewAzimError);

        textViewTilt1Current = (TextView) view.findViewById(R.id.textViewTilt1Current);
        textViewTilt1Current.setText("  0A");
        textViewTilt1Pos = (TextView) view.findViewById(R.id.textViewTilt1Pos);
        textViewTilt1Pos.setText("  0" + "\u00B0");

        textViewTilt1Error = (TextView) view.findViewById(R.id.textViewTilt1Error);

        textViewTilt2Current = (TextView) view.findViewById(R.id.textViewTilt2Current);
        textViewTilt2Current.setText("  0A");
        textViewTilt2Pos = (TextView) view.findViewById(R.id.textViewTilt2Pos);
        textViewTilt2Pos.setText("  0" + "\u00B0");

        textViewTilt2Error = (TextView) view.findViewById(R.id.textViewTilt2Error);

        //======= Settings ==============================================================================
        textViewAddress = (TextView) view.findViewById(R.id.textViewID);
        textViewAddressSet = (TextView) view.findViewById(R.id.textViewAddressSet);
        // The address dialog opens only while the BLE link is up. Otherwise the user just gets a
        // toast.
        textViewAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity.bluetooth.isBleConnected()) {
                    showDialogAddress();
                }
                else {
                    makeToast("Not connected");
                }
            }
        });

        textViewSouth = (TextView) view.findViewById(R.id.textViewSouth);
        textViewSouthSet = (TextView) view.findViewById(R.id.textViewSouthSet);
        // Same BLE gate as the address label, opening the south dialog instead.
        textViewSouth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity.bluetooth.isBleConnected()) {
                    showDialogSouth();
                }
                else {
                    makeToast("Not connected");
                }
            }
        });
        textViewMode = (TextView) view.findViewById(R.id.textViewMode);
        textViewModeSet = (TextView) view.findViewById(R.id.textViewModeSet);
        // Same BLE gate, opening the mode dialog seeded with the current mode.
        textViewMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity.bluetooth.isBleConnected()) {
                showDialogMode();
                }
                else {
                    makeToast("Not connected");
                }
            }
        });
        //==============================================================================================
        buttonAzimLeft = (ImageButton) view.findViewById(R.id.imageButtonLeftAzim);
        // Alpha 32 dims the button until SettingsHandler sees MANUAL_MODE and raises it to 255.
        // Alpha is only visual; clicks are still delivered and filtered by mode below.
        buttonAzimLeft.setImageAlpha(32);
        buttonAzimLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The vibration fires on every tap, even when no request is sent.
                Vibrator vibe = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                vibe.vibrate(VIBRATION_LENGTH);
                // An address of 0 or less means no tracker is known, so a toast is shown. With a
                // known tracker in any mode other than manual, the tap does nothing further.
                if (activity.tracker.addr > 0) {
                    if (activity.tracker.mode == SolarNet.MANUAL_MODE) {
                        // Addresses above 0xFF do not fit one byte and use the _EM request code.
                        // Example: address 300 queues AZIMUTH_LEFT_REQUEST_EM, address 12 queues
                        // AZIMUTH_LEFT_REQUEST.
                        if (activity.tracker.addr > 0xFF)   request = SolarNet.AZIMUTH_LEFT_REQUEST_EM;
                        else                                request = SolarNet.AZIMUTH_LEFT_REQUEST;
                        // The direction goes into trackerRequest.move before the request is
                        // queued. Moves are appended with requestQueueAdd, while dialog
                        // confirmations use requestQueueSet.
                        activity.trackerRequest.move = SolarNet.AZIMUTH_LEFT;
                        activity.requestQueueAdd(request);
                    }
                }
                else {
                    makeToast("Not connected");
                }
            }
        });

        // Same gating and _EM selection as the left button, with the AZIMUTH_RIGHT codes.
        buttonAzimRight = (ImageButton) view.findViewById(R.id.imageButtonRightAzim);
        buttonAzimRight.setImageAlpha(32);
        buttonAzimRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibe = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                vibe.vibrate(VIBRATION_LENGTH);
                if (activity.tracker.addr > 0) {
                    if (activity.tracker.mode == SolarNet.MANUAL_MODE) {
                        if (activity.tracker.addr > 0xFF)   request = SolarNet.AZIMUTH_RIGHT_REQUEST_EM;
                        else                                request = SolarNet.AZIMUTH_RIGHT_REQUEST;
                        activity.trackerRequest.move = SolarNet.AZIMUTH_RIGHT;
                        activity.requestQueueAdd(request);
                    }
                }
                else {
                    makeToast("Not connected");
                }
            }
        });

        // The stop command follows the same path, so it too is sent only in manual mode with a
        // known address.
        buttonAzimStop = (ImageButton)view.findViewById(R.id.imageButtonStopAzim);
        buttonAzimStop.setImageAlpha(32);
        buttonAzimStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibe = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                vibe.vibrate(VIBRATION_LENGTH);
                if (activity.tracker.addr > 0) {
                    if (activity.tracker.mode == SolarNet.MANUAL_MODE) {
                        if (activity.tracker.addr > 0xFF)   request = SolarNet.AZIMUTH_STOP_REQUEST_EM;
                        else                                request = SolarNet.AZIMUTH_STOP_REQUEST;
                        activity.trackerRequest.move = SolarNet.AZIMUTH_STOP;
                        activity.requestQueueAdd(request);
                    }
                }
                else {
                    makeToast("Not connected");
                }
            }
        });

        // The six tilt buttons below repeat the azimuth pattern for tilt axes 1 and 2: down, up
        // and stop each get their own request code and move value.
        buttonTilt1Down = (ImageButton) view.findViewById(R.id.imageButtonDownTilt1);
        buttonTilt1Down.setImageAlpha(32);
        buttonTilt1Down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibe = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                vibe.vibrate(VIBRATION_LENGTH);
                if (activity.tracker.addr > 0) {
                    if (activity.tracker.mode == SolarNet.MANUAL_MODE) {
                        if (activity.tracker.addr > 0xFF)   request = SolarNet.TILT_1_DOWN_REQUEST_EM;
                        else                                request = SolarNet.TILT_1_DOWN_REQUEST;
                        activity.trackerRequest.move = SolarNet.TILT_1_DOWN;
                        activity.requestQueueAdd(request);
                    }
                }
                else {
                    makeToast("Not connected");
                }
            }
        });

        // Tilt 1 up: TILT_1_UP move with the plain or _EM code depending on the address.
        buttonTilt1Up = (ImageButton) view.findViewById(R.id.imageButtonUpTilt1);
        buttonTilt1Up.setImageAlpha(32);
        buttonTilt1Up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibe = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                vibe.vibrate(VIBRATION_LENGTH);
                if (activity.tracker.addr > 0) {
                    if (activity.tracker.mode == SolarNet.MANUAL_MODE) {
                        if (activity.tracker.addr > 0xFF)   request = SolarNet.TILT_1_UP_REQUEST_EM;
                        else                                request = SolarNet.TILT_1_UP_REQUEST;
                        activity.trackerRequest.move = SolarNet.TILT_1_UP;
                        activity.requestQueueAdd(request);
                    }
                }
                else {
                    makeToast("Not connected");
                }
            }
        });

        // Tilt 1 stop, gated the same way as the other manual moves.
        buttonTilt1Stop = (ImageButton) view.findViewById(R.id.imageButtonStopTilt1);
        buttonTilt1Stop.setImageAlpha(32);
        buttonTilt1Stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibe = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                vibe.vibrate(VIBRATION_LENGTH);
                if (activity.tracker.addr > 0) {
                    if (activity.tracker.mode == SolarNet.MANUAL_MODE) {
                        if (activity.tracker.addr > 0xFF)   request = SolarNet.TILT_1_STOP_REQUEST_EM;
                        else                                request = SolarNet.TILT_1_STOP_REQUEST;
                        activity.trackerRequest.move = SolarNet.TILT_1_STOP;
                        activity.requestQueueAdd(request);
                    }
                }
                else {
                    makeToast("Not connected");
                }
            }
        });

        // Tilt 2 down: same gating, TILT_2_DOWN move.
        buttonTilt2Down = (ImageButton) view.findViewById(R.id.imageButtonDownTilt2);
        buttonTilt2Down.setImageAlpha(32);
        buttonTilt2Down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibe = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                vibe.vibrate(VIBRATION_LENGTH);
                if (activity.tracker.addr > 0) {
                    if (activity.tracker.mode == SolarNet.MANUAL_MODE) {
                        if (activity.tracker.addr > 0xFF)   request = SolarNet.TILT_2_DOWN_REQUEST_EM;
                        else                                request = SolarNet.TILT_2_DOWN_REQUEST;
                        activity.trackerRequest.move = SolarNet.TILT_2_DOWN;
                        activity.requestQueueAdd(request);
                    }
                }
                else {
                    makeToast("Not connected");
                }
            }
        });

        // Tilt 2 up: same gating, TILT_2_UP move.
        buttonTilt2Up = (ImageButton) view.findViewById(R.id.imageButtonUpTilt2);
        buttonTilt2Up.setImageAlpha(32);
        buttonTilt2Up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibe = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                vibe.vibrate(VIBRATION_LENGTH);
                if (activity.tracker.addr > 0) {
                    if (activity.tracker.mode == SolarNet.MANUAL_MODE) {
                        if (activity.tracker.addr > 0xFF)   request = SolarNet.TILT_2_UP_REQUEST_EM;
                        else                                request = SolarNet.TILT_2_UP_REQUEST;
                        activity.trackerRequest.move = SolarNet.TILT_2_UP;
                        activity.requestQueueAdd(request);
                    }
                }
                else {
                    makeToast("Not connected");
                }
            }
        });

        // Tilt 2 stop: same gating, TILT_2_STOP move.
        buttonTilt2Stop = (ImageButton) view.findViewById(R.id.imageButtonStopTilt2);
        buttonTilt2Stop.setImageAlpha(32);
        buttonTilt2Stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibe = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                vibe.vibrate(VIBRATION_LENGTH);
                if (activity.tracker.addr > 0) {
                    if (activity.tracker.mode == SolarNet.MANUAL_MODE) {
                        if (activity.tracker.addr > 0xFF)   request = SolarNet.TILT_2_STOP_REQUEST_EM;
                        else                                request = SolarNet.TILT_2_STOP_REQUEST;
                        activity.trackerRequest.move = SolarNet.TILT_2_STOP;
                        activity.requestQueueAdd(request);
                    }
                }
                else {
                    makeToast("Not connected");
                }
            }
        });

        // This instance is never shown here. It only gives onDetach and putDataDialogProgress an
        // object to check with isAdded() before any progress dialog has been opened.
        progressBarFragmentDialog = new ProgressBarFragmentDialog();
        progressBarFragmentDialog.setTargetFragment(this, 0);
        progressBarFragmentDialog.setCancelable(false);

        // Both handlers bind to the Looper of the thread running onCreateView, the main thread, so
        // their handleMessage methods may touch views.
        handlerRequest = new RequestHandler();
        handlerSettings = new SettingsHandler();

        // The flag is set before start() so the thread's first loop check sees true.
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
        // Clearing the flag ends SettingsThread's loop within about one 100 ms sleep; a message
        // already posted may still be handled.
        threadSettingsGoing = false;
        // A progress dialog still open for this screen (e.g. after an address change that
        // connects another tracker) goes with it, before it can time out on a detached screen.
        if (progressBarFragmentDialog.isAdded()) progressBarFragmentDialog.dismissAllowingStateLoss();
    }

    /**
     * The dialog is seeded with the current address as a decimal string under the key "address".
     */
    private void showDialogAddress() {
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
            // The confirmed text must parse as a decimal integer, or Integer.valueOf throws
            // NumberFormatException.
            activity.trackerRequest.addr = Integer.valueOf(address);
            // Unlike the other actions, the _EM choice here uses the requested address, not the
            // current one. Example: entering 256 selects FIND_ADDRESS_REQUEST_EM even if the
            // current tracker is at 5.
            if (activity.trackerRequest.addr > 0xFF)    request = SolarNet.FIND_ADDRESS_REQUEST_EM;
            else                                        request = SolarNet.FIND_ADDRESS_REQUEST;
            activity.requestQueueSet(request);

            // Resetting the shared percentage first keeps the handler's next tick from writing an
            // old value into the new dialog.
            activity.percentage = "0";
            // The progress dialog cannot be cancelled by the user. It stays until dismissed
            // elsewhere or by onDetach.
            showDialogProgress("0");
        }
    }

    @Override
    public void onNoClickAddress() {
    }

    private void showDialogSouth() {
        SouthFragmentDialog southFragmentDialog = new SouthFragmentDialog();
        southFragmentDialog.setTargetFragment(this, 0);
        Bundle bundle = new Bundle();
        // The dialog is seeded with the current south value as a string under the key "south".
        bundle.putString("south", String.valueOf(activity.tracker.south));
        southFragmentDialog.setArguments(bundle);
        southFragmentDialog.show(getFragmentManager(), "Title!");
    }

    @Override
    public void onYesClickSouth(String south) {
        if (activity.bluetooth.isBleConnected()) {
            // The south text must parse as an integer. The three ranges (270, 69, 69) are written
            // along with it each time, so one save request carries all four values.
            activity.trackerRequest.south = Integer.valueOf(south);
            activity.trackerRequest.azimuthRange = 270;
            activity.trackerRequest.tiltRange1 = 69;
            activity.trackerRequest.tiltRange2 = 69;
            // This gate uses the current tracker address, so with no known tracker the fields are
            // still written but nothing is queued.
            if (activity.tracker.addr > 0) {
                if (activity.tracker.addr > 0xFF)   request = SolarNet.SAVE_PARAM_REQUEST_EM;
                else                                request = SolarNet.SAVE_PARAM_REQUEST;
                activity.requestQueueSet(request);

                activity.percentage = "0";
                showDialogProgress("0");
            }
            else {
                makeToast("Not connected");
            }
        }
    }

    @Override
    public void onNoClickSouth() {
    }

    private void showDialogMode() {
        ModeFragmentDialog modeFragmentDialog = new ModeFragmentDialog();
        modeFragmentDialog.setTargetFragment(this, 0);
        Bundle bundle = new Bundle();
        // The mode goes in as an int under "mode", unlike the string arguments of the other two
        // dialogs.
        bundle.putInt("mode", activity.tracker.mode);
        modeFragmentDialog.setArguments(bundle);
        modeFragmentDialog.show(getFragmentManager(), "Title!");
    }

    @Override
    public void onYesClickMode(Integer mode) {
        if (activity.bluetooth.isBleConnected()) {
            // trackerRequest.mode is written before the address check, so it changes even when no
            // request is queued.
            activity.trackerRequest.mode = mode;
            if (activity.tracker.addr > 0) {
                // Each of the three modes maps to its own request code, picked by address width.
                // Example: MANUAL_MODE at address 300 queues MANUAL_MODE_REQUEST_EM; at address 40
                // it queues MANUAL_MODE_REQUEST.
                if (activity.tracker.addr > 0xFF) {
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
            }
            else {
                makeToast("Not connected");
            }
        }
    }

    @Override
    public void onNoClickMode() {
    }

    /**
     * A new dialog instance is made on each call and replaces the field. Later
     * putDataDialogProgress calls then target this one.
     */
    private void showDialogProgress(String percentage) {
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
     * Writes the percentage into the current dialog's arguments Bundle in place; nothing on the
     * dialog is called. The isAdded() guard skips instances that are not showing. The catch covers
     * a null from getArguments().
     */
    private void putDataDialogProgress(String percentage) {
        try {
            if (progressBarFragmentDialog.isAdded()) {
                progressBarFragmentDialog.getArguments().putString("progress", percentage);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posting through handlerRequest makes the toast run on the main looper, whichever thread
     * calls this. Every pending request on the activity is then dropped.
     */
    @Override
    public void onNoAnswer() {
        bundle.putString(MSG_KEY, "Error");
        msg = handlerRequest.obtainMessage();
        msg.setData(bundle);
        handlerRequest.sendMessage(msg);
        activity.removeAllRequests();
    }

    /**
     * Shows the stored error once, then clears the bundle and resets request. Later messages with
     * an empty bundle do nothing.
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

    private class SettingsThread extends Thread {
        /**
         * Always 0, so every message posted to SettingsHandler has what == 0, and the handler
         * ignores it anyway.
         */
        int message = 0;
        SettingsThread() {
            // Minimum priority keeps this polling loop from competing with more important threads.
            setPriority(Thread.MIN_PRIORITY);
        }
        @Override
        public void run() {
            while (threadSettingsGoing) {
                // While the activity is not bound, the loop keeps sleeping without posting, so the
                // screen stops refreshing but the thread stays alive.
                if (activity.bound) {
                    handlerSettings.sendEmptyMessage(message);
                }
                try {
                    // A 100 ms sleep gives about ten screen refreshes per second.
                    TimeUnit.MILLISECONDS.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class SettingsHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            // The device-change marker is consumed when it names this device, so it is cleared on
            // the first tick after such a switch.
            if (activity.changeDevice.equals(StartActivity.SUN_FLOWER_46)) {
                activity.changeDevice = "";
            }

            // The shared percentage is pushed into the progress dialog on every tick, which is how
            // the dialog receives progress updates.
            putDataDialogProgress(activity.percentage);

            if (activity.tracker.addr > 0) {
                // An address of 4095 is shown as "n/a"; the trailing spaces pad each label.
                if (activity.tracker.addr == 4095)
                    textViewAddress.setText("n/a" + "    ");
                else
                    textViewAddress.setText(String.valueOf(activity.tracker.addr) + "    ");

                // A south value of 255 is shown as "n/a". The same 255 check decides below whether
                // the normal-mode azimuth can be computed.
                if (activity.tracker.south != 255)
                    textViewSouth.setText(String.valueOf(activity.tracker.south) + "\u00B0" + "    ");
                else
                    textViewSouth.setText("n/a" + "    ");

                // UNCALIBRATED_MODE is shown as "Normal". A mode outside these four leaves the
                // previous label text.
                switch (activity.tracker.mode) {
                    case SolarNet.NORMAL_MODE:
                        textViewMode.setText("Normal" + "    ");
                        break;
                    case SolarNet.UNCALIBRATED_MODE:
                        textViewMode.setText("Normal" + "    ");
                        break;
                    case SolarNet.MANUAL_MODE:
                        textViewMode.setText("Manual" + "    ");
                        break;
                    case SolarNet.CALIBRATION_MODE:
                        textViewMode.setText("Calibration" + "    ");
                        break;
                }
            }
            else {
                // With no known tracker, all three settings read "n/a" while the readouts below
                // still update from activity.tracker.
                textViewAddress.setText("n/a" + "    ");
                textViewSouth.setText("n/a" + "    ");
                textViewMode.setText("n/a" + "    ");
            }

            // Currents are stored in hundredths of an amp. Example: 250 becomes 2.50 and is shown
            // as "2.5A". Locale.UK gives a dot as the decimal mark.
            double curAzim = activity.tracker.currentAzimuth/100.0;
            double curTilt1 = activity.tracker.currentTilt1/100.0;
            double curTilt2 = activity.tracker.currentTilt2/100.0;
            // Tilt currents of 0.1 A or less show as 0.0; the azimuth current is not clamped.
            if (curTilt1 <= 0.1)    curTilt1 = 0.0;
            if (curTilt2 <= 0.1)    curTilt2 = 0.0;
            textViewAzimCurrent.setText("  " + String.format(Locale.UK, "%.1f", curAzim) + "A");
            textViewTilt1Current.setText("  " + String.format(Locale.UK, "%.1f", curTilt1) + "A");
            textViewTilt2Current.setText("  " + String.format(Locale.UK, "%.1f", curTilt2) + "A");

            // Values above 360 show as 0°, and the mode is not consulted.
            if (activity.tracker.positionAzimuth > 360) {
                textViewAzimPos.setText("  0" + "\u00B0");
            }
            else {
                switch (activity.tracker.mode) {
                    case SolarNet.NORMAL_MODE:
                        if (activity.tracker.south != 255) {
                            // Example: position 90 with south 180 gives 90 + 180 - 180 = 90°, and
                            // south 170 gives 100°. The result is not wrapped, so position 300
                            // with south 0 shows 480°.
                            int azim = (activity.tracker.positionAzimuth + 180) - activity.tracker.south;
                            textViewAzimPos.setText("  ".concat(Integer.toString(azim)).concat("\u00B0"));
                        }
                        else {
                            textViewAzimPos.setText("  0" + "\u00B0");
                        }
                        break;
                    case SolarNet.UNCALIBRATED_MODE:
                    // In these three modes the raw position is shown without the south offset.
                    case SolarNet.MANUAL_MODE:
                    case SolarNet.CALIBRATION_MODE:
                        textViewAzimPos.setText("  ".concat(Integer.toString(activity.tracker.positionAzimuth)).concat("\u00B0"));
                        break;
                    default:
                        textViewAzimPos.setText("  0" + "\u00B0");
                        break;
                }
            }

            // Tilt values above 90 show as 0°. Tilt 2 below uses the same rule.
            if (activity.tracker.positionTilt1 > 90) {
                textViewTilt1Pos.setText("  0" + "\u00B0");
            }
            else {
                textViewTilt1Pos.setText("  ".concat(Integer.toString(activity.tracker.positionTilt1)).concat("\u00B0"));
            }

            if (activity.tracker.positionTilt2 > 90) {
                textViewTilt2Pos.setText("  0" + "\u00B0");
            }
            else {
                textViewTilt2Pos.setText("  ".concat(Integer.toString(activity.tracker.positionTilt2)).concat("\u00B0"));
            }

            // Only the azimuth has a DRIVER_LIMIT_FAIL case. In all three switches, a code with no
            // case leaves the previous text in place.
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

            // Tilt 1 maps the same five driver codes as tilt 2; a limit-fail code leaves its text
            // unchanged.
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

            // Same mapping for tilt 2; unmatched codes keep the last shown text.
            switch (activity.tracker.errorTilt2) {
                case SolarNet.DRIVER_OK:
                    textViewTilt2Error.setText("  Ok");
                    break;
                case SolarNet.DRIVER_NO_MOVE:
                    textViewTilt2Error.setText("  Angle sensor error");
                    break;
                case SolarNet.DRIVER_OVERCURRENT:
                    textViewTilt2Error.setText("  Overcurrent");
                    break;
                case SolarNet.DRIVER_NO_CURRENT:
                    textViewTilt2Error.setText("  No current");
                    break;
                case SolarNet.DRIVER_RELOAD:
                    textViewTilt2Error.setText("  Reboot");
                    break;
            }

            // Button brightness follows the tracker's reported mode each tick. It matches the
            // MANUAL_MODE check in the click handlers but does not disable the buttons.
            if (activity.tracker.mode == SolarNet.MANUAL_MODE) {
                buttonTilt2Down.setImageAlpha(255);
                buttonTilt2Up.setImageAlpha(255);
                buttonTilt2Stop.setImageAlpha(255);
                buttonTilt1Down.setImageAlpha(255);
                buttonTilt1Up.setImageAlpha(255);
                buttonTilt1Stop.setImageAlpha(255);
                buttonAzimLeft.setImageAlpha(255);
                buttonAzimRight.setImageAlpha(255);
                buttonAzimStop.setImageAlpha(255);
            }
            else {
                buttonTilt2Down.setImageAlpha(32);
                buttonTilt2Up.setImageAlpha(32);
                buttonTilt2Stop.setImageAlpha(32);
                buttonTilt1Down.setImageAlpha(32);
                buttonTilt1Up.setImageAlpha(32);
                buttonTilt1Stop.setImageAlpha(32);
                buttonAzimLeft.setImageAlpha(32);
                buttonAzimRight.setImageAlpha(32);
                buttonAzimStop.setImageAlpha(32);
            }
        }
    }

    /**
     * Builds a toast from the custom_toast layout, with white text and TOP gravity. The Toast uses
     * the application context, and the layout is inflated through the activity's inflater.
     */
    private void makeToast(String message) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_toast,
                (ViewGroup) activity.findViewById(R.id.toast_layout_root));
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setTextColor(getResources().getColor(R.color.white));
        text.setText(message);
        Toast toast = new Toast(activity.getApplicationContext());
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }
}
