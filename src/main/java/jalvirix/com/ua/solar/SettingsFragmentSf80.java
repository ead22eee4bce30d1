/*
 * A fragment that shows one tracker's settings and live drive status, and lets the user change its
 * address, south value and mode or jog its azimuth and two tilt axes by hand. A low-priority
 * SettingsThread posts an empty message every 100 ms while activity.bound is true. On the main
 * thread, SettingsHandler then redraws every view from activity.tracker and copies
 * activity.percentage into any open progress dialog. Button listeners and dialog callbacks pick a
 * request code, using the _EM variant for addresses above 255, store its parameters in
 * activity.trackerRequest and hand the code to the activity's queue. onNoAnswer reports a failure
 * through RequestHandler, and onDetach stops the thread by clearing threadSettingsGoing.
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

public class SettingsFragmentSf80 extends Fragment implements AddressFragmentListener, SouthFragmentListener, ModeFragmentListener, ProgressBarFragmentListener{

    private final String LOG_TAG = "myLogs";
    /**
     * Bundle key under which onNoAnswer stores the text that RequestHandler shows as a toast.
     */
    private static final String MSG_KEY = "REQUEST";
    /**
     * Passed to Vibrator.vibrate(long), so it is a duration in milliseconds.
     */
    public static final int VIBRATION_LENGTH = 100;

    /**
     * Set in onCreateView and read by every listener and handler, so none of them may run before
     * the view is created.
     */
    StartActivity activity;
    TextView textViewAddressSet, textViewSouthSet, textViewModeSet;
    TextView textViewAzimCurrent, textViewTilt1Current, textViewTilt2Current;
    TextView textViewAzimPos, textViewTilt1Pos, textViewTilt2Pos;
    TextView textViewTilt1Error, textViewTilt2Error, textViewAzimError;
    TextView textViewAddress, textViewSouth, textViewMode;
    ImageButton buttonAzimLeft, buttonAzimRight, buttonAzimStop;
    ImageButton buttonTilt1Down, buttonTilt1Up, buttonTilt1Stop;
    ImageButton buttonTilt2Down, buttonTilt2Up, buttonTilt2Stop;

    public View view;
    private SettingsHandler handlerSettings;
    private RequestHandler handlerRequest;
    private SettingsThread threadSettings;
    private Message msg;
    /**
     * Last request code chosen by a listener or dialog callback; RequestHandler resets it to 0
     * after showing an error.
     */
    public int request = 0;
    /**
     * Written on the main thread and read in SettingsThread's loop; volatile makes the loop see
     * the false written by onDetach.
     */
    private volatile boolean threadSettingsGoing = false;
    private ProgressBarFragmentDialog progressBarFragmentDialog;
    /**
     * Shared between onNoAnswer, which fills it, and RequestHandler, which reads and clears it.
     */
    private Bundle bundle = new Bundle();



    public SettingsFragmentSf80() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_settings_sf80, container, false);

        // The cast requires the hosting activity to be a StartActivity; any other host throws
        // ClassCastException here.
        activity = (StartActivity) getActivity();

        textViewAzimCurrent = (TextView) view.findViewById(R.id.textViewAzimCurrent);
        // Placeholder text shown until SettingsHandler's first tick overwrites it with live
        // values.
        textViewAzimCurrent.setText("  "+"0"+"A");
        textViewAzimPos = (TextView) view.findViewById(R.id.textViewAzimPos);
        textViewAzimPos.setText("  "+"0"+"\u00B0");
        textViewAzimError = (TextView) view.findViewById(R.id.textViewAzimError);

        textViewTilt1Current = (TextView) view.findViewById(R.id.textViewTilt1Current);
        textViewTilt1Current.setText("  "+"0"+"A");
        textViewTilt1Pos = (TextView) view.findViewById(R.id.textViewTilt1Pos);
        textViewTilt1Pos.setText("  "+"0"+"\u00B0");
        textViewTilt1Error = (TextView) view.findViewById(R.id.textViewTilt1Error);

        textViewTilt2Current = (TextView) view.findViewById(R.id.textViewTilt2Current);
        textViewTilt2Current.setText("  "+"0"+"A");
        textViewTilt2Pos = (TextView) view.findViewById(R.id.textViewTilt2Pos);
        textViewTilt2Pos.setText("  "+"0"+"\u00B0");
        textViewTilt2Error = (TextView) view.findViewById(R.id.textViewTilt2Error);

        textViewAddress = (TextView) view.findViewById(R.id.textViewID);
        textViewAddressSet = (TextView) view.findViewById(R.id.textViewAddressSet);
        textViewAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address, south and mode dialogs open only while the BLE link is up;
                // otherwise the user gets a toast instead.
                if(activity.bluetooth.isBleConnected())
                    showDialogAddress();
                else makeToast("Not connected");
            }
        });
        textViewSouth = (TextView) view.findViewById(R.id.textViewSouth);
        textViewSouthSet = (TextView) view.findViewById(R.id.textViewSouthSet);
        textViewSouth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(activity.bluetooth.isBleConnected())
                    showDialogSouth();
                else makeToast("Not connected");
            }
        });
        textViewMode = (TextView) view.findViewById(R.id.textViewMode);
        textViewModeSet = (TextView) view.findViewById(R.id.textViewModeSet);
        textViewMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(activity.bluetooth.isBleConnected())
                    showDialogMode();
                else makeToast("Not connected");
            }
        });

        buttonAzimLeft = (ImageButton) view.findViewById(R.id.imageButtonLeftAzim);
        // Starts dimmed; SettingsHandler sets full alpha in manual mode and dims again otherwise,
        // so alpha only signals whether a jog will be sent.
        buttonAzimLeft.setImageAlpha(32);
        buttonAzimLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone vibrates on every press, even when the checks below send nothing.
                Vibrator vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);//Запускаем вибро
                vibrator.vibrate(VIBRATION_LENGTH);

                // A positive tracker address serves as the connection check; outside manual mode
                // the press is silently ignored.
                if(activity.tracker.addr > 0) {
                    if(activity.tracker.mode == SolarNet.MANUAL_MODE){
                        // Addresses above 255 use the _EM request family, e.g. addr 300 queues
                        // AZIMUTH_LEFT_REQUEST_EM while addr 12 queues AZIMUTH_LEFT_REQUEST.
                        if(activity.tracker.addr > 255)
                            request = SolarNet.AZIMUTH_LEFT_REQUEST_EM;
                        else request = SolarNet.AZIMUTH_LEFT_REQUEST;

                        // The direction is stored in trackerRequest before the code is queued, so
                        // it is in place when the request is added.
                        activity.trackerRequest.move = SolarNet.AZIMUTH_LEFT;
                        // Jog presses go through requestQueueAdd, while the settings dialogs below
                        // use requestQueueSet.
                        activity.requestQueueAdd(request);
                    }
                }
                else makeToast("Not connected");
            }
        });
        buttonAzimRight = (ImageButton) view.findViewById(R.id.imageButtonRightAzim);
        buttonAzimRight.setImageAlpha(32);
        buttonAzimRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);//Запускаем вибро
                vibrator.vibrate(VIBRATION_LENGTH);

                if(activity.tracker.addr > 0) {
                    if(activity.tracker.mode == SolarNet.MANUAL_MODE){
                        if(activity.tracker.addr > 255)
                            request = SolarNet.AZIMUTH_RIGHT_REQUEST_EM;
                        else request = SolarNet.AZIMUTH_RIGHT_REQUEST;

                        // Same checks and address split as the left button, with the right
                        // direction.
                        activity.trackerRequest.move = SolarNet.AZIMUTH_RIGHT;
                        activity.requestQueueAdd(request);
                    }
                }
                else makeToast("Not connected");
            }
        });
        buttonAzimStop = (ImageButton) view.findViewById(R.id.imageButtonStopAzim);
        buttonAzimStop.setImageAlpha(32);
        buttonAzimStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);//Запускаем вибро
                vibrator.vibrate(VIBRATION_LENGTH);

                if(activity.tracker.addr > 0) {
                    if(activity.tracker.mode == SolarNet.MANUAL_MODE){
                        if(activity.tracker.addr > 255)
                            request = SolarNet.AZIMUTH_STOP_REQUEST_EM;
                        else request = SolarNet.AZIMUTH_STOP_REQUEST;

                        // A stop is queued like a move; only the move constant and request code
                        // differ.
                        activity.trackerRequest.move = SolarNet.AZIMUTH_STOP;
                        activity.requestQueueAdd(request);
                    }
                }
                else makeToast("Not connected");
            }
        });

        buttonTilt1Down = (ImageButton) view.findViewById(R.id.imageButtonDownTilt1);
        buttonTilt1Down.setImageAlpha(32);
        buttonTilt1Down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);//Запускаем вибро
                vibrator.vibrate(VIBRATION_LENGTH);

                if(activity.tracker.addr > 0) {
                    if(activity.tracker.mode == SolarNet.MANUAL_MODE){
                        if(activity.tracker.addr > 255)
                            request = SolarNet.TILT_1_DOWN_REQUEST_EM;
                        else request = SolarNet.TILT_1_DOWN_REQUEST;

                        // The tilt 1 buttons follow the azimuth pattern, with the TILT_1 request
                        // family and move constants.
                        activity.trackerRequest.move = SolarNet.TILT_1_DOWN;
                        activity.requestQueueAdd(request);
                    }
                }
                else makeToast("Not connected");
            }
        });
        buttonTilt1Up = (ImageButton) view.findViewById(R.id.imageButtonUpTilt1);
        buttonTilt1Up.setImageAlpha(32);
        buttonTilt1Up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);//Запускаем вибро
                vibrator.vibrate(VIBRATION_LENGTH);

                if(activity.tracker.addr > 0) {
                    if(activity.tracker.mode == SolarNet.MANUAL_MODE){
                        if(activity.tracker.addr > 255)
                            request = SolarNet.TILT_1_UP_REQUEST_EM;
                        else request = SolarNet.TILT_1_UP_REQUEST;

                        activity.trackerRequest.move = SolarNet.TILT_1_UP;
                        activity.requestQueueAdd(request);
                    }
                }
                else makeToast("Not connected");
            }
        });
        buttonTilt1Stop = (ImageButton) view.findViewById(R.id.imageButtonStopTilt1);
        buttonTilt1Stop.setImageAlpha(32);
        buttonTilt1Stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);//Запускаем вибро
                vibrator.vibrate(VIBRATION_LENGTH);

                if(activity.tracker.addr > 0) {
                    if(activity.tracker.mode == SolarNet.MANUAL_MODE){
                        if(activity.tracker.addr > 255)
                            request = SolarNet.TILT_1_STOP_REQUEST_EM;
                        else request = SolarNet.TILT_1_STOP_REQUEST;

                        activity.trackerRequest.move = SolarNet.TILT_1_STOP;
                        activity.requestQueueAdd(request);
                    }
                }
                else makeToast("Not connected");
            }
        });

        buttonTilt2Down = (ImageButton) view.findViewById(R.id.imageButtonDownTilt2);
        buttonTilt2Down.setImageAlpha(32);
        buttonTilt2Down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);//Запускаем вибро
                vibrator.vibrate(VIBRATION_LENGTH);

                if(activity.tracker.addr > 0) {
                    if(activity.tracker.mode == SolarNet.MANUAL_MODE){
                        if(activity.tracker.addr > 255)
                            request = SolarNet.TILT_2_DOWN_REQUEST_EM;
                        else request = SolarNet.TILT_2_DOWN_REQUEST;

                        // The tilt 2 buttons follow the same pattern, with the TILT_2 request
                        // family.
                        activity.trackerRequest.move = SolarNet.TILT_2_DOWN;
                        activity.requestQueueAdd(request);
                    }
                }
                else makeToast("Not connected");
            }
        });
        buttonTilt2Up = (ImageButton) view.findViewById(R.id.imageButtonUpTilt2);
        buttonTilt2Up.setImageAlpha(32);
        buttonTilt2Up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);//Запускаем вибро
                vibrator.vibrate(VIBRATION_LENGTH);

                if(activity.tracker.addr > 0) {
                    if(activity.tracker.mode == SolarNet.MANUAL_MODE){
                        if(activity.tracker.addr > 255)
                            request = SolarNet.TILT_2_UP_REQUEST_EM;
                        else request = SolarNet.TILT_2_UP_REQUEST;

                        activity.trackerRequest.move = SolarNet.TILT_2_UP;
                        activity.requestQueueAdd(request);
                    }
                }
                else makeToast("Not connected");
            }
        });
        buttonTilt2Stop = (ImageButton) view.findViewById(R.id.imageButtonStopTilt2);
        buttonTilt2Stop.setImageAlpha(32);
        buttonTilt2Stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);//Запускаем вибро
                vibrator.vibrate(VIBRATION_LENGTH);

                if(activity.tracker.addr > 0) {
                    if(activity.tracker.mode == SolarNet.MANUAL_MODE){
                        if(activity.tracker.addr > 255)
                            request = SolarNet.TILT_2_STOP_REQUEST_EM;
                        else request = SolarNet.TILT_2_STOP_REQUEST;

                        activity.trackerRequest.move = SolarNet.TILT_2_STOP;
                        activity.requestQueueAdd(request);
                    }
                }
                else makeToast("Not connected");
            }
        });

        // Created but not shown, so the field is never null: onDetach and putDataDialogProgress
        // call isAdded on it even if no setting was ever changed.
        progressBarFragmentDialog = new ProgressBarFragmentDialog();
        progressBarFragmentDialog.setTargetFragment(SettingsFragmentSf80.this, 0);
        progressBarFragmentDialog.setCancelable(false);

        // Both handlers are built here on the main thread, so their messages are handled there and
        // they may touch views.
        handlerRequest = new RequestHandler();
        handlerSettings = new SettingsHandler();
        // The flag must be true before start, or the loop in run would exit at once.
        threadSettingsGoing = true;
        threadSettings = new SettingsThread();
        // handlerSettings is assigned above before the thread starts, so the thread's first
        // sendEmptyMessage never finds it null.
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
        threadSettingsGoing = false;
        // A progress dialog still open for this screen (e.g. after an address change that
        // connects another tracker) goes with it, before it can time out on a detached screen.
        if (progressBarFragmentDialog.isAdded()) progressBarFragmentDialog.dismissAllowingStateLoss();
    }

    private void showDialogAddress(){
        // The target fragment lets the dialog call back onYesClickAddress or onNoClickAddress.
        AddressFragmentDialog addressFragmentDialog = new AddressFragmentDialog();
        addressFragmentDialog.setTargetFragment(SettingsFragmentSf80.this, 0);
        Bundle bundle = new Bundle();
        // The current address goes to the dialog as a string under "address".
        bundle.putString("address", String.valueOf(activity.tracker.addr));
        addressFragmentDialog.setArguments(bundle);
        addressFragmentDialog.show(getFragmentManager(), "Title!");
    }
    @Override
    public void onYesClickAddress(String address) {
        if(activity.bluetooth.isBleConnected()) {
            // The entered text must be decimal digits, since Integer.valueOf throws
            // NumberFormatException otherwise.
            activity.trackerRequest.addr = Integer.valueOf(address);
            // The split here uses the newly entered address, not the current tracker.addr, e.g.
            // entering 1000 selects FIND_ADDRESS_REQUEST_EM.
            if(activity.trackerRequest.addr > 255)
                request = SolarNet.FIND_ADDRESS_REQUEST_EM;
            else request  = SolarNet.FIND_ADDRESS_REQUEST;
            activity.requestQueueSet(request);
            // Resetting the shared percentage keeps the new progress dialog from showing the
            // previous run's figure on the next handler tick.
            activity.percentage = "0";
            showDialogProgress("0");
        }
    }
    @Override
    public void onNoClickAddress() {}

    private void showDialogSouth(){
        SouthFragmentDialog southFragmentDialog = new SouthFragmentDialog();
        southFragmentDialog.setTargetFragment(SettingsFragmentSf80.this, 0);
        Bundle bundle = new Bundle();
        // The current south value goes to the dialog as a string under "south".
        bundle.putString("south", String.valueOf(activity.tracker.south));
        southFragmentDialog.setArguments(bundle);
        southFragmentDialog.show(getFragmentManager(), "Title!");
    }
    @Override
    public void onYesClickSouth(String south) {
        if(activity.bluetooth.isBleConnected()) {
            activity.trackerRequest.south = Integer.valueOf(south);
            // These fixed range values are written along with the new south, so trackerRequest
            // carries them with the save request.
            activity.trackerRequest.azimuthRange = 270;
            activity.trackerRequest.tiltRange1 = 69;
            activity.trackerRequest.tiltRange2 = 69;
            // Unlike the address change, this callback also requires a known tracker address and
            // shows a toast when there is none.
            if(activity.tracker.addr > 0){
                if(activity.tracker.addr > 255)
                    request = SolarNet.SAVE_PARAM_REQUEST_EM;
                else request = SolarNet.SAVE_PARAM_REQUEST;

                activity.requestQueueSet(request); //Send Request
                activity.percentage = "0";
                showDialogProgress("0");
            }
            else makeToast("Not connected");
        }
    }
    @Override
    public void onNoClickSouth() { }

    private void showDialogMode(){
        ModeFragmentDialog modeFragmentDialog = new ModeFragmentDialog();
        modeFragmentDialog.setTargetFragment(SettingsFragmentSf80.this, 0);
        Bundle bundle = new Bundle();
        // The current mode goes to the dialog as an int under "mode".
        bundle.putInt("mode", activity.tracker.mode);
        modeFragmentDialog.setArguments(bundle);
        modeFragmentDialog.show(getFragmentManager(), "Title!");
    }
    @Override
    public void onYesClickMode(Integer mode) {
        if(activity.bluetooth.isBleConnected()) {
            // The selected mode is stored in trackerRequest before the request code is chosen and
            // queued.
            activity.trackerRequest.mode = mode;
            if (activity.tracker.addr > 0) {
                // Each switch is one statement, which is what pairs this brace-less if/else;
                // adding a statement to either branch would break that pairing.
                if (activity.tracker.addr > 255)
                    switch (mode) {
                        case SolarNet.NORMAL_MODE: request = SolarNet.NORMAL_MODE_REQUEST_EM; break;
                        case SolarNet.MANUAL_MODE: request = SolarNet.MANUAL_MODE_REQUEST_EM; break;
                        case SolarNet.CALIBRATION_MODE: request = SolarNet.CALIBRATION_MODE_REQUEST_EM; break;
                    }
                else
                    switch (mode) {
                        case SolarNet.NORMAL_MODE: request = SolarNet.NORMAL_MODE_REQUEST; break;
                        case SolarNet.MANUAL_MODE: request = SolarNet.MANUAL_MODE_REQUEST; break;
                        case SolarNet.CALIBRATION_MODE: request = SolarNet.CALIBRATION_MODE_REQUEST; break;
                    }
                // requestQueueSet is called here, as in the address and south callbacks, unlike
                // the requestQueueAdd used by the jog buttons.
                activity.requestQueueSet(request); //Send Request
                activity.percentage = "0";
                showDialogProgress("0");
            }  else makeToast("Not connected");
        }
    }
    @Override
    public void onNoClickMode() {}

    private void showDialogProgress(String percentage){
        // A fresh dialog replaces the field each time, so onDetach and putDataDialogProgress
        // always act on the most recently shown one.
        progressBarFragmentDialog = new ProgressBarFragmentDialog();
        progressBarFragmentDialog.setTargetFragment(SettingsFragmentSf80.this, 0);
        // Non-cancelable, so the back button or a touch outside cannot close the dialog while a
        // request runs.
        progressBarFragmentDialog.setCancelable(false);
        Bundle bundle = new Bundle();
        bundle.putString("progress", percentage);
        progressBarFragmentDialog.setArguments(bundle);
        progressBarFragmentDialog.show(getFragmentManager(), "Title!");
        Log.d(LOG_TAG, "Show progress dialog");
    }

    /**
     * Progress reaches the dialog only by rewriting its arguments bundle under "progress";
     * SettingsHandler calls this on every tick.
     */
    private void putDataDialogProgress(String percentage){
        try {
            // Nothing is written while the dialog is not showing, e.g. for the unshown instance
            // created in onCreateView.
            if (progressBarFragmentDialog.isAdded())
                progressBarFragmentDialog.getArguments().putString("progress", percentage);
        }
        catch (NullPointerException e){ e.printStackTrace(); }
    }
    /**
     * Callback from the progress dialog's listener interface; the error toast goes through
     * RequestHandler, and then every queued request is dropped.
     */
    @Override
    public void onNoAnswer() {
        bundle.putString(MSG_KEY, "Error");
        // RequestHandler reads the bundle field directly rather than msg's data; both refer to the
        // same object.
        msg = handlerRequest.obtainMessage();
        msg.setData(bundle);
        handlerRequest.sendMessage(msg);
        activity.removeAllRequests();
    }

    private void makeToast(String s){
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflates the custom toast layout, using the activity's toast_layout_root as the parent
        // for layout parameters.
        View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) activity.findViewById(R.id.toast_layout_root));
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setTextColor(getResources().getColor(R.color.white));
        text.setText(s);

        Toast toast = new Toast(activity.getApplicationContext());
        // Shown at the top of the screen with the custom layout instead of the default toast view.
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Runs on the main thread, so the toast built in makeToast is shown there.
     */
    private class RequestHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            // Nothing is shown unless onNoAnswer stored text first; clearing the bundle afterwards
            // means a later message without new text shows nothing.
            if(bundle.getString(MSG_KEY) != null){
                makeToast(bundle.getString(MSG_KEY));
                bundle.clear();
                request = 0;
            }
        }
    }

    private class SettingsThread extends Thread{
        /**
         * Always 0; SettingsHandler ignores msg.what, so every message just means redraw.
         */
        int message = 0;
        SettingsThread(){
            // Minimum priority keeps this polling thread from competing with UI and Bluetooth
            // work.
            this.setPriority(MIN_PRIORITY);
        }

        @Override
        public void run() {
            // The loop stops only after onDetach clears threadSettingsGoing.
            while (threadSettingsGoing)
            {
                // Ticks are posted only while the activity reports bound; the loop keeps sleeping
                // and checking otherwise.
                if(activity.bound)
                    handlerSettings.sendEmptyMessage(message);

                // A 100 ms sleep gives about ten redraws per second; an interrupt is printed and
                // the loop simply continues.
                try { TimeUnit.MILLISECONDS.sleep(100);
                } catch (InterruptedException e)
                { e.printStackTrace(); }
            }
        }
    }

    private class SettingsHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            // Clears the activity's changeDevice flag once this screen is running; equals requires
            // changeDevice to be non-null.
            if(activity.changeDevice.equals(StartActivity.SUN_FLOWER_80)) {
                activity.changeDevice = "";
            }

            // Forwards the activity's latest percentage to an open progress dialog on each tick.
            putDataDialogProgress(activity.percentage);
            if(activity.tracker.addr > 0){
                // An address of 4095 is shown as n/a instead of a number.
                if(activity.tracker.addr == 4095)
                    textViewAddress.setText("n/a"+"    ");
                else textViewAddress.setText(String.valueOf(activity.tracker.addr)+"    ");

                // A south value of 255 is shown as n/a; any other value is shown in degrees.
                if(activity.tracker.south != 255)
                    textViewSouth.setText(String.valueOf(activity.tracker.south)+"\u00B0"+"    ");
                else textViewSouth.setText("n/a"+"    ");

                switch(activity.tracker.mode){
                    case SolarNet.NORMAL_MODE: textViewMode.setText("Normal"+"    ");  break; //Normal Mode
                    // An uncalibrated tracker is labelled Normal as well; a mode matching no case
                    // leaves the previous text.
                    case SolarNet.UNCALIBRATED_MODE: textViewMode.setText("Normal"+"    ");  break;
                    case SolarNet.MANUAL_MODE: textViewMode.setText("Manual"+"    ");  break; //Manual Mode
                    case SolarNet.CALIBRATION_MODE: textViewMode.setText("Calibration"+"    ");  break; //Calibration Mode
                }
            } else {
                // With no address, all three settings show n/a, while the status fields below are
                // still drawn from tracker.
                textViewAddress.setText("n/a"+"    ");
                textViewSouth.setText("n/a"+"    ");
                textViewMode.setText("n/a"+"    ");
            }

            // Currents arrive in hundredths, e.g. raw 1234 becomes 12.34 and is shown as "12.3A".
            double curAzim = (double)activity.tracker.currentAzimuth/100;
            double curTilt1 = (double)activity.tracker.currentTilt1/100;
            double curTilt2 = (double)activity.tracker.currentTilt2/100;
            // Tilt readings at or below 0.1 are shown as 0.0, e.g. raw 8 gives 0.08 and is shown
            // as 0.0; the azimuth reading is not clamped.
            if(curTilt1 <= 0.1) curTilt1 = 0.0;
            if(curTilt2 <= 0.1) curTilt2 = 0.0;
            // Locale.UK forces a dot as decimal separator whatever the device locale.
            textViewAzimCurrent.setText("  "+String.format(Locale.UK, "%.1f", curAzim)+"A");
            textViewTilt1Current.setText("  "+String.format(Locale.UK, "%.1f", curTilt1)+"A");
            textViewTilt2Current.setText("  "+String.format(Locale.UK, "%.1f", curTilt2)+"A");

            // An azimuth position above 360 is shown as 0 in every mode.
            if(activity.tracker.positionAzimuth > 360) {
                textViewAzimPos.setText("  " + "0" + "\u00B0");
            } else switch(activity.tracker.mode){
                case SolarNet.NORMAL_MODE: {
                    if (activity.tracker.south != 255)
                        textViewAzimPos.setText("  " + Integer.toString((activity.tracker.positionAzimuth + 180 - activity.tracker.south)) + "\u00B0");
                    else  textViewAzimPos.setText("  " + "0" + "\u00B0");
                    break;
                }
                // Manual, calibration and uncalibrated modes show the raw position with no south
                // offset.
                case SolarNet.MANUAL_MODE: textViewAzimPos.setText("  "+Integer.toString(activity.tracker.positionAzimuth)+"\u00B0"); break;
                case SolarNet.CALIBRATION_MODE: textViewAzimPos.setText("  "+Integer.toString(activity.tracker.positionAzimuth)+"\u00B0"); break;
                case SolarNet.UNCALIBRATED_MODE: textViewAzimPos.setText("  "+Integer.toString(activity.tracker.positionAzimuth)+"\u00B0"); break;
            }

            // A tilt position above 90 is shown as 0; the same rule holds for tilt 2 below.
            if(activity.tracker.positionTilt1 > 90) {
                textViewTilt1Pos.setText("  " + "0" + "\u00B0");
            } else textViewTilt1Pos.setText("  "+Integer.toString(activity.tracker.positionTilt1)+"\u00B0");

            if(activity.tracker.positionTilt2 > 90) {
                textViewTilt2Pos.setText("  " + "0" + "\u00B0");
            } else textViewTilt2Pos.setText("  "+Integer.toString(activity.tracker.positionTilt2)+"\u00B0");

            // The azimuth switch also maps DRIVER_LIMIT_FAIL; an error code matching no case
            // leaves the previous text on screen.
            switch (activity.tracker.errorAzimuth){
                case SolarNet.DRIVER_OK: textViewAzimError.setText("  Ok"); break;
                case SolarNet.DRIVER_NO_MOVE: textViewAzimError.setText("  Angle sensor error"); break;
                case SolarNet.DRIVER_OVERCURRENT: textViewAzimError.setText("  Overcurrent"); break;
                case SolarNet.DRIVER_NO_CURRENT: textViewAzimError.setText("  No current"); break;
                case SolarNet.DRIVER_RELOAD: textViewAzimError.setText("  Reboot"); break;
                case SolarNet.DRIVER_LIMIT_FAIL: textViewAzimError.setText("  Limit switch error"); break;
            }

            switch (activity.tracker.errorTilt1){
                case SolarNet.DRIVER_OK: textViewTilt1Error.setText("  Ok"); break;
                case SolarNet.DRIVER_NO_MOVE: textViewTilt1Error.setText("  Angle sensor error"); break;
                case SolarNet.DRIVER_OVERCURRENT: textViewTilt1Error.setText("  Overcurrent"); break;
                case SolarNet.DRIVER_NO_CURRENT: textViewTilt1Error.setText("  No current"); break;
                case SolarNet.DRIVER_RELOAD: textViewTilt1Error.setText("  Reboot"); break;
            }

            switch (activity.tracker.errorTilt2){
                case SolarNet.DRIVER_OK: textViewTilt2Error.setText("  Ok"); break;
                case SolarNet.DRIVER_NO_MOVE: textViewTilt2Error.setText("  Angle sensor error"); break;
                case SolarNet.DRIVER_OVERCURRENT: textViewTilt2Error.setText("  Overcurrent"); break;
                case SolarNet.DRIVER_NO_CURRENT: textViewTilt2Error.setText("  No current"); break;
                case SolarNet.DRIVER_RELOAD: textViewTilt2Error.setText("  Reboot"); break;
            }

            if(activity.tracker.mode == SolarNet.MANUAL_MODE){ //Манул мод
                // Full alpha shows that jog presses will be sent; these values are reapplied on
                // every tick, so they follow mode changes within about 100 ms.
                buttonTilt2Down.setImageAlpha(255);
                buttonTilt2Up.setImageAlpha(255);
                buttonTilt2Stop.setImageAlpha(255);
                buttonTilt1Down.setImageAlpha(255);
                buttonTilt1Up.setImageAlpha(255);
                buttonTilt1Stop.setImageAlpha(255);
                buttonAzimLeft.setImageAlpha(255);
                buttonAzimRight.setImageAlpha(255);
                buttonAzimStop.setImageAlpha(255);

            }else { //Не мануал мод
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
}
