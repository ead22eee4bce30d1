package jalvirix.com.ua.solar;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

/**
 * Runs the app as the start command does: StartActivity on the phone stand-in with the
 * configurator stand-in and its default data file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppRun {

    protected final ConfiguratorDevice configurator;
    protected Phone phone;

    protected AppRun() {
        try {
            // JUnit makes a new instance for each test, so every test starts from the default data
            // file.
            configurator = ConfiguratorDevice.load(new File("stubs/configurator.properties"));
        } catch (IOException e) {
            // The final field must be set in the constructor, so the checked IOException is
            // rethrown unchecked and a missing file fails every test.
            throw new IllegalStateException(e);
        }
    }

    /** Starts the app with Bluetooth on and waits for the main screen. */
    protected Phone start() throws Exception {
        phone = new Phone(configurator, true);
        phone.waitFor("the main screen", 10, () -> phone.shows("textViewNetwork"));
        return phone;
    }

    /** Closes the network dialog that a USS start opens, which brings up the device menu. */
    protected void toDeviceMenu() {
        phone.waitFor("the network dialog", 5, () -> phone.shows("buttonCancel"));
        phone.tap("buttonCancel");
    }

    /** Device menu, Tracker, then the address; waits for "Connected". */
    protected void connect(int address) {
        // Clears earlier toasts so the wait below cannot pass on a "Connected" left by a previous
        // connect.
        ShadowToast.reset();
        enterAddress("imageViewTracker", address);
        phone.waitFor("Connected", 10, () -> phone.toast().equals("Connected"));
        phone.waitFor("the spinner to close", 3, () -> !phone.shows("progressBar"));
    }

    /** Taps what opens an address dialog, enters the address and sets it. */
    protected void enterAddress(String opener, int address) {
        phone.tap(opener);
        phone.type("editTextAddress", String.valueOf(address));
        phone.tap("buttonSet");
    }

    protected void waitForText(String idName, String text, double seconds) {
        phone.waitFor(idName + " = '" + text + "'", seconds,
                () -> phone.shows(idName) && phone.text(idName).equals(text));
    }

    @After
    public void close() {
        // phone is still null when a test fails before creating one.
        if (phone != null) phone.close();
    }
}
