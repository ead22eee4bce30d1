/*
 * Runs a nearest-tracker search over the BLE link held by StartActivity and shows the result:
 * type, address, a status icon, RSSI, MAC and network address of the discovered node. A
 * low-priority SettingsThread posts an empty message every 100 ms, and SettingsHandler answers
 * each one on the main thread. On each tick it reads the fields StartActivity shares (percentage,
 * discoveredNode, changeDevice), decodes the node identifier into tracker and refreshes the views.
 * A swipe queues a find request and is either ended by progress reaching "100" or by a tick
 * timeout that reports an error through RequestHandler. Tapping the icon or type label copies the
 * decoded tracker into the activity and connects to it, while tapping the address opens a dialog
 * that queues a set-address request.
 */
package jalvirix.com.ua.solar;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.TimeUnit;

public class SettingsFragmentFind extends Fragment implements ProgressBarFragmentListener, SetAddressFragmentListener {

    public View view;
    /**
     * Host activity, cast in onCreateView; the BLE state, the request queue, the progress
     * percentage and the discovered node are all read and written through it.
     */
    StartActivity activity;
    /**
     * Replaced by every showDialogProgress call; putDataDialogProgress always writes into the most
     * recent instance.
     */
    private ProgressBarFragmentDialog progressBarFragmentDialog;
    /**
     * Decoded from the node identifier on each tick and replaced with a blank Tracker whenever the
     * identifier fails the format check; the click handlers and the address dialog read it.
     */
    SolarNet.Tracker tracker;
    private final String LOG_TAG = "myLogs";
    /**
     * Key under which error text is put into the shared bundle field; RequestHandler looks it up
     * there, not in the message's own data.
     */
    private static final String MSG_KEY = "REQUEST";
    private RequestHandler handlerRequest;
    private SettingsHandler handlerSettings;
    private SettingsThread threadSettings;
    public int workParamTimer = DATA_PAUSE;
    public static final int DATA_PAUSE = 25;
    /**
     * With a 100 ms sleep per tick, 150 ticks give a swipe at least about 15 seconds to reach
     * "100" before the timeout error.
     */
    private static final int SWIPE_REFRESH_TIMEOUT = 150; // ticks of the settings thread
    /**
     * Code of the last request queued from this screen; set back to 0 after an error toast and in
     * onDetach.
     */
    public int request = 0;
    private Message msg;
    /**
     * Volatile because the main thread writes it and SettingsThread reads it in its loop
     * condition.
     */
    private volatile boolean threadSettingsGoing = false;
    /**
     * Shared by onNoAnswer, the swipe timeout and RequestHandler; the handler clears it after
     * showing the text.
     */
    private Bundle bundle = new Bundle();// for collecting request messages
    /**
     * True from an accepted swipe until progress reads "100" or the tick timeout fires;
     * swipeRefreshTimer counts the ticks in between.
     */
    private boolean swipeRefresh = false;
    private int swipeRefreshTimer = 0;
    SwipeRefreshLayout mSwipeRefreshLayout;
    TextView textViewRssi;
    TextView textViewDeviceAddress;
    TextView textViewDeviceType;
    TextView textViewMacAddr;
    TextView textViewNetAddr;
    TextView textViewNodeIdentifier;
    TextView textViewDeviceTypeIdentifier;

    ImageView imageViewDeviceStatus;
    ImageView imageViewFind;

