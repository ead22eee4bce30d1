/*
 * Shows and controls one solar tracker's settings and drives through activity.tracker and
 * activity.trackerRequest on the host StartActivity. A low-priority SettingsThread posts an empty
 * message about every 100 ms while activity.bound is true. SettingsHandler then redraws address,
 * south, mode, motor currents, positions and driver errors from activity.tracker, and dims or
 * lights the move buttons. Tapping the address, south or mode label opens a dialog whose
 * yes-callback fills activity.trackerRequest, picks a request code (the _EM variant when the
 * address is above 255), queues it and opens a progress dialog. Move buttons queue a request only
 * in manual mode, and a missing answer is reported as an "Error" toast through RequestHandler.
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

public class SettingsFragmentSf40 extends Fragment implements AddressFragmentListener, SouthFragmentListener, ModeFragmentListener, ProgressBarFragmentListener {

    /**
     * Created with the no-argument Handler constructor inside onCreateView, so it runs on the UI
     * thread's looper and may touch the views directly. Each tick redraws every field from
     * whatever activity.tracker holds at that moment.
     */
    private class SettingsHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // When the host's changeDevice marker equals this screen's device constant, each tick
            // resets it to the empty string.
            if (activity.changeDevice.equals(StartActivity.SUN_FLOWER_40)) {
                activity.changeDevice = "";
            }
            // Copies activity.percentage into the progress dialog's arguments on every tick, so
            // the bundle always carries the latest value.
            putDataDialogProgress(activity.percentage);

            // A tracker address above zero means a tracker is known. Zero or less sets the
            // address, south and mode labels to n/a.
            if(activity.tracker.addr > 0) {

                // The address 4095 is shown as n/a rather than as a number. Other positive
                // addresses are printed as they are, with four trailing spaces like the other
                // labels.
                if(activity.tracker.addr == 4095) {
                    textViewAddress.setText("n/a".concat("    "));
                } else {
                    textViewAddress.setText(String.valueOf(activity.tracker.addr).concat("    "));
                }

                // A south value of 255 means no value and shows n/a. It is checked again below
                // before south is used in the azimuth sum.
                if(activity.tracker.south != 255) {
                    textViewSouth.setText(String.valueOf(activity.tracker.south).concat("°").concat("    "));
                } else {
                    textViewSouth.setText("n/a".concat("    "));
                }

                // UNCALIBRATED_MODE is shown as "Normal". A mode matching none of the four cases
                // leaves the label with its previous text.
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
                textViewAddress.setText("n/a".concat("    "));
                textViewSouth.setText("n/a".concat("    "));
                textViewMode.setText("n/a".concat("    "));
            }

            // Currents arrive as hundredths of an ampere. For example, a raw 1234 becomes 12.34
            // and shows as "  12.3A".
            double curAzim = activity.tracker.currentAzimuth / 100.0;
            double curTilt1 = activity.tracker.currentTilt1 / 100.0;
            double curTilt2 = activity.tracker.currentTilt2 / 100.0;

            // Readings at or below 0.1, negatives included, are forced to 0 so the label reads
            // "0.0A" instead of small noise. The same cut applies to tilt 2 below.
            if (curTilt1 <= 0.1){
                curTilt1 = 0;
            }

            if (curTilt2 <= 0.1){
                curTilt2 = 0;
            }

            // Locale.UK fixes the decimal separator to a dot whatever the device locale is.
            textViewAzimCurrent.setText("  ".concat(String.format(Locale.UK,"%.1f", curAzim).concat("A")));
            textViewTilt1Current.setText("  ".concat(String.format(Locale.UK,"%.1f", curTilt1).concat("A")));
            textViewTilt2Current.setText("  ".concat(String.format(Locale.UK,"%.1f", curTilt2).concat("A")));

            // Azimuth positions above 360 show as 0°.
            if(activity.tracker.positionAzimuth > 360) {
                textViewAzimPos.setText("  0".concat("°"));
            } else {
                switch (activity.tracker.mode) {
                    case SolarNet.NORMAL_MODE:
                        if (activity.tracker.south != 255) {
                            // In normal mode the position is shifted by 180 minus south. For
                            // example, position 200 with south 170 gives 200 + 180 − 170 = 210.
                            // The sum is printed as computed, so a south above 180 with a small
                            // position can yield a value below zero.
                            int balancedPos = activity.tracker.positionAzimuth + 180 - activity.tracker.south;
                            textViewAzimPos.setText("  ".concat(Integer.toString(balancedPos).concat("°")));
                        } else {
                            textViewAzimPos.setText("  0".concat("°"));
                        }
                        break;
                    case SolarNet.MANUAL_MODE:
                    case SolarNet.CALIBRATION_MODE:
                    case SolarNet.UNCALIBRATED_MODE:
                        // In manual, calibration and uncalibrated modes the raw azimuth position
                        // is shown with no south adjustment.
                        textViewAzimPos.setText("  ".concat(Integer.toString(activity.tracker.positionAzimuth).concat("°")));
                        break;
                    default:
                        textViewAzimPos.setText("  0".concat("°"));
                        break;
                }
            }

            // Tilt positions above 90 show as 0°. The same limit applies to tilt 2 below.
            if(activity.tracker.positionTilt1 > 90) {
                textViewTilt1Pos.setText("  0".concat("°"));
            } else {
                textViewTilt1Pos.setText("  ".concat(Integer.toString(activity.tracker.positionTilt1).concat("°")));
            }

            if(activity.tracker.positionTilt2 > 90) {
                textViewTilt2Pos.setText("  0".concat("°"));
            } else {
                textViewTilt2Pos.setText("  ".concat(Integer.toString(activity.tracker.positionTilt2).concat("°")));
            }

            // Maps the azimuth driver status code to a label. A code matching no case leaves the
            // previous text in place.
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
            // The tilt drivers have no DRIVER_LIMIT_FAIL case, so that code, like any unlisted
            // one, leaves the tilt error label unchanged.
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

            // Move buttons are fully opaque only in manual mode and faded to alpha 32 otherwise.
            // This matches the click handlers, which queue movement only in manual mode.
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
            } else {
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
     * Reads the shared bundle field rather than msg's data. onNoAnswer passes that same bundle to
     * setData, so both refer to one object.
     */
    private class RequestHandler extends Handler {
        public void handleMessage(android.os.Message msg) {
                // A message that arrives after the bundle was cleared finds no key and does
                // nothing. The toast is therefore shown once per filled bundle, after which
                // request is reset to 0.
                if (bundle.getString(MSG_KEY) != null) {
                    makeToast(bundle.getString(MSG_KEY));
                    bundle.clear();
                    request = 0;
                }
        }
    }

    /**
     * Vibration length in milliseconds for each press of a move button.
     */
    public static final int VIBRATION_LENGTH = 100;

    private final String LOG_TAG = "myLogs";

    StartActivity activity;

    private RequestHandler handlerRequest;
    private SettingsHandler handlerSettings;
    private ProgressBarFragmentDialog progressBarFragmentDialog;

    /**
     * Key under which onNoAnswer stores the text that RequestHandler shows as a toast.
     */
    private static final String MSG_KEY = "REQUEST";
    /**
     * Written by onNoAnswer and read and cleared by RequestHandler. It is the only carrier of the
     * error text between them.
     */
    private Bundle bundle = new Bundle();

    private Message msg;

    public View view;

    /**
     * The request code most recently chosen by a button or dialog callback. RequestHandler sets it
     * back to 0 after an error.
     */
    public int request = 0;

    TextView textViewAddress;
    TextView textViewSouth;
    TextView textViewMode;

    TextView textViewAzimPos;
    TextView textViewTilt1Pos;
    TextView textViewTilt2Pos;

    TextView textViewAzimCurrent;
    TextView textViewTilt1Current;
    TextView textViewTilt2Current;

    TextView textViewAzimError;
    TextView textViewTilt1Error;
    TextView textViewTilt2Error;

    ImageButton buttonAzimLeft;
    ImageButton buttonAzimRight;
    ImageButton buttonAzimStop;

    ImageButton buttonTilt1Up;
    ImageButton buttonTilt1Down;
    ImageButton buttonTilt1Stop;

    ImageButton buttonTilt2Up;
    ImageButton buttonTilt2Down;
    ImageButton buttonTilt2Stop;

    TextView textViewAddressSet;
    TextView textViewSouthSet;
    TextView textViewModeSet;

    /**
     * Runs only while threadSettingsGoing is true. onCreateView sets the flag and starts the
     * thread; onDetach clears it.
     */
    private SettingsThread threadSettings;
    /**
     * Volatile because the UI thread writes it and SettingsThread reads it in its loop, so the
     * write in onDetach is seen by the loop.
     */
    private volatile boolean threadSettingsGoing = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The fragment_settings_sf40 layout must contain every view id looked up below, or the
        // following setText and setImageAlpha calls fail on null.
        view = inflater.inflate(R.layout.fragment_settings_sf40, container, false);

        // The host must be a StartActivity. The cast fails for any other activity, and every
        // handler below reads its tracker, bluetooth and queue members.
        activity = (StartActivity) getActivity();

        textViewAzimCurrent = (TextView) view.findViewById(R.id.textViewAzimCurrent);
        // Placeholder text shown until the first SettingsHandler tick overwrites it.
        textViewAzimCurrent.setText("  0A");

        textViewAzimPos = (TextView) view.findViewById(R.id.textViewAzimPos);
        textViewAzimPos.setText("  0".concat("°"));

        textViewAzimError = (TextView) view.findViewById(R.id.textViewAzimError);

        textViewTilt1Current = (TextView) view.findViewById(R.id.textViewTilt1Current);
        textViewTilt1Current.setText("  0A");

        textViewTilt1Pos = (TextView) view.findViewById(R.id.textViewTilt1Pos);
        textViewTilt1Pos.setText("  0".concat("°"));

        textViewTilt1Error = (TextView) view.findViewById(R.id.textViewTilt1Error);

        textViewTilt2Current = (TextView) view.findViewById(R.id.textViewTilt2Current);
        textViewTilt2Current.setText("  0A");

        textViewTilt2Pos = (TextView) view.findViewById(R.id.textViewTilt2Pos);
        textViewTilt2Pos.setText("  0".concat("°"));

        textViewTilt2Error = (TextView) view.findViewById(R.id.textViewTilt2Error);

        // The address label uses the view id textViewID.
        textViewAddress = (TextView) view.findViewById(R.id.textViewID);
        textViewAddressSet  = (TextView) view.findViewById(R.id.textViewAddressSet);
        // Each setting label opens its dialog only while the BLE link is up. Otherwise a "Not
        // connected" toast appears.
        textViewAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity.bluetooth.isBleConnected()) {
                    showDialogAddress();
                } else {
                    makeToast("Not connected");
                }
            }
        });

        textViewSouth = (TextView) view.findViewById(R.id.textViewSouth);
        textViewSouthSet  = (TextView) view.findViewById(R.id.textViewSouthSet);
        textViewSouth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity.bluetooth.isBleConnected()) {
                    showDialogSouth();
                } else {
                    makeToast("Not connected");
                }
            }
        });

        textViewMode = (TextView) view.findViewById(R.id.textViewMode);
        textViewModeSet  = (TextView) view.findViewById(R.id.textViewModeSet);
        textViewMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity.bluetooth.isBleConnected()) {
                    showDialogMode();
                } else {
                    makeToast("Not connected");
                }
            }
        });

        // Move buttons start faded at alpha 32, and SettingsHandler brightens them once the
        // tracker reports manual mode.
        buttonAzimLeft = (ImageButton) view.findViewById(R.id.imageButtonLeftAzim);
        buttonAzimLeft.setImageAlpha(32);
        buttonAzimLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone vibrates on every press, even when the checks below end up queuing
                // nothing.
                Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(VIBRATION_LENGTH);

                // With an address above zero but a mode other than manual, the press does nothing
                // beyond the vibration. Only an address of zero or less gives the "Not connected"
                // toast.
                if(activity.tracker.addr > 0) {
                    if (activity.tracker.mode == SolarNet.MANUAL_MODE) {
                        // Addresses above 255 select the _EM form of each request code, and 255 or
                        // less the plain form. Every button and dialog below uses this same split.
                        if (activity.tracker.addr > 255) {
                            request = SolarNet.AZIMUTH_LEFT_REQUEST_EM;
                        } else {
                            request = SolarNet.AZIMUTH_LEFT_REQUEST;
                        }
                        // The move direction is stored on trackerRequest before the code is
                        // queued, so the queued request and the direction are set together.
                        activity.trackerRequest.move = SolarNet.AZIMUTH_LEFT;
                        // Movement uses requestQueueAdd, while the dialog callbacks below use
                        // requestQueueSet.
                        activity.requestQueueAdd(request);
                    }
                } else {
                    makeToast("Not connected");
                }
            }
        });

        buttonAzimRight = (ImageButton) view.findViewById(R.id.imageButtonRightAzim);
        buttonAzimRight.setImageAlpha(32);
        buttonAzimRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(VIBRATION_LENGTH);

                if(activity.tracker.addr > 0) {
                    if (activity.tracker.mode == SolarNet.MANUAL_MODE) {
                        if (activity.tracker.addr > 255) {
                            request = SolarNet.AZIMUTH_RIGHT_REQUEST_EM;
                        } else {
                            request = SolarNet.AZIMUTH_RIGHT_REQUEST;
                        }
                        activity.trackerRequest.move = SolarNet.AZIMUTH_RIGHT;
                        activity.requestQueueAdd(request);
                    }
                } else {
                    makeToast("Not connected");
                }
            }
        });

        // The stop buttons follow the same checks as the move buttons and queue a stop code for
        // their axis.
        buttonAzimStop = (ImageButton) view.findViewById(R.id.imageButtonStopAzim);
        buttonAzimStop.setImageAlpha(32);
        buttonAzimStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(VIBRATION_LENGTH);

                if(activity.tracker.addr > 0) {
                    if (activity.tracker.mode == SolarNet.MANUAL_MODE) {
                        if (activity.tracker.addr > 255) {
                            request = SolarNet.AZIMUTH_STOP_REQUEST_EM;
                        } else {
                            request = SolarNet.AZIMUTH_STOP_REQUEST;
                        }
                        activity.trackerRequest.move = SolarNet.AZIMUTH_STOP;
                        activity.requestQueueAdd(request);
                    }
                } else {
                    makeToast("Not connected");
                }
            }
        });

        // The tilt 1 and tilt 2 buttons repeat the azimuth pattern, each writing its own TILT move
        // constant into trackerRequest.move.
        buttonTilt1Down = (ImageButton) view.findViewById(R.id.imageButtonDownTilt1);
        buttonTilt1Down.setImageAlpha(32);
        buttonTilt1Down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(VIBRATION_LENGTH);

                if(activity.tracker.addr > 0) {
                    if (activity.tracker.mode == SolarNet.MANUAL_MODE) {
                        if (activity.tracker.addr > 255) {
                            request = SolarNet.TILT_1_DOWN_REQUEST_EM;
                        } else {
                            request = SolarNet.TILT_1_DOWN_REQUEST;
                        }
                        activity.trackerRequest.move = SolarNet.TILT_1_DOWN;
                        activity.requestQueueAdd(request);
                    }
                } else {
                    makeToast("Not connected");
                }
            }
        });

        buttonTilt1Up = (ImageButton) view.findViewById(R.id.imageButtonUpTilt1);
        buttonTilt1Up.setImageAlpha(32);
        buttonTilt1Up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(VIBRATION_LENGTH);

                if(activity.tracker.addr > 0) {
                    if (activity.tracker.mode == SolarNet.MANUAL_MODE) {
                        if (activity.tracker.addr > 255) {
                            request = SolarNet.TILT_1_UP_REQUEST_EM;
                        } else {
                            request = SolarNet.TILT_1_UP_REQUEST;
                        }
                        activity.trackerRequest.move = SolarNet.TILT_1_UP;
                        activity.requestQueueAdd(request);
                    }
                } else {
                    makeToast("Not connected");
                }
            }
        });

        buttonTilt1Stop = (ImageButton) view.findViewById(R.id.imageButtonStopTilt1);
        buttonTilt1Stop.setImageAlpha(32);
        buttonTilt1Stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(VIBRATION_LENGTH);

                if(activity.tracker.addr > 0) {
                    if (activity.tracker.mode == SolarNet.MANUAL_MODE) {
                        if (activity.tracker.addr > 255) {
                            request = SolarNet.TILT_1_STOP_REQUEST_EM;
                        } else {
                            request = SolarNet.TILT_1_STOP_REQUEST;
                        }
                        activity.trackerRequest.move = SolarNet.TILT_1_STOP;
                        activity.requestQueueAdd(request);
                    }
                } else {
                    makeToast("Not connected");
                }
            }
        });

        buttonTilt2Down = (ImageButton) view.findViewById(R.id.imageButtonDownTilt2);
        buttonTilt2Down.setImageAlpha(32);
        buttonTilt2Down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(VIBRATION_LENGTH);

                if(activity.tracker.addr > 0) {
                    if (activity.tracker.mode == SolarNet.MANUAL_MODE) {
                        if (activity.tracker.addr > 255) {
                            request = SolarNet.TILT_2_DOWN_REQUEST_EM;
                        } else {
                            request = SolarNet.TILT_2_DOWN_REQUEST;
                        }
                        activity.trackerRequest.move = SolarNet.TILT_2_DOWN;
                        activity.requestQueueAdd(request);
                    }
                } else {
                    makeToast("Not connected");
                }
            }
        });

        buttonTilt2Up = (ImageButton) view.findViewById(R.id.imageButtonUpTilt2);
        buttonTilt2Up.setImageAlpha(32);
        buttonTilt2Up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(VIBRATION_LENGTH);

                if(activity.tracker.addr > 0) {
                    if (activity.tracker.mode == SolarNet.MANUAL_MODE) {
                        if (activity.tracker.addr > 255) {
                            request = SolarNet.TILT_2_UP_REQUEST_EM;
                        } else {
                            request = SolarNet.TILT_2_UP_REQUEST;
                        }
                        activity.trackerRequest.move = SolarNet.TILT_2_UP;
                        activity.requestQueueAdd(request);
                    }
                } else {
                    makeToast("Not connected");
                }
            }
        });

        buttonTilt2Stop = (ImageButton) view.findViewById(R.id.imageButtonStopTilt2);
        buttonTilt2Stop.setImageAlpha(32);
        buttonTilt2Stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(VIBRATION_LENGTH);

                if(activity.tracker.addr > 0) {
                    if (activity.tracker.mode == SolarNet.MANUAL_MODE) {
                        if (activity.tracker.addr > 255) {
                            request = SolarNet.TILT_2_STOP_REQUEST_EM;
                        } else {
                            request = SolarNet.TILT_2_STOP_REQUEST;
                        }
                        activity.trackerRequest.move = SolarNet.TILT_2_STOP;
                        activity.requestQueueAdd(request);
                    }
                } else {
                    makeToast("Not connected");
                }
            }
        });

        // This instance is created without arguments and never shown. It gives
        // putDataDialogProgress and onDetach a non-null dialog to test with isAdded before the
        // first real progress dialog replaces it.
        progressBarFragmentDialog = new ProgressBarFragmentDialog();
        progressBarFragmentDialog.setTargetFragment(SettingsFragmentSf40.this, 0);
        progressBarFragmentDialog.setCancelable(false);

        // Both handlers are built here on the UI thread, so their messages are handled on that
        // thread even when sent from SettingsThread.
        handlerRequest = new RequestHandler();
        handlerSettings = new SettingsHandler();

        // The flag is set before start so the loop's first check passes. Each onCreateView starts
        // a new thread.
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
    public void onDetach()
    {
        super.onDetach();

        threadSettingsGoing = false;
        // A progress dialog still open for this screen (e.g. after an address change that
        // connects another tracker) goes with it, before it can time out on a detached screen.
        if (progressBarFragmentDialog.isAdded()) progressBarFragmentDialog.dismissAllowingStateLoss();
    }

    /**
     * Passes the current address as a string under "address". The dialog targets this fragment,
     * which implements AddressFragmentListener, so the answer comes back through onYesClickAddress
     * or onNoClickAddress.
     */
    private void showDialogAddress() {
        AddressFragmentDialog addressFragmentDialog = new AddressFragmentDialog();
        addressFragmentDialog.setTargetFragment(SettingsFragmentSf40.this, 0);
        Bundle bundle = new Bundle();
        bundle.putString("address", String.valueOf(activity.tracker.addr));
        addressFragmentDialog.setArguments(bundle);
        addressFragmentDialog.show(getFragmentManager(), "Title!");
    }

    /**
     * Integer.valueOf throws NumberFormatException if id is not a decimal integer. When BLE is not
     * connected the answer is dropped with no toast.
     */
    @Override
    public void onYesClickAddress(String id) {
        if (activity.bluetooth.isBleConnected()) {
            activity.trackerRequest.addr = Integer.valueOf(id);
            // Unlike the other callbacks, the _EM split here tests the requested address, not the
            // current one. For example, asking for 300 queues FIND_ADDRESS_REQUEST_EM even if the
            // current tracker sits at 12.
            if (activity.trackerRequest.addr > 255) {
                request = SolarNet.FIND_ADDRESS_REQUEST_EM;
            } else {
                request = SolarNet.FIND_ADDRESS_REQUEST;
            }
            activity.requestQueueSet(request);

            // Resets the shared percentage to "0" before the progress dialog opens, so the first
            // SettingsHandler tick copies 0 rather than a value left from an earlier request.
            activity.percentage = "0";
            showDialogProgress("0");
        }
    }

    @Override
    public void onNoClickAddress() {
    }

    /**
     * Passes the current south value as a string under "south". A tracker without a value passes
     * "255".
     */
    private void showDialogSouth() {
        SouthFragmentDialog southFragmentDialog = new SouthFragmentDialog();
        southFragmentDialog.setTargetFragment(SettingsFragmentSf40.this, 0);
        Bundle bundle = new Bundle();
        bundle.putString("south", String.valueOf(activity.tracker.south));
        southFragmentDialog.setArguments(bundle);
        southFragmentDialog.show(getFragmentManager(), "Title!");
    }

    /**
     * Stores the new south together with fixed ranges of 270, 69 and 69, all sent by one
     * SAVE_PARAM request. Non-numeric input throws NumberFormatException from Integer.valueOf.
     */
    @Override
    public void onYesClickSouth(String sou) {
        if (activity.bluetooth.isBleConnected()) {
            activity.trackerRequest.south = Integer.valueOf(sou);
            activity.trackerRequest.azimuthRange = 270;
            activity.trackerRequest.tiltRange1 = 69;
            activity.trackerRequest.tiltRange2 = 69;
            // With BLE connected but no tracker address yet, the values stay in trackerRequest,
            // nothing is queued and a "Not connected" toast appears.
            if (activity.tracker.addr > 0) {
                if (activity.tracker.addr > 255) {
                    request = SolarNet.SAVE_PARAM_REQUEST_EM;
                } else {
                    request = SolarNet.SAVE_PARAM_REQUEST;
                }
                activity.requestQueueSet(request);

                activity.percentage = "0";
                showDialogProgress("0");
            } else {
                makeToast("Not connected");
            }
        }
    }

    @Override
    public void onNoClickSouth() {
    }

    /**
     * Passes the current mode as an int under "mode", so the dialog receives the raw mode
     * constant.
     */
    private void showDialogMode() {
        ModeFragmentDialog modeFragmentDialog = new ModeFragmentDialog();
        modeFragmentDialog.setTargetFragment(SettingsFragmentSf40.this, 0);
        Bundle bundle = new Bundle();
        bundle.putInt("mode", activity.tracker.mode);
        modeFragmentDialog.setArguments(bundle);
        modeFragmentDialog.show(getFragmentManager(), "Title!");
    }

    /**
     * Chooses the request code from both the address range and the chosen mode. Only normal,
     * manual and calibration have request codes here.
     */
    @Override
    public void onYesClickMode(Integer mode) {
        if (activity.bluetooth.isBleConnected()) {
            activity.trackerRequest.mode = mode;
            if (activity.tracker.addr > 0) {
                if (activity.tracker.addr > 255) {
                    // A mode other than the three listed leaves request at its previous value, and
                    // requestQueueSet is then called with that value.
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
            } else{
                makeToast("Not connected");
            }
        }
    }

    @Override
    public void onNoClickMode() {
    }

    /**
     * Builds a new non-cancelable dialog each time and stores it in the field.
     * putDataDialogProgress and onDetach then act on the most recent one.
     */
    private void showDialogProgress(String progress) {
        progressBarFragmentDialog = new ProgressBarFragmentDialog();
        progressBarFragmentDialog.setTargetFragment(SettingsFragmentSf40.this, 0);
        progressBarFragmentDialog.setCancelable(false);
        Bundle bundle = new Bundle();
        bundle.putString("progress", progress);
        progressBarFragmentDialog.setArguments(bundle);
        progressBarFragmentDialog.show(getFragmentManager(), "Title!");
        Log.d(LOG_TAG, "Show progress dialog");
    }

    /**
     * Only writes the value into the dialog's arguments bundle while that dialog is added. Reading
     * it back is up to the dialog.
     */
    private void putDataDialogProgress(String progress) {
        try {
            if (progressBarFragmentDialog.isAdded()) {
                // A dialog without arguments makes getArguments return null. The resulting
                // NullPointerException is caught and its stack trace printed.
                progressBarFragmentDialog.getArguments().putString("progress", progress);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the error through handlerRequest, so the toast is built on the UI thread whatever
     * thread calls this. The bundle is filled before the message is sent because RequestHandler
     * reads the field itself.
     */
    @Override
    public void onNoAnswer() {
        bundle.putString(MSG_KEY, "Error");
        msg = handlerRequest.obtainMessage();
        msg.setData(bundle);
        handlerRequest.sendMessage(msg);

        // Clears every queued request after the error is posted, so nothing else is sent after a
        // missing answer.
        activity.removeAllRequests();
    }

    /**
     * Minimum priority keeps this polling loop from competing with the UI thread for CPU time.
     */
    private class SettingsThread extends Thread {
        /**
         * Always 0, so every tick is an empty message with what equal to 0. SettingsHandler
         * ignores the message contents.
         */
        int message = 0;

        SettingsThread() {
            this.setPriority(Thread.MIN_PRIORITY);
        }

        public void run() {
            while (threadSettingsGoing) {
                // Ticks are sent only while the activity reports bound. Otherwise the loop keeps
                // sleeping and checking the flag.
                if(activity.bound) {
                    handlerSettings.sendEmptyMessage(message);
                }

                try {
                    // Sets the refresh period of about 100 ms, roughly ten redraws per second.
                    TimeUnit.MILLISECONDS.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds the custom_toast layout with white text at the top of the screen. It creates and
     * shows views, so it must run on the UI thread, which holds for the click listeners, dialog
     * callbacks and RequestHandler that call it here.
     */
    private void makeToast(String s) {
        // inflate the Layout
        LayoutInflater inflater = activity.getLayoutInflater();

        View layout = inflater.inflate(R.layout.custom_toast,
                (ViewGroup) activity.findViewById(R.id.toast_layout_root));

        // set a message
        TextView text = layout.findViewById(R.id.text);
        text.setTextColor(getResources().getColor(R.color.white));
        text.setText(s);

        //create the toast instance
        Toast toast = new Toast(activity.getApplicationContext());
        toast.setGravity(Gravity.TOP, 0, 0);

        //set the duration of toast
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);

        //show the toast
        toast.show();
    }
}
