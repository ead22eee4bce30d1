/*
 * Lets the user edit a numeric address and reports the choice to the fragment set as this dialog's
 * target. onCreateView fills the field from the "address" argument, focuses it and asks for the
 * soft keyboard, then casts the target fragment to SetAddressFragmentListener. Set forwards the
 * text through onYesClickAddress only when it is one to nine digits, and Cancel calls
 * onNoClickAddress. Both buttons hide the keyboard and then dismiss, so the listener gets at most
 * one call per dialog.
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

public class SetAddressFragmentDialog extends DialogFragment {

    // Constants
    final String LOG_TAG = "myLogs";

    // Dialog
    StartActivity activity;
    EditText editTextAddress;

    private String address = "";
    Button buttonSet;
    Button buttonCancel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        getDialog().setTitle(" ");
        try {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        } catch (NullPointerException e) {
            getDialog().setTitle("Address");
            e.printStackTrace();
        }
        View v = inflater.inflate(R.layout.fragment_dialog_set_address, null);

        // Set address
        editTextAddress = (EditText)v.findViewById(R.id.editTextAddress);

        activity = (StartActivity)getActivity();

        Bundle bundle_set_address = getArguments();
        // With no arguments the field keeps its initial empty string.
        if (bundle_set_address!=null){
            address = bundle_set_address.getString("address");

            // A null value and the markers "0", "n/a" and "4095" all become an empty field; for
            // example "4095" shows as blank, while "12" is shown as is.
            if (address != null) {
                if (address.equals("0")) address = "";
                if (address.equals("n/a")) address = "";
                if (address.equals("4095")) address = "";
            } else address = "";
        }

        editTextAddress.setText(address);
        editTextAddress.requestFocus();
        // The field takes focus first so the keyboard that this requests types into it.
        showKeyboard();

        try {
            callback = (SetAddressFragmentListener) getTargetFragment();
        }
        catch (ClassCastException e) {
            throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
        }


        buttonSet = (Button) v.findViewById(R.id.buttonSet);
        buttonSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty entry, or one that is no number of up to nine digits, sends no callback
                // at all; the dialog just closes, unlike Cancel, which always reports
                // onNoClickAddress.
                if(editTextAddress.getText().toString().matches("\\d{1,9}")){
                    callback.onYesClickAddress(editTextAddress.getText().toString());
                }
                // Runs before dismiss so getDialog() still has a window whose input mode can be
                // changed.
                hideKeyboard();
                dismiss();
            }
        });

        buttonCancel = (Button) v.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    // Cancel reports to the listener whatever the field holds.
                    callback.onNoClickAddress();
                    hideKeyboard();
                    dismiss();
            }
        });

        return v;
    }

    /**
     * Sets the dialog window to always show the soft keyboard; with no dialog or window, the
     * NullPointerException is only logged.
     */
    private void showKeyboard(){
        try{
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    /**
     * Same as showKeyboard, but with the mode that keeps the keyboard hidden.
     */
    private void hideKeyboard(){
        try{
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    // Callback
    private SetAddressFragmentListener callback;
}