    /**
     * Polling thread: every 100 ms it posts an empty message to SettingsHandler while
     * activity.bound is true, and keeps sleeping otherwise. message is never changed here, so each
     * message has what = 0.
     */
    private class SettingsThread extends Thread {
        int message = 0;
        SettingsThread() {
            this.setPriority(MIN_PRIORITY);
        }
        public void run() {
            // The flag is checked once per loop, so after onDetach clears it the thread ends
            // within one sleep.
            while (threadSettingsGoing) {
                if (activity.bound) handlerSettings.sendEmptyMessage(message);
                try {
                    TimeUnit.MILLISECONDS.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt is only printed; the loop carries on while the flag is set.
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_find2, container, false);

        // Throws ClassCastException if the host activity is not a StartActivity.
        activity = ((StartActivity) getActivity());

        textViewRssi = (TextView) view.findViewById(R.id.textViewRssi);
        textViewMacAddr = (TextView) view.findViewById(R.id.textViewMacAddr);
        textViewNetAddr = (TextView) view.findViewById(R.id.textViewNetAddr);
        textViewNodeIdentifier = (TextView) view.findViewById(R.id.textViewNodeIdentifier);
        textViewDeviceTypeIdentifier = (TextView) view.findViewById(R.id.textViewDeviceTypeIdentifier);

        // A dialog exists before any is shown so putDataDialogProgress has a non-null target on
        // early ticks; isAdded is false until a dialog is shown.
        progressBarFragmentDialog = new ProgressBarFragmentDialog();
        progressBarFragmentDialog.setTargetFragment(this, 0);
        progressBarFragmentDialog.setCancelable(false);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        // A swipe while connected clears the labels and icon and replaces tracker and
        // activity.discoveredNode with blank objects, so old identifier bytes are not decoded
        // again. It then queues the find request and starts the timeout count.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(activity.bluetooth.isBleConnected()) {
                    request = SolarNet.FIND_NEAREST_TRACKER_REQUEST;
                    // textViewDeviceType, textViewDeviceAddress and imageViewDeviceStatus are
                    // assigned further down in onCreateView; this listener only runs after that.
                    textViewDeviceType.setText(" ");
                    textViewDeviceAddress.setText(" ");
                    imageViewDeviceStatus.setImageAlpha(0);
                    tracker = (new SolarNet()).new Tracker();
                    activity.discoveredNode = (new SolarNet()).new DiscoveredNode();
                    activity.requestQueueAdd(request);
                    // Resetting to "0" makes the "100" check in SettingsHandler wait for progress
                    // from this request.
                    activity.percentage = "0";
                    swipeRefresh = true;
                }
                else {
                    makeToast("Not connected");
                    // Nothing was queued, so the spinner is stopped at once instead of waiting for
                    // the timeout.
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        imageViewDeviceStatus = (ImageView) view.findViewById(R.id.imageViewDeviceStatus);
        // When connected, each of the five listed tracker types copies address, south, mode,
        // orientation and the three error values into activity.tracker and connects with the
        // matching StartActivity constant. Any other type, including 1 (shown as SunEye), falls to
        // default and does nothing.
        imageViewDeviceStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(activity.bluetooth.isBleConnected()) {

                    switch (tracker.type) {
                        case SolarNet.SUNFLOWER_20:
                            activity.tracker.addr = tracker.addr;
                            // trackerRequest.addr is set as well as tracker.addr, so requests
                            // built by the activity target the chosen device.
                            activity.trackerRequest.addr = tracker.addr;
                            activity.tracker.south = tracker.south;
                            activity.tracker.mode = tracker.mode;
                            activity.tracker.orientation = tracker.orientation;
                            activity.tracker.errorAzimuth = tracker.errorAzimuth;
                            activity.tracker.errorTilt1 = tracker.errorTilt1;
                            activity.tracker.errorTilt2 = tracker.errorTilt2;
                            activity.connectToDevice(StartActivity.SUN_FLOWER_20);
                            break;
                        case SolarNet.SUNFLOWER_40:
                            activity.tracker.addr = tracker.addr;
                            activity.trackerRequest.addr = tracker.addr;
                            activity.tracker.south = tracker.south;
                            activity.tracker.mode = tracker.mode;
                            activity.tracker.orientation = tracker.orientation;
                            activity.tracker.errorAzimuth = tracker.errorAzimuth;
                            activity.tracker.errorTilt1 = tracker.errorTilt1;
                            activity.tracker.errorTilt2 = tracker.errorTilt2;
                            activity.connectToDevice(StartActivity.SUN_FLOWER_40);
                            break;
                        case SolarNet.SUNFLOWER_46:
                            activity.tracker.addr = tracker.addr;
                            activity.trackerRequest.addr = tracker.addr;
                            activity.tracker.south = tracker.south;
                            activity.tracker.mode = tracker.mode;
                            activity.tracker.orientation = tracker.orientation;
                            activity.tracker.errorAzimuth = tracker.errorAzimuth;
                            activity.tracker.errorTilt1 = tracker.errorTilt1;
                            activity.tracker.errorTilt2 = tracker.errorTilt2;
                            activity.connectToDevice(StartActivity.SUN_FLOWER_46);
                            break;
                        case SolarNet.SUNFLOWER_80:
                            activity.tracker.addr = tracker.addr;
                            activity.trackerRequest.addr = tracker.addr;
                            activity.tracker.south = tracker.south;
                            activity.tracker.mode = tracker.mode;
                            activity.tracker.orientation = tracker.orientation;
                            activity.tracker.errorAzimuth = tracker.errorAzimuth;
                            activity.tracker.errorTilt1 = tracker.errorTilt1;
                            activity.tracker.errorTilt2 = tracker.errorTilt2;
                            activity.connectToDevice(StartActivity.SUN_FLOWER_80);
                            break;
                        case SolarNet.SST_60:
                            activity.tracker.addr = tracker.addr;
                            activity.trackerRequest.addr = tracker.addr;
                            activity.tracker.south = tracker.south;
                            activity.tracker.mode = tracker.mode;
                            activity.tracker.orientation = tracker.orientation;
                            activity.tracker.errorAzimuth = tracker.errorAzimuth;
                            activity.tracker.errorTilt1 = tracker.errorTilt1;
                            activity.tracker.errorTilt2 = tracker.errorTilt2;
                            activity.connectToDevice(StartActivity.SST_60);
                            break;
                        default:
                            break;
                    }
                }
                else makeToast("Not connected");
            }
        });
        // The icon stays invisible until SettingsHandler decodes a valid identifier and sets the
        // alpha to 255.
        imageViewDeviceStatus.setImageAlpha(0);
        textViewDeviceType = (TextView) view.findViewById(R.id.textViewDeviceType);
        // Same behaviour as a tap on the status icon.
        textViewDeviceType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(activity.bluetooth.isBleConnected()) {

                    switch (tracker.type) {
                        case SolarNet.SUNFLOWER_20:
                            activity.tracker.addr = tracker.addr;
                            activity.trackerRequest.addr = tracker.addr;
                            activity.tracker.south = tracker.south;
                            activity.tracker.mode = tracker.mode;
                            activity.tracker.orientation = tracker.orientation;
                            activity.tracker.errorAzimuth = tracker.errorAzimuth;
                            activity.tracker.errorTilt1 = tracker.errorTilt1;
                            activity.tracker.errorTilt2 = tracker.errorTilt2;
                            activity.connectToDevice(StartActivity.SUN_FLOWER_20);
                            break;
                        case SolarNet.SUNFLOWER_40:
                            activity.tracker.addr = tracker.addr;
                            activity.trackerRequest.addr = tracker.addr;
                            activity.tracker.south = tracker.south;
                            activity.tracker.mode = tracker.mode;
                            activity.tracker.orientation = tracker.orientation;
                            activity.tracker.errorAzimuth = tracker.errorAzimuth;
                            activity.tracker.errorTilt1 = tracker.errorTilt1;
                            activity.tracker.errorTilt2 = tracker.errorTilt2;
                            activity.connectToDevice(StartActivity.SUN_FLOWER_40);
                            break;
                        case SolarNet.SUNFLOWER_46:
                            activity.tracker.addr = tracker.addr;
                            activity.trackerRequest.addr = tracker.addr;
                            activity.tracker.south = tracker.south;
                            activity.tracker.mode = tracker.mode;
                            activity.tracker.orientation = tracker.orientation;
                            activity.tracker.errorAzimuth = tracker.errorAzimuth;
                            activity.tracker.errorTilt1 = tracker.errorTilt1;
                            activity.tracker.errorTilt2 = tracker.errorTilt2;
                            activity.connectToDevice(StartActivity.SUN_FLOWER_46);
                            break;
                        case SolarNet.SUNFLOWER_80:
                            activity.tracker.addr = tracker.addr;
                            activity.trackerRequest.addr = tracker.addr;
                            activity.tracker.south = tracker.south;
                            activity.tracker.mode = tracker.mode;
                            activity.tracker.orientation = tracker.orientation;
                            activity.tracker.errorAzimuth = tracker.errorAzimuth;
                            activity.tracker.errorTilt1 = tracker.errorTilt1;
                            activity.tracker.errorTilt2 = tracker.errorTilt2;
                            activity.connectToDevice(StartActivity.SUN_FLOWER_80);
                            break;
                        case SolarNet.SST_60:
                            activity.tracker.addr = tracker.addr;
                            activity.trackerRequest.addr = tracker.addr;
                            activity.tracker.south = tracker.south;
                            activity.tracker.mode = tracker.mode;
                            activity.tracker.orientation = tracker.orientation;
                            activity.tracker.errorAzimuth = tracker.errorAzimuth;
                            activity.tracker.errorTilt1 = tracker.errorTilt1;
                            activity.tracker.errorTilt2 = tracker.errorTilt2;
                            activity.connectToDevice(StartActivity.SST_60);
                            break;
                        default:
                            break;
                    }
                }
                else makeToast("Not connected");
            }
        });
        textViewDeviceType.setText("");
        textViewDeviceAddress = (TextView) view.findViewById(R.id.textViewDeviceAddress);
        // Only opens the address dialog; the new address is handled in onYesClickAddress.
        textViewDeviceAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(activity.bluetooth.isBleConnected()) {

                    showDialogSetAddress();
                }
                else makeToast("Not connected");
            }
        });
        textViewDeviceAddress.setText("");

        // Gives the click handlers and showDialogSetAddress a non-null tracker before the first
        // decode.
        tracker = (new SolarNet()). new Tracker();

        // Both handlers are built on the main thread here, so they use its Looper and their
        // handleMessage runs on the UI thread. The flag is set before start so the run loop does
        // not end on its first check.
        handlerRequest = new RequestHandler();
        handlerSettings = new SettingsHandler();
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
        // Clearing threadSettingsGoing stops SettingsThread after its current sleep.
        request = 0;
        workParamTimer = DATA_PAUSE;
        threadSettingsGoing = false;
        Log.d(LOG_TAG, "SettingsFragmentFind: onDetach");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(LOG_TAG, "SettingsFragmentFind: onPause");
    }

    //---Address---
    private void showDialogSetAddress() {
        // The current decoded address is passed as decimal text, so addr 10 becomes "10".
        SetAddressFragmentDialog setAddressFragmentDialog = new SetAddressFragmentDialog();
        setAddressFragmentDialog.setTargetFragment(this, 0);
        Bundle bundle = new Bundle();
        bundle.putString("address", String.valueOf(tracker.addr));
        setAddressFragmentDialog.setArguments(bundle);
        setAddressFragmentDialog.show(getFragmentManager(), "Title!");
    }

    @Override
    public void onYesClickAddress(String address) {
        if(activity.bluetooth.isBleConnected()) {
            activity.trackerRequest.addr = Integer.valueOf(address);
            request = SolarNet.SET_DEVICE_ADDRESS_REQUEST;
            activity.requestQueueSet(request);
            activity.percentage = "0";
            // The dialog opens at 0; each later tick copies activity.percentage into its
            // arguments.
            showDialogProgress("0");
        }
    }

    @Override
    public void onNoClickAddress() {
    }

    /**
     * Builds a fresh dialog on each call and replaces the field, so older instances no longer
     * receive progress updates.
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
     * Writes only into a dialog that is currently added. The catch covers a dialog whose arguments
     * are null.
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


    @Override
    public void onNoAnswer() {
        bundle.putString(MSG_KEY, "Error");
        msg = handlerRequest.obtainMessage();
        msg.setData(bundle);
        handlerRequest.sendMessage(msg);
        activity.removeAllRequests();
    }


    /**
     * Ignores the message it is given and reads the shared bundle field instead. If two error
     * messages are queued, the second finds the bundle already cleared and shows nothing.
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

    /**
     * Runs once per tick on the main thread. It handles the one-shot FIND switch, advances the
     * swipe timeout, forwards progress to the dialog, decodes the identifier and refreshes every
     * label.
     */
    private class SettingsHandler extends Handler {
        public void handleMessage(Message msg) {
            String nodeIdentifier = "";
            // changeDevice is cleared first, so this reset and its progress dialog happen only
            // once per FIND signal.
            if(activity.changeDevice.equals(StartActivity.FIND)) {
                activity.changeDevice = "";
                showDialogProgress("0");
                textViewDeviceType.setText("");
                textViewDeviceAddress.setText("");
                tracker = (new SolarNet()). new Tracker();
                activity.discoveredNode = (new SolarNet()). new DiscoveredNode();
                imageViewDeviceStatus.setImageAlpha(0);
            }
//------SwipeRefresh------------------------------------------------------------------------------
            if(swipeRefresh && (swipeRefreshTimer < SWIPE_REFRESH_TIMEOUT)) swipeRefreshTimer++;
            // Copies the shared progress into the open dialog on every tick, whether or not a
            // swipe is running. Before this, the timer has gone up by one only while a swipe is
            // active, and it stops at SWIPE_REFRESH_TIMEOUT.
            putDataDialogProgress(activity.percentage);
            // Completion is checked before the timeout, and it resets the timer to 0. So if
            // progress reaches "100" on the 150th tick, no error is reported.
            if(activity.percentage.equals("100") && swipeRefresh) {
                mSwipeRefreshLayout.setRefreshing(false);
                swipeRefresh = false;
                swipeRefreshTimer = 0;
            }
            // Example: a swipe whose progress never reads "100" reaches 150 ticks. The spinner
            // then stops and "Error" goes through RequestHandler as a toast, which also sets
            // request to 0.
            if(swipeRefreshTimer == SWIPE_REFRESH_TIMEOUT) {
                mSwipeRefreshLayout.setRefreshing(false);
                swipeRefresh = false;
                swipeRefreshTimer = 0;
                bundle.putString(MSG_KEY, "Error");
                Message message = handlerRequest.obtainMessage();
                message.setData(bundle);
                handlerRequest.sendMessage(message);
            }
//--------------------------------------------------------------------------------------------------
            for(int j = 0; j < 20 && activity.discoveredNode.nodeIdentifier[j] != 0; j++) {
                nodeIdentifier = nodeIdentifier.concat(String.valueOf((char) activity.discoveredNode.nodeIdentifier[j]));
            }

            // Only a 12-character identifier whose first ten characters are hex digits is decoded.
            // For "02" + "00A" + "000" + "B4" + "1F" the type is 2, the address is 10, the three
            // error digits are 0, south is 0xB4 = 180, mode is 201 and the orientation is 255.
            if(nodeIdentifier.length() == 12 && nodeIdentifier.substring(0, 10).matches("[0-9A-Fa-f]+")) {

                // Characters 0 and 1 form the type as two hex digits.
                tracker.type = Integer.parseInt(String.valueOf(nodeIdentifier.charAt(0)).concat(String.valueOf(nodeIdentifier.charAt(1))), 16);
                // Characters 2 to 4 form the address as three hex digits, so it ranges from 0 to
                // 0xFFF; "00A" gives 10.
                tracker.addr = Integer.parseInt(String.valueOf(nodeIdentifier.charAt(2)).concat(String.valueOf(nodeIdentifier.charAt(3))).concat(String.valueOf(nodeIdentifier.charAt(4))), 16);
                // Characters 5, 6 and 7 each hold one hex digit from 0 to 15. The status icon
                // compares them with DRIVER_OK and DRIVER_RELOAD.
                tracker.errorAzimuth = Integer.parseInt(String.valueOf(nodeIdentifier.charAt(5)), 16);
                tracker.errorTilt1 = Integer.parseInt(String.valueOf(nodeIdentifier.charAt(6)), 16);
                tracker.errorTilt2 = Integer.parseInt(String.valueOf(nodeIdentifier.charAt(7)), 16);
                // Characters 8 and 9 give south, from 0 to 255. The value 0xFF turns the status
                // icon to a warning.
                tracker.south = Integer.parseInt(String.valueOf(nodeIdentifier.charAt(8)).concat(String.valueOf(nodeIdentifier.charAt(9))), 16);
                // character 10 of the identifier encodes the tracker mode
                switch (nodeIdentifier.charAt(10)) {
                    // Characters 10 and 11 are not covered by the hex check. A mode character of
                    // '5', '7' to '9' or any other value hits default and leaves tracker.mode as
                    // it was after the last successful decode.
                    case '0':
                        tracker.mode = SolarNet.NORMAL_MODE;
                        break;
                    case '1':
                        tracker.mode = SolarNet.MANUAL_MODE;
                        break;
                    case '2':
                        tracker.mode = SolarNet.CALIBRATION_MODE;
                        break;
                    case '3':
                        tracker.mode = SolarNet.ERROR_CONFIG_MODE_0;
                        break;
                    case '4':
                        tracker.mode = SolarNet.ERROR_CONFIG_MODE_1;
                        break;
                    case '6':
                        tracker.mode = SolarNet.UNCALIBRATED_MODE;
                        break;
                    default:
                        break;
                }
                // the last character encodes the orientation
                if(nodeIdentifier.charAt(11) == 'F') tracker.orientation = SolarNet.EAST_ORIENT;
                else tracker.orientation = SolarNet.WEST_ORIENT;

                // Before this, character 11 has set the orientation: only an uppercase 'F' gives
                // east, so 'f' or any other character gives west. Type 1 shows SunEye with no
                // address, the five listed types show a label and their address, and any other
                // type blanks both labels.
                switch (tracker.type) {
                    case 1:
                        textViewDeviceType.setText("".concat("SunEye"));
                        textViewDeviceAddress.setText("");
                        break;
                    case SolarNet.SUNFLOWER_20:
                        textViewDeviceType.setText("".concat("AS-20"));
                        // 0xFFF (4095) is the largest three-hex-digit address and is shown as
                        // "n/a"; other addresses are shown in decimal followed by three spaces.
                        if(tracker.addr == 0xFFF) textViewDeviceAddress.setText("n/a".concat("   "));
                        else textViewDeviceAddress.setText(String.valueOf(tracker.addr).concat("   "));
                        break;
                    case SolarNet.SUNFLOWER_40:
                        textViewDeviceType.setText("".concat("AS-40"));
                        if(tracker.addr == 0xFFF) textViewDeviceAddress.setText("n/a".concat("   "));
                        else textViewDeviceAddress.setText(String.valueOf(tracker.addr).concat("   "));
                        break;
                    case SolarNet.SUNFLOWER_46:
                        textViewDeviceType.setText("".concat("AS-46"));
                        if(tracker.addr == 0xFFF) textViewDeviceAddress.setText("n/a".concat("   "));
                        else textViewDeviceAddress.setText(String.valueOf(tracker.addr).concat("   "));
                        break;
                    case SolarNet.SUNFLOWER_80:
                        textViewDeviceType.setText("".concat("AS-80"));
                        if(tracker.addr == 0xFFF) textViewDeviceAddress.setText("n/a".concat("   "));
                        else textViewDeviceAddress.setText(String.valueOf(tracker.addr).concat("   "));
                        break;
                    case SolarNet.SST_60:
                        textViewDeviceType.setText("".concat("SST-60"));
                        if(tracker.addr == 0xFFF) textViewDeviceAddress.setText("n/a".concat("   "));
                        else textViewDeviceAddress.setText(String.valueOf(tracker.addr).concat("   "));
                        break;
                    default:
                        textViewDeviceType.setText("");
                        textViewDeviceAddress.setText("");
                        break;
                }

                // The OK icon needs all three drivers equal to DRIVER_OK and south other than
                // 0xFF. Otherwise a warning is set for south 0xFF or any DRIVER_RELOAD, and any
                // driver value that is neither OK nor RELOAD then overrides it with the error
                // icon. Example: azimuth RELOAD and tilt1 equal to 5 (neither OK nor RELOAD) shows
                // the error icon.
                if((tracker.errorAzimuth == SolarNet.DRIVER_OK) && (tracker.errorTilt1 == SolarNet.DRIVER_OK) && (tracker.errorTilt2 == SolarNet.DRIVER_OK) && (tracker.south != 0xFF))
                    imageViewDeviceStatus.setImageResource(R.drawable.ok64);
                else {
                    // Every case that reaches this branch sets one of the two icons: south 0xFF or
                    // a RELOAD gives the warning here, and any other non-OK driver value gives the
                    // error icon below.
                    if((tracker.south == 0xFF) || (tracker.errorAzimuth == SolarNet.DRIVER_RELOAD) || (tracker.errorTilt1 == SolarNet.DRIVER_RELOAD) || (tracker.errorTilt2 == SolarNet.DRIVER_RELOAD))
                        imageViewDeviceStatus.setImageResource(R.drawable.warning64);
                    if((tracker.errorAzimuth != SolarNet.DRIVER_OK) && (tracker.errorAzimuth != SolarNet.DRIVER_RELOAD)) imageViewDeviceStatus.setImageResource(R.drawable.error64);
                    if((tracker.errorTilt1 != SolarNet.DRIVER_OK) && (tracker.errorTilt1 != SolarNet.DRIVER_RELOAD)) imageViewDeviceStatus.setImageResource(R.drawable.error64);
                    if((tracker.errorTilt2 != SolarNet.DRIVER_OK) && (tracker.errorTilt2 != SolarNet.DRIVER_RELOAD)) imageViewDeviceStatus.setImageResource(R.drawable.error64);
                }
                // Makes the icon visible once a valid identifier has been decoded.
                imageViewDeviceStatus.setImageAlpha(255);
            }
            else {
                // Only tracker is replaced here; the labels and icon keep their last content.
                tracker =  new SolarNet().new Tracker();
            }
            // RSSI, MAC, network address and type identifier are refreshed on every tick, whether
            // or not the identifier decoded.
            textViewRssi.setText("RSSI: ".concat(String.valueOf(activity.discoveredNode.rssi)));
            // Eight parts joined by colons, with no zero padding: a part equal to 10 prints as
            // "a", not "0a".
            textViewMacAddr.setText("MAC address: ".concat(Integer.toHexString(activity.discoveredNode.macAddr[0]))
                    .concat(":").concat(Integer.toHexString(activity.discoveredNode.macAddr[1]))
                    .concat(":").concat(Integer.toHexString(activity.discoveredNode.macAddr[2]))
                    .concat(":").concat(Integer.toHexString(activity.discoveredNode.macAddr[3]))
                    .concat(":").concat(Integer.toHexString(activity.discoveredNode.macAddr[4]))
                    .concat(":").concat(Integer.toHexString(activity.discoveredNode.macAddr[5]))
                    .concat(":").concat(Integer.toHexString(activity.discoveredNode.macAddr[6]))
                    .concat(":").concat(Integer.toHexString(activity.discoveredNode.macAddr[7])));
            // The two network address parts are formatted the same way, for example "NET address:
            // 1:ff".
            textViewNetAddr.setText("NET address: ".concat(Integer.toHexString(activity.discoveredNode.netAddr[0]))
                    .concat(":").concat(Integer.toHexString(activity.discoveredNode.netAddr[1])));
            textViewNodeIdentifier.setText("Node Identifier: ".concat(nodeIdentifier));
            // The device type identifier is shown in hex, also without padding.
            textViewDeviceTypeIdentifier.setText("Device type identifier: ".concat(Integer.toHexString(activity.discoveredNode.deviceTypeIdentifier)));
        }
    }

    /**
     * Builds a toast from the custom_toast layout with white text at the top of the screen. It is
     * called from listeners and handlers that run on the main thread.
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
}
