/*
 * Offers three device choices as pictures and reports the chosen one to the hosting activity,
 * which must implement DeviceFragmentListener. The sensor and find pictures report at once and
 * close. The tracker picture first opens AddressFragmentDialog with this dialog as its target.
 * Only when that address is accepted does onYesClickAddress reset the activity's tracker state,
 * queue a request, and then report the tracker and close. The chosen device is kept in a field
 * between those two steps.
 */
package jalvirix.com.ua.solar;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ScrollView;

public class DeviceFragmentDialog extends DialogFragment implements AddressFragmentListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().setTitle(" ");
        try {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        catch (NullPointerException e) {
            getDialog().setTitle("Device");
            e.printStackTrace();
        }

        View v = inflater.inflate(R.layout.fragment_dialog_device_2, null);

        activity = (StartActivity)getActivity();

        scrollViewDevice = (ScrollView) v.findViewById(R.id.scrollViewDevice);

        imageViewSensor = (ImageView) v.findViewById(R.id.imageViewSensor);
        imageViewSensor.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                device = StartActivity.SUN_EYE;
                callback.onYesClickDevice(device);
                dismiss();
            }});

        imageViewTracker = (ImageView) v.findViewById(R.id.imageViewTracker);
        imageViewTracker.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Kept so that onYesClickAddress can report the tracker once the address comes
                // back; this dialog stays open in the meantime.
                device = StartActivity.TRACKER;
                showDialogAddress();
            }});

        imageViewFind = (ImageView) v.findViewById(R.id.imageViewFind);
        imageViewFind.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                device = StartActivity.FIND;
                callback.onYesClickDevice(device);
                dismiss();
            }});

        Bundle args = getArguments();
        if (args != null) {
            device = args.getString("device");
            if (device == null) device = "";
        }

        try {
            callback = (DeviceFragmentListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
        }

        return v;
    }


    private void showDialogAddress(){

        AddressFragmentDialog dialog = new AddressFragmentDialog();
        // Makes this dialog the address dialog's target, which is where that dialog looks up its
        // listener.
        dialog.setTargetFragment(this, 0);

        Bundle bundle = new Bundle();
        // The current tracker address goes in as text; the address dialog blanks it when it is
        // "0", "n/a" or "4095".
        bundle.putString("address", String.valueOf(activity.tracker.addr));
        dialog.setArguments(bundle);
        dialog.show(getFragmentManager(), "Title!");
    }


    // Если пользователь нажимает ОК, передаем ответ
    @Override
    public void onYesClickAddress(final String address) {

        // Without a Bluetooth LE connection the answer is dropped and this dialog stays open.
        if (activity.bluetooth.isBleConnected()) {
            activity.tracker = new SolarNet().new Tracker();
            activity.trackerRequest = new SolarNet().new Tracker();

            // The address dialog passes only one to nine digits, which always fits an int.
            activity.trackerRequest.addr = Integer.valueOf(address);

            // Addresses below 255 queue request 1 and all others queue 101: "254" gives 1, "255"
            // gives 101.
            if(activity.trackerRequest.addr < 0xff)
                activity.requestQueueSet(1);
            else
                activity.requestQueueSet(101);

            activity.percentage = "0";

            callback.onYesClickDevice(device);
            dismiss();
        }
    }

    @Override
    public void onNoClickAddress() {

    }

    StartActivity activity;
    private DeviceFragmentListener callback;
    final String LOG_TAG = "myLogs";
    ImageView imageViewFind, imageViewSensor, imageViewTracker;
    ScrollView scrollViewDevice;
    String device = "Unknown";
}
