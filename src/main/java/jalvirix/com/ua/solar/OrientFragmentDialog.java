/*
 * Lets the user choose east or west orientation from a spinner that opens at the value in the
 * "orient" argument, and reports the choice to the target fragment through OrientFragmentListener.
 * Set turns the spinner position back into a SolarNet constant before reporting. Cancel reports a
 * cancel, and both buttons close the dialog.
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

public class OrientFragmentDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().setTitle(" ");
        try {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        catch (NullPointerException e) {
            getDialog().setTitle("Orient");
            e.printStackTrace();
        }
        View v = inflater.inflate(R.layout.fragment_dialog_orient, null);
        spinnerOrient = (Spinner) v.findViewById(R.id.spinnerOrient);

        Bundle args = getArguments();
        if (args != null) {
            // Bundle.getInt yields 0 when the key is missing.
            orient = args.getInt("orient");
        }

        int spinnerPosition = 0;
        // Position 0 is east and position 1 is west; any other orient value opens at position 0.
        switch (orient) {
            case SolarNet.EAST_ORIENT:
                spinnerPosition = 0;
                break;
            case SolarNet.WEST_ORIENT:
                spinnerPosition = 1;
                break;
        }
        spinnerOrient.setSelection(spinnerPosition);

        try {
            // The caller must set a target fragment that implements OrientFragmentListener before
            // showing the dialog, or creation throws.
            callback = (OrientFragmentListener) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
        }

        buttonSet = (Button) v.findViewById(R.id.buttonSet);
        buttonSet.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A position other than 0 or 1 keeps the orient the dialog opened with.
                switch(spinnerOrient.getSelectedItemPosition()){
                    case 0:
                        orient = SolarNet.EAST_ORIENT;
                        break;
                    case 1:
                        orient = SolarNet.WEST_ORIENT;
                        break;
                }
                callback.onYesClickOrient(orient);
                dismiss();
            }
        });

        buttonCancel = (Button) v.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                callback.onNoClickOrient();
                dismiss();
            }
        });

        return v;
    }

    private OrientFragmentListener callback;
    final String LOG_TAG = "myLogs";
    Button buttonSet, buttonCancel;
    Spinner spinnerOrient;
    /**
     * Defaults to east when no arguments are given.
     */
    Integer orient = SolarNet.EAST_ORIENT;
}
