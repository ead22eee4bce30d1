/*
 * Shows a text field filled from the "address" argument, lets the user edit it, and reports the
 * result to the target fragment through AddressFragmentListener. Set passes the text on only when
 * it is one to nine digits. Cancel always reports a cancel. Both buttons hide the keyboard before
 * closing. The target fragment must be set before the dialog is shown, because onCreateView casts
 * the callback from it.
 */
package jalvirix.com.ua.solar;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

public class AddressFragmentDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().setTitle(" ");
        try {
            // Hides the title bar; if the dialog has no window, the caught exception leaves a
            // visible "Address" title instead.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        catch (NullPointerException e) {
            getDialog().setTitle("Address");
            e.printStackTrace();
        }
        View v = inflater.inflate(R.layout.fragment_dialog_address, null);
        editTextAddress = (EditText) v.findViewById(R.id.editTextAddress);

        activity = (StartActivity)getActivity();

        Bundle args = getArguments();
        if (args != null) {
            address = args.getString("address");
            if (address != null){
                // The values "0", "n/a" and "4095" open as an empty field rather than as an
                // address: an argument of "4095" shows blank, while "12" shows as 12.
                if (address.equals("0")) address = "";
                if (address.equals("n/a")) address = "";
                if (address.equals("4095")) address = "";
            }
            else address = "";
        }
        editTextAddress.setText(address);
        editTextAddress.requestFocus();
        showKeyboard();

        try {
            // A target that does not implement the listener ends creation with a
            // ClassCastException.
            callback = (AddressFragmentListener) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
        }

        buttonSet = (Button) v.findViewById(R.id.buttonSet);
        buttonSet.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty field, or one that is no number of up to nine digits, sends nothing to
                // the callback, but the dialog still closes.
                if (editTextAddress.getText().toString().matches("\\d{1,9}"))
                    callback.onYesClickAddress(editTextAddress.getText().toString());
                hideKeyboard();
                dismiss();
            }
        });

        buttonCancel = (Button) v.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                callback.onNoClickAddress();
                hideKeyboard();
                dismiss();
            }
        });

        return v;
    }

    private void showKeyboard() {
        try {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void hideKeyboard() {
        try {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }
    }


    StartActivity activity;
    private AddressFragmentListener callback;
    final String LOG_TAG = "myLogs";
    Button buttonSet, buttonCancel;
    EditText editTextAddress;
    /**
     * Starts empty so that setText still gets a value when no argument bundle is given.
     */
    private String address = "";
}
