/*
 * Host-activity callback that ProgressBarFragmentDialog3 calls on timeout.
 */
package jalvirix.com.ua.solar;

public interface ProgressBarFragmentListener {
    void onNoAnswer();
}
