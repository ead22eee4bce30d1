/*
 * Shows a one-field editor for a single named setting, chosen by the "setting" string in the
 * arguments bundle and prefilled from the "content" string. onCreateView inflates the layout for
 * that key, fills its EditText or Spinner, and wires the Set and Cancel buttons. The Set handler
 * checks the input for the current key. On success it passes the key and new value to the target
 * fragment's onYesClickSettings and dismisses; on failure it sets content to "error" and leaves
 * the dialog open. Cancel calls onNoClickSettings and dismisses, while the fields setting and
 * content carry state from creation into the click handlers.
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
import android.widget.Spinner;

public class SettingsFragmentDialog extends DialogFragment
{
    final String LOG_TAG = "myLogs";

    /**
     * Accepted values of the "setting" argument; each selects a layout in onCreateView and a
     * branch in the Set handler, and is passed back unchanged as the first callback argument.
     */
    private static final String PHONE         = "phone";
    private static final String PIN           = "pin";
    private static final String APN           = "apn";
    private static final String LOGIN         = "login";
    private static final String NUMBER_OF_TRACKERS = "number";
    private static final String TIME_ZONE     = "zone";
    private static final String MODE          = "mode";
    private static final String LATITUDE      = "latitude";
    private static final String LONGITUDE     = "longitude";
    private static final String INSTALLATION_DATE     = "date";
    private static final int VIBRATION_LENGTH = 100;

    /**
     * Target fragment cast to the listener in onCreateView; both button handlers report through
     * it.
     */
    private SettingsFragmentListener callback;


    /**
     * Key and current value read from the arguments; the Set handler overwrites content with the
     * new value or with "error".
     */
    private String setting  = "";
    private String content  = "";
    private int layoutId    = 0;

    /**
     * Widgets looked up from the inflated layout; only the one for the current setting is
     * assigned, the rest stay null.
     */
    Button buttonCancel;
    Button buttonSet;
    EditText editTextPhoneNumber;
    EditText editTextPin;
    EditText editTextApn;
    EditText editTextOwnerId;
    EditText editTextNumber;
    Spinner spinnerTimeZone;
    Spinner spinnerMode;
    EditText editTextLat;
    EditText editTextLongt;
    EditText editTextDate;

    public SettingsFragmentDialog()
    {

    }



    /**
     * The login layout is inflated first so the buttons are found even with no arguments, a null
     * key or value, or an unknown key; a matching case then replaces it with its own layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View view = null;
        // The blank title is set before requesting FEATURE_NO_TITLE, and again if that request
        // throws a NullPointerException, so a blank title remains either way.
        getDialog().setTitle(" ");
        try {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (NullPointerException e) {
            getDialog().setTitle(" ");
            e.printStackTrace();
        }

        view = inflater.inflate(R.layout.fragment_dialog_sensor_login, null);

        Bundle args = getArguments();

        if(args != null) // check if bundle is exist
        {
            setting = args.getString("setting");
            content = args.getString("content");

            if(setting != null && content != null)
            {
                if(content.equals("n/a")) // check if "n/a" is already exist in the label
                    {
                        content = "";
                    }
                // Each text case fills its field with the current value, focuses it and asks for
                // the soft keyboard; the two spinner cases do not show the keyboard.
                switch (setting)
                {
                    case LOGIN:
                        layoutId = R.layout.fragment_dialog_sensor_login;
                        view = inflater.inflate(layoutId, null);
                        editTextOwnerId = (EditText) view.findViewById(R.id.editTextOwnerId);
                        editTextOwnerId.setText(content);
                        editTextOwnerId.requestFocus();
                        showKeyboard();
                        break;

                    case LATITUDE:
                        layoutId = R.layout.fragment_dialog_sensor_lat;
                        view = inflater.inflate(layoutId, null);
                        editTextLat = (EditText) view.findViewById(R.id.editTextLat);
                        editTextLat.setText(content);
                        editTextLat.requestFocus();
                        showKeyboard();
                        break;

                    case LONGITUDE:
                        layoutId = R.layout.fragment_dialog_sensor_longt;
                        view = inflater.inflate(layoutId, null);
                        editTextLongt = (EditText) view.findViewById(R.id.editTextLongt);
                        editTextLongt.setText(content);
                        editTextLongt.requestFocus();
                        showKeyboard();
                        break;

                    case INSTALLATION_DATE:
                        layoutId = R.layout.fragment_dialog_sensor_date;
                        view = inflater.inflate(layoutId, null);
                        editTextDate = (EditText) view.findViewById(R.id.editTextDate);
                        editTextDate.setText(content);
                        editTextDate.requestFocus();
                        showKeyboard();
                        break;

                    case NUMBER_OF_TRACKERS:
                        layoutId = R.layout.fragment_dialog_sensor_number;
                        view = inflater.inflate(layoutId, null);
                        editTextNumber = (EditText) view.findViewById(R.id.editTextNumber);
                        editTextNumber.setText(content);
                        editTextNumber.requestFocus();
                        showKeyboard();
                        break;

                    case TIME_ZONE:
                        layoutId = R.layout.fragment_dialog_sensor_zone;
                        view = inflater.inflate(layoutId, null);
                        spinnerTimeZone = (Spinner) view.findViewById(R.id.spinnerTimeZone);

                        try
                        {
                            // Offsets -12..12 map to spinner positions 0..24, e.g. "3" selects 15
                            // and "-5" selects 7; out-of-range values select 12, which the Set
                            // handler reads back as 0.
                            if(Integer.valueOf(content) >= -12 && Integer.valueOf(content) <= 12)
                            {
                                spinnerTimeZone.setSelection(Integer.valueOf(content) + 12);
                            } else
                            spinnerTimeZone.setSelection(12);

                        } catch (NumberFormatException e)
                            {
                                // A non-numeric value, such as the "" produced from "n/a", also
                                // falls back to position 12.
                                spinnerTimeZone.setSelection(12);
                                e.printStackTrace();
                            }
                        break;

                    case MODE:
                        layoutId = R.layout.fragment_dialog_sensor_mode;
                        view = inflater.inflate(layoutId, null);
                        spinnerMode = (Spinner) view.findViewById(R.id.spinnerMode);

                        // Only the two known names preselect a position; any other value leaves
                        // the spinner at its layout default.
                        switch (content)
                        {
                            case "SunEye": spinnerMode.setSelection(0);
                                break;
                            case "Astronomic": spinnerMode.setSelection(1);
                                break;
                        }

                        break;

                    case PHONE:
                        layoutId = R.layout.fragment_dialog_sensor_phone;
                        view = inflater.inflate(layoutId, null);
                        editTextPhoneNumber = (EditText) view.findViewById(R.id.editTextPhoneNumber);
                        editTextPhoneNumber.setText(content);
                        editTextPhoneNumber.requestFocus();
                        showKeyboard();
                        break;

                    case PIN:
                        layoutId = R.layout.fragment_dialog_sensor_pin;
                        view = inflater.inflate(layoutId, null);
                        editTextPin = (EditText) view.findViewById(R.id.editTextPin);
                        editTextPin.setText(content);
                        editTextPin.requestFocus();
                        showKeyboard();
                        break;

                    case APN:
                        layoutId = R.layout.fragment_dialog_sensor_apn;
                        view = inflater.inflate(layoutId, null);
                        editTextApn = (EditText) view.findViewById(R.id.editTextApn);
                        editTextApn.setText(content);
                        editTextApn.requestFocus();
                        showKeyboard();
                        break;

                    default:
                        break;
                }
            } else
                {
                    // With no key or value, setting becomes "n/a", which no Set case matches, so
                    // Set reports it with empty content.
                    setting = "n/a";
                    content = "";
                }
        }
        /**
         * Checking listeners.
         * We should implement DialogClickListener in the calling fragment.
         * Otherwise we get an exception.
         */
        try {
            // A target of the wrong type is rethrown as a ClassCastException with a message naming
            // the required listener.
            callback = (SettingsFragmentListener) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
        }

        buttonSet = (Button) view.findViewById(R.id.buttonSet);
        buttonSet.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A failed check sets content to "error" and returns without calling back or
                // dismissing, so the dialog stays open for correction; passing cases fall through
                // to the shared hide, callback and dismiss at the end.
                switch (setting)
                {
                    case LOGIN:
                        // The owner id must be exactly six characters; which characters they are
                        // is not checked.
                        if(editTextOwnerId.getText().toString().length() != 6)
                        {
                            content = "error";
                            return;
                        } else
                        content = editTextOwnerId.getText().toString();
                        break;

                    case LATITUDE:
                        // Latitude is screened only for very short input: empty, a lone sign or
                        // dot, a leading '+' or '.', or a second character that is a sign or dot.
                        // So "-5" and "45" pass, "+5" and "4." fail, and input of three or more
                        // characters is taken as typed.
                        if(editTextLat.getText().toString().length() < 1)
                        {
                            content = "error";
                            return;
                        }

                        if((editTextLat.getText().toString().length() == 1) &&
                                ((editTextLat.getText().toString().charAt(0) == '-') ||
                                (editTextLat.getText().toString().charAt(0) == '.') ||
                                (editTextLat.getText().toString().charAt(0) == '+')))
                        {
                            content = "error";
                            return;
                        }

                        if(editTextLat.getText().toString().length() == 2)
                        {
                            if((editTextLat.getText().toString().charAt(0) == '+') ||
                                    (editTextLat.getText().toString().charAt(0) == '.'))
                            {
                                content = "error";
                                return;
                            }

                            if((editTextLat.getText().toString().charAt(1) == '-') ||
                                    (editTextLat.getText().toString().charAt(1) == '+') ||
                                    (editTextLat.getText().toString().charAt(1) == '.'))
                            {
                                content = "error";
                                return;
                            }
                        }
                        content = editTextLat.getText().toString();
                        break;

                    case LONGITUDE:
                        // Same short-input checks as latitude.
                        if(editTextLongt.getText().toString().length() < 1)
                        {
                            content = "error";
                            return;
                        }

                        if((editTextLongt.getText().toString().length() == 1) &&
                                ((editTextLongt.getText().toString().charAt(0) == '-') ||
                                (editTextLongt.getText().toString().charAt(0) == '.') ||
                                (editTextLongt.getText().toString().charAt(0) == '+')))
                        {
                            content = "error";
                            return;
                        }

                        if(editTextLongt.getText().toString().length() == 2)
                        {
                            if((editTextLongt.getText().toString().charAt(0) == '+') ||
                                    (editTextLongt.getText().toString().charAt(0) == '.'))
                            {
                                content = "error";
                                return;
                            }

                            if((editTextLongt.getText().toString().charAt(1) == '-') ||
                                    (editTextLongt.getText().toString().charAt(1) == '+') ||
                                    (editTextLongt.getText().toString().charAt(1) == '.'))
                            {
                                content = "error";
                                return;
                            }
                        }
                        content = editTextLongt.getText().toString();
                        break;

                    case INSTALLATION_DATE:
                        // The date must be dd.mm.yy: eight characters, dots at indexes 2 and 5,
                        // digits elsewhere. For "05.11.21", day 05 and month 11 are in range and
                        // the year digits 21 pass.
                        String instDate = editTextDate.getText().toString();

                        if(instDate.length() != 8)
                        {
                            content = "error";
                            return;
                        }

                        // Digit positions are checked and ranged in the first block; positions 2
                        // and 5 skip it and are checked for a dot in the second.
                        for(int i = 0; i < 8; i++)
                        {
                            if(!(i == 2) && !(i == 5))
                            {
                                if(instDate.charAt(i) < '0' || instDate.charAt(i) > '9')
                                {
                                    content = "error";
                                    return;
                                }

                                // The day is parsed only when index 1 is a digit too; otherwise
                                // the next iteration rejects it. Day 1..31 is accepted without
                                // checking the month, so "31.02.21" passes.
                                if(i == 0 && instDate.charAt(i+1) >= '0' && instDate.charAt(i+1) <= '9')
                                {
                                    // The two digits are joined and parsed, so "05" gives 5, while
                                    // "00" gives 0 and is rejected.
                                    int day = Integer.parseInt(Character.toString(instDate.charAt(i)) +
                                    Character.toString(instDate.charAt(i+1)));
                                    if(day <= 0 || day > 31)
                                    {
                                        content = "error";
                                        return;
                                    }
                                }

                                // The month 1..12 is taken from indexes 3 and 4, once both are
                                // digits. The year digits are checked but not ranged.
                                if(i == 3 && instDate.charAt(i+1) >= '0' && instDate.charAt(i+1) <= '9')
                                {
                                    int month = Integer.parseInt(Character.toString(instDate.charAt(i)) +
                                           Character.toString(instDate.charAt(i+1)));
                                    if(month <= 0 || month > 12)
                                    {
                                        content = "error";
                                        return;
                                    }
                                }
                            }

                            if((i == 2) || (i == 5))
                            {
                                if(instDate.charAt(i) != '.')
                                {
                                    content = "error";
                                    return;
                                }
                            }
                        }
                        content = editTextDate.getText().toString();
                        break;

                    case NUMBER_OF_TRACKERS:
                        // Any non-empty text is accepted; digits are not checked here.
                        if(editTextNumber.getText().toString().length() < 1)
                        {
                            content = "error";
                            return;
                        } else
                        content = editTextNumber.getText().toString();
                        break;

                    case TIME_ZONE:
                        // Inverse of the mapping in onCreateView: position 15 becomes "3",
                        // position 12 becomes "0".
                        content = String.valueOf(spinnerTimeZone.getSelectedItemPosition() - 12);
                        break;

                    case MODE:
                        // Each known position calls back, dismisses and returns by itself; any
                        // other position breaks to the shared path with content still holding the
                        // value read at creation.
                        switch (spinnerMode.getSelectedItemPosition())
                        {
                            case 0:
                                content = "SunEye";
                                hideKeyboard();
                                callback.onYesClickSettings(setting, content);
                                SettingsFragmentDialog.this.dismiss();
                                return;

                            case 1:
                                content = "Astronomic";
                                hideKeyboard();
                                callback.onYesClickSettings(setting, content);
                                SettingsFragmentDialog.this.dismiss();
                                return;
                        }
                        break;

                    case PHONE:
                        // Phone, PIN and APN are passed on as typed, with no checks, empty text
                        // included.
                        content = editTextPhoneNumber.getText().toString();
                        break;

                    case PIN:
                        content = editTextPin.getText().toString();
                        break;

                    case APN:
                        content = editTextApn.getText().toString();
                        break;

                    default:
                        break;
                }
                // Reached by every passing case and by unknown keys such as "n/a", which report
                // content unchanged.
                hideKeyboard();
                callback.onYesClickSettings(setting, content);
                SettingsFragmentDialog.this.dismiss();
            }
        });

        buttonCancel = (Button) view.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cancel notifies the listener before hiding the keyboard and dismissing; no value
                // is sent.
                callback.onNoClickSettings();
                hideKeyboard();
                SettingsFragmentDialog.this.dismiss();
            }
        });
        return view;
    }



    /**
     * Forces the soft keyboard visible for the dialog window; a NullPointerException from a
     * missing dialog or window is printed and ignored.
     */
    private void showKeyboard()
    {
        try
        {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } catch (NullPointerException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Forces the soft keyboard hidden before dismissal, with the same NullPointerException
     * handling as showKeyboard.
     */
    private void hideKeyboard()
    {
        try {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        } catch (NullPointerException e)
        {
            e.printStackTrace();
        }
    }

}
