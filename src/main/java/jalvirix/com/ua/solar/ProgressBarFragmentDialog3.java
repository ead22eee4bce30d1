/*
 * Shows the same transparent spinner dialog while waiting for an answer, closing it when the
 * "progress" argument reads "100", or after about 30 seconds with a call to the host activity's
 * onNoAnswer. onCreateView binds the activity as a ProgressBarFragmentListener, creates a
 * main-thread Handler and starts a low-priority thread that counts ticks in timer and posts a
 * message every 1000 ms. On each message the handler rereads the arguments and checks for the
 * answer first, then compares the tick count with TIMEOUT. Clearing the volatile flag, from the
 * handler or from onDestroyView, stops the loop.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class ProgressBarFragmentDialog3 extends DialogFragment {

    // Constants
    private final String LOG_TAG = "myLogs";
    StartActivity activity;

    String progress = "";
    ProgressBar progressBar;
    TextView textProgress;

    private ProgressThread progressThread;
    private ProgressHandler progressHandler;
    /**
     * Counted in ticks of the thread's 1000 ms sleep, not in seconds, so 30 ticks come to roughly
     * 30 seconds.
     */
    private final int TIMEOUT = 30;
    private volatile boolean threadProgressGoing = false;
    private int message = 0, timer = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(LOG_TAG, "OPEN ProgressBarFragmentDialog3");

        getDialog().setTitle(" ");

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
        progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        // Progress text
        textProgress = (TextView) v.findViewById(R.id.textProgress);

        Bundle bundle = this.getArguments();

        if (bundle!=null){
            progress = bundle.getString("progress");
            textProgress.setText("");
        }

        try {
            // Taken before the thread starts because a timeout tick calls it; if the activity does
            // not implement the interface, the cast fails and is rethrown.
            callback = (ProgressBarFragmentListener) getActivity();
        }
        catch (ClassCastException e) {
            throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
        }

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

    private ProgressBarFragmentListener callback;

    public class ProgressThread extends Thread{
        ProgressThread()
        {setPriority(MIN_PRIORITY);}
        public void run(){
            while (threadProgressGoing){
                // Incremented before each send, so the first tick already sees timer at 1.
                timer ++;
                progressHandler.sendEmptyMessage(message);
                try {
                    TimeUnit.MILLISECONDS.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    } // end ProgressThread

    @SuppressLint("HandlerLeak")
    private class ProgressHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = getArguments();

            if (bundle!=null){
                progress = bundle.getString("progress");
                textProgress.setText("");

                // An answer ("100") wins over a timeout reached on the same tick.
                if (progress.equals("100")){
                    Log.d(LOG_TAG, "CLOSE ProgressBarFragmentDialog3");
                    threadProgressGoing = false;
                    dismiss();
                }

                else if (timer >= TIMEOUT){
                    Log.d(LOG_TAG, "TIMEOUT ProgressBarFragmentDialog3");
                    // The listener is told of the timeout before the flag is cleared and the
                    // dialog is dismissed.
                    callback.onNoAnswer();
                    threadProgressGoing = false;
                    dismiss();
                }
            }
        }
    } // end ProgressHandler
}
