/*
 * Shows a dialog that asks for a south value, prefilled from the "south" argument. A whole number
 * below 180 goes to the target fragment's SouthFragmentListener as typed, larger numbers go as
 * "180", and Cancel calls onNoClickSouth. Both buttons hide the keyboard and dismiss the dialog.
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

public class SouthFragmentDialog extends DialogFragment {

    final String LOG_TAG = "myLogs";

    EditText editTextSouth;

    Button buttonSet, buttonCancel;

    String south = "";

    private SouthFragmentListener callback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().setTitle(" ");
        try {
            // Removing the title bar may fail on a missing window. The blank title set above then
            // stays.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (NullPointerException e){
            getDialog().setTitle(" ");
            e.printStackTrace();
        }

        View v = inflater.inflate(R.layout.fragment_dialog_south, null);
        editTextSouth = (EditText) v.findViewById(R.id.editTextSouth);

        //Установка текущего значения
        Bundle args = getArguments();
        if (args != null) {
            south = args.getString("south");
            if (south != null) {
                // "0", "255" and "n/a" become an empty field, so the user types a fresh value.
                if (south.equals("0") || south.equals("255")) south = "";
                if (south.equals("n/a")) south = "";
            }
            else south = "";
        }

        editTextSouth.setText(south);

        editTextSouth.requestFocus();
        showKeyboard();

        try{
            // The caller must set a target fragment. If that target does not implement
            // SouthFragmentListener, the cast fails with this message.
            callback = (SouthFragmentListener) getTargetFragment();
        } catch(ClassCastException e){
            throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
        }

        buttonSet = (Button) v.findViewById(R.id.buttonSet);
        buttonSet.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //если пустое поле ничего не делать
                if (editTextSouth.getText().toString().matches("\\d{1,9}")) {
                    // Values of 180 or more are capped and sent as "180". An empty field, or one
                    // that is no number of up to nine digits, sends nothing.
                    if (Integer.valueOf(editTextSouth.getText().toString()) < 180) {
                        callback.onYesClickSouth(editTextSouth.getText().toString());
                    } else {
                        callback.onYesClickSouth("180");
                    }
                }
                // Runs whether or not a value was sent.
                hideKeyboard();
                dismiss();
            }
        });

        buttonCancel = (Button) v.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                callback.onNoClickSouth();
                hideKeyboard();
                dismiss();
            }
        });

        return v;
    }

    private void showKeyboard() {
            try {
                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            } catch (NullPointerException e){
                e.printStackTrace();
            }
        }

    private void hideKeyboard() {
        try {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } catch (NullPointerException e){
            e.printStackTrace();
        }
    }
}
