package jalvirix.com.ua.solar;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Start screen shown in frgmCont before a device is chosen and after a request goes unanswered.
 */
public class StartFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to frgmCont
        // itself.
        return inflater.inflate(R.layout.fragment_start, container, false);
    }
}
