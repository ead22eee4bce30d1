/*
 * Shows an editable network value filled from the "network" argument and reports the outcome to
 * the hosting activity through NetworkFragmentListener. Set passes the text on only when it is one
 * to nine digits. Cancel reports a cancel, and both buttons hide the keyboard and close. The
 * buttonPushed flag, raised by either button, is what onDetach checks before reporting anything
 * itself.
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

public class NetworkFragmentDialog extends DialogFragment {
    private static final String LOG_TAG = "myLogs";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().setTitle(" ");
        try {
            // If the dialog has no window, the caught exception leaves a visible "Network" title
            // instead.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        catch (NullPointerException e) {
            getDialog().setTitle("Network");
            e.printStackTrace();
        }
        View v = inflater.inflate(R.layout.fragment_dialog_network, null);
        activity = (StartActivity)getActivity();
        editTextNetwork = (EditText) v.findViewById(R.id.editTextNetwork);

        Bundle args = getArguments();
        if (args != null) {
            network = args.getString("network");
            if (network != null){
                // A value of "0" opens as an empty field, and so does a missing value.
                if (network.equals("0")) network = "";
            }
            else network = "";
        }
        editTextNetwork.setText(network);
        editTextNetwork.requestFocus();
        showKeyboard();

        try {
            // The listener here is the activity rather than a target fragment; an activity that
            // does not implement NetworkFragmentListener makes creation throw.
            callback = (NetworkFragmentListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
        }

        buttonSet = (Button) v.findViewById(R.id.buttonSet);
        buttonSet.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Raised before dismiss so that onDetach does not report a second answer.
                buttonPushed = true;
                // An empty field, or one that is no number of up to nine digits, sends nothing to
                // the callback, but the dialog still closes.
                if (editTextNetwork.getText().toString().matches("\\d{1,9}"))
                    callback.onYesClickNetwork(editTextNetwork.getText().toString());
                hideKeyboard();
                dismiss();
            }
        });

        buttonCancel = (Button) v.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                buttonPushed = true;
                callback.onNoClickNetwork();
                hideKeyboard();
                dismiss();
            }
        });

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Closing the dialog without a button, e.g. with back, is reported as a cancel so the
        // activity always gets an answer; a dialog detached with its activity (destroyed or
        // recreated) is not removed and reports nothing.
        if(!buttonPushed && isRemoving()) {
            callback.onNoClickNetwork();
            hideKeyboard();
            dismiss();
        }
    }

    /**
     * Forces the soft keyboard up for the field focused in onCreateView; a missing window is
     * logged and skipped.
     */
    private void showKeyboard() {
        try {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by both buttons and by onDetach so that the keyboard forced up on open is put away; a
     * missing window is logged and skipped.
     */
    private void hideKeyboard() {
        try {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }
    }


    StartActivity activity;
    private NetworkFragmentListener callback;
    Button buttonSet, buttonCancel;
    private EditText editTextNetwork;
    private String network = "";
    /**
     * Stays false until Set or Cancel is pressed, and only onDetach reads it.
     */
    private boolean buttonPushed = false;
}
