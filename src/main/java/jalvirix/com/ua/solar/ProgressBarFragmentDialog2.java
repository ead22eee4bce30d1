/*
 * Shows a white indeterminate spinner on a transparent dialog and closes it once the "progress"
 * string in the fragment's arguments reads "100". onCreateView builds the view, creates a Handler
 * on the calling (main) thread's looper, then starts a low-priority thread that posts an empty
 * message to that handler every 100 ms. Each message makes the handler reread the arguments, so a
 * caller closes the dialog by putting "100" under "progress" in the Bundle it passed in. The
 * volatile flag threadProgressGoing is shared by the thread, the handler and onDestroyView, and
 * clearing it ends the loop after the current sleep.
 */
package jalvirix.com.ua.solar;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class ProgressBarFragmentDialog2  extends DialogFragment {

    // Constants
    private final String LOG_TAG = "myLogs";
    StartActivity activity;

    String progress = "";
    ProgressBar progressBar;
    TextView textProgress;

    private ProgressThread progressThread;
    private ProgressHandler progressHandler;
    private final int TIMEOUT = 100;
    /**
     * Volatile so the ticking thread sees a false written on the main thread by the handler or
     * onDestroyView.
     */
    private volatile boolean threadProgressGoing = false;
    private int message = 0, timer = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        getDialog().setTitle("Title!");

        // If getWindow() returns null the call throws, and the catch falls back to a one-space
        // title instead of hiding the title bar.
        try {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        } catch (NullPointerException e) {
            getDialog().setTitle(" ");
            e.printStackTrace();
        }

        View v = inflater.inflate(R.layout.fragment_dialog_progress_bar, null);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        activity = (StartActivity)getActivity();

        // Progress bar
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        // SRC_ATOP paints white only where the spinner drawable is opaque, so its shape is kept.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        // Progress text
        textProgress = (TextView) v.findViewById(R.id.textProgress);

        Bundle bundle = this.getArguments();

        if (bundle!=null){
            progress = bundle.getString("progress");
            textProgress.setText("");
        }

        // The handler must exist before the thread starts, since run() uses it on its first pass,
        // and the flag must be true first or the loop exits at once.
        progressHandler = new ProgressHandler();
        threadProgressGoing = true;
        progressThread = new ProgressThread();
        progressThread.start();

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog is gone (dismissed, or its activity destroyed), so its ticks end with it.
        threadProgressGoing = false;
    }

    public class ProgressThread extends Thread{
        ProgressThread() {
            setPriority(MIN_PRIORITY);
        }
        public void run() {
            while (threadProgressGoing) {
                progressHandler.sendEmptyMessage(message);
                try {
                    // About ten ticks a second; an interrupt is only logged, and the loop goes on
                    // while the flag is set.
                    TimeUnit.MILLISECONDS.sleep(100);
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                }
            }
        }
    } // end ProgressThread

    @SuppressLint("HandlerLeak")
    private class ProgressHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = getArguments();

            if (bundle!=null){
                progress = bundle.getString("progress");
                textProgress.setText("");

                // Only the exact string "100" closes the dialog; "99" or "100.0" keep it open.
                if (progress.equals("100")){
                    // Cleared before dismiss so the thread stops sending ticks.
                    threadProgressGoing = false;
                    dismiss();
                }
            }
        }
    } // end ProgressHandler
}
