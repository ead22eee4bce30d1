/*
 * Shows a white indeterminate spinner on a transparent dialog while a reply is awaited. It closes
 * itself when the "progress" argument reads "100" or when the wait runs out. A low-priority thread
 * ticks every 100 ms and posts an empty message to a handler, which runs on the thread that
 * created the view. The handler re-reads the arguments on each tick and, on timeout, calls
 * onNoAnswer on the target fragment. The shared threadProgressGoing flag ends the thread.
 */
package jalvirix.com.ua.solar;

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

public class ProgressBarFragmentDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().setTitle(" ");
        try {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        catch (NullPointerException e) {
            getDialog().setTitle(" ");
            e.printStackTrace();
        }
        View v = inflater.inflate(R.layout.fragment_dialog_progress_bar, null);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        activity = (StartActivity)getActivity();
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        progressBar.setVisibility(ProgressBar.VISIBLE);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        textProgress = (TextView) v.findViewById(R.id.textProgress);

        Bundle args = getArguments();
        if (args != null) {
            progress = args.getString("progress");
            textProgress.setText("");
        }

        try {
            callback = (ProgressBarFragmentListener) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
        }

        // Created here, on the thread running onCreateView, so its messages are handled there and
        // may touch the views and dismiss the dialog.
        progressHandler = new ProgressHandler();
        // Raised before start so that the loop's first check passes.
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


    public class ProgressThread extends Thread {
        ProgressThread() {
            setPriority(Thread.MIN_PRIORITY);
        }

        @Override
        public void run() {

            while(threadProgressGoing) {
                // Counts ticks for the timeout; the handler compares this count with TIMEOUT.
                timer++;

                progressHandler.sendEmptyMessage(message);
                try {
                    TimeUnit.MILLISECONDS.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class ProgressHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            Bundle args = getArguments();
            if (args != null) {
                progress = args.getString("progress");
                textProgress.setText("");

                // Completion wins over timeout: a "100" seen on the same tick as the limit closes
                // the dialog without calling onNoAnswer.
                if(progress.equals("100")) {
                    threadProgressGoing = false;
                    dismiss();
                }

                else if(timer >= TIMEOUT) {
                    // At 100 ms per tick, 150 ticks make about 15 seconds before the target is
                    // told there was no answer.
                    callback.onNoAnswer();
                    threadProgressGoing = false;
                    dismiss();
                }
            }
        }
    };



    private ProgressBarFragmentListener callback;
    private final String LOG_TAG = "myLogs";
    /**
     * Counted in ticks of the progress thread, not in milliseconds.
     */
    private final int TIMEOUT = 150;
    private ProgressHandler progressHandler;
    private ProgressThread progressThread;
    /**
     * Only this flag stops the tick thread; it is cleared on both ways out and when the view goes.
     */
    private volatile boolean threadProgressGoing = false;
    /**
     * message is the what code of each empty tick message; timer holds the number of ticks counted
     * since the thread started.
     */
    private int message = 0, timer = 0;
    ProgressBar progressBar;
    StartActivity activity;
    TextView textProgress;
    String progress = "";
}
