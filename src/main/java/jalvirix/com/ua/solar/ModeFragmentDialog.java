/*
 * Lets the user pick one of three SolarNet modes from a spinner that opens at the mode given in
 * the "mode" argument, and reports the pick to the target fragment through ModeFragmentListener.
 * Set maps the spinner position back to a mode constant before reporting. Cancel reports a cancel,
 * and both buttons close the dialog.
 */
package jalvirix.com.ua.solar;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Spinner;

public class ModeFragmentDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().setTitle(" ");
        try {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        catch (NullPointerException e) {
            getDialog().setTitle("Mode");
            e.printStackTrace();
        }
        View v = inflater.inflate(R.layout.fragment_dialog_mode, null);
        spinnerMode = (Spinner) v.findViewById(R.id.spinnerMode);

        Bundle args = getArguments();
        if (args != null) {
            // Bundle.getInt yields 0 when the key is missing.
            mode = args.getInt("mode");
        }

        int spinnerPosition = 0;
        // Spinner positions 0, 1 and 2 stand for normal, manual and calibration mode; a mode
        // outside these three opens at position 0.
        switch (mode) {
            case SolarNet.NORMAL_MODE:
                spinnerPosition = 0;
                break;
            case SolarNet.MANUAL_MODE:
                spinnerPosition = 1;
                break;
            case SolarNet.CALIBRATION_MODE:
                spinnerPosition = 2;
                break;
        }
        spinnerMode.setSelection(spinnerPosition);

        try {
            // The caller must set a target fragment that implements ModeFragmentListener before
            // showing the dialog, or creation throws.
            callback = (ModeFragmentListener) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
        }

        buttonSet = (Button) v.findViewById(R.id.buttonSet);
        buttonSet.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A position outside 0 to 2 leaves mode unchanged, so the mode the dialog opened
                // with is reported.
                switch(spinnerMode.getSelectedItemPosition()){
                    case 0:
                        mode = SolarNet.NORMAL_MODE;
                        break;
                    case 1:
                        mode = SolarNet.MANUAL_MODE;
                        break;
                    case 2:
                        mode = SolarNet.CALIBRATION_MODE;
                        break;
                }
                callback.onYesClickMode(mode);
                dismiss();
            }
        });

        buttonCancel = (Button) v.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                callback.onNoClickMode();
                dismiss();
            }
        });

        return v;
    }

    private ModeFragmentListener callback;
    final String LOG_TAG = "myLogs";
    Button buttonSet, buttonCancel;
    Spinner spinnerMode;
    /**
     * Defaults to normal mode when no arguments are given.
     */
    Integer mode = SolarNet.NORMAL_MODE;
}
