// STAND-IN (see the README): the start command's launcher on the phone stand-in.
package jalvirix.com.ua.solar;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** STAND-IN launcher of the start command: runs StartSession under Robolectric. */
public class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartSession.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
