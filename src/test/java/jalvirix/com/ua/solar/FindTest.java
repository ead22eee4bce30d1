/*
 * Exercises the Find screen. openFind goes through the device menu to Find and waits until the
 * configurator's nearest tracker, an AS-40 at address 40, is shown. Tests then read its labels and
 * status icon, connect to it, give it a new address, or swap configurator.nearest and pull the
 * screen down to see another tracker or no answer at all.
 */
package jalvirix.com.ua.solar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import org.junit.Test;

/** Finding the nearest tracker, connecting to it, giving it a new address. */
public class FindTest extends AppRun {

    private void openFind() throws Exception {
        start();
        toDeviceMenu();
        phone.tap("imageViewFind");
        // The device type label fills in only once the find answer has arrived; the spinner closes
        // after that.
        phone.waitFor("the found tracker", 10, () -> phone.text("textViewDeviceType").equals("AS-40"));
        phone.waitFor("the spinner to close", 3, () -> !phone.shows("progressBar"));
    }

    private String icon() {
        // Phone.image returns the name of the drawable on the status icon, such as ok64, warning64
        // or error64.
        return Phone.image((ImageView) phone.find("imageViewDeviceStatus"));
    }

    /** Pulls the Find screen down and waits for the identifier the configurator reports. */
    private void searchAgain(String identifier) {
        phone.swipe("swipe_container");
        waitForText("textViewNodeIdentifier", "Node Identifier: " + identifier, 10);
    }

    @Test
    public void nearestTrackerIsShown() throws Exception {
        openFind();
        // The address label is padded with three trailing spaces.
        assertEquals("40   ", phone.text("textViewDeviceAddress"));
        assertEquals("RSSI: 42", phone.text("textViewRssi"));
        assertEquals("MAC address: 0:13:a2:0:40:0:0:28", phone.text("textViewMacAddr"));
        assertEquals("NET address: 80:28", phone.text("textViewNetAddr"));
        assertEquals("Node Identifier: 03028000AA0F", phone.text("textViewNodeIdentifier"));
        assertEquals("Device type identifier: 3", phone.text("textViewDeviceTypeIdentifier"));
        assertEquals("ok64", icon());
        assertEquals(255, ((ImageView) phone.find("imageViewDeviceStatus")).getImageAlpha());
    }

    @Test
    public void foundTrackerIsPolledAndCommandedAtItsAddress() throws Exception {
        openFind();
        // Tapping the device type connects to the found tracker, so the device label becomes "
        // AS-40".
        phone.tap("textViewDeviceType");
        assertEquals(" AS-40", phone.text("textViewDevice"));
        // Position 90 shown against south 170 in normal mode, as the tracker's answers give it.
        // The first poll may wait out the 30 s resend time the find request left behind.
        waitForText("textViewAzimPos", "  100°", 40);
        waitForText("textViewTilt2Pos", "  35°", 5);

        phone.tap("textViewMode");
        // Spinner position 1 is Manual; the final assertion reads the mode back from tracker 40 in
        // the configurator.
        phone.pick("spinnerMode", 1);
        phone.tap("buttonSet");
        phone.waitFor("Manual mode", 10, () -> phone.toast().equals("Manual mode"));
        assertEquals(SolarNet.MANUAL_MODE, configurator.tracker(40).mode);
    }

    @Test
    public void newAddressIsGivenAndFoundThere() throws Exception {
        openFind();
        // Moving the tracker from 40 to 77 changes its identifier, its address label and the
        // configurator's entry, so nearest is now the tracker at 77.
        enterAddress("textViewDeviceAddress", 77);
        phone.waitFor("New address OK", 10, () -> phone.toast().equals("New address OK"));
        waitForText("textViewNodeIdentifier", "Node Identifier: 0304d000AA0F", 5);
        assertEquals("77   ", phone.text("textViewDeviceAddress"));
        assertEquals(configurator.nearest, configurator.tracker(77));

        phone.waitFor("the spinner to close", 3, () -> !phone.shows("progressBar"));
        // The search after the swipe reports the identifier with an upper-case D, while the set
        // answer showed a lower-case d.
        searchAgain("0304D000AA0F");
    }

    @Test
    public void statusIconTellsOkWarningAndError() throws Exception {
        openFind();
        assertEquals("ok64", icon());
        configurator.nearest = configurator.tracker(46); // south unset
        // Each search waits for the new tracker's identifier, so the icon is read only after the
        // refresh.
        searchAgain("0402E000FF0F");
        assertEquals("warning64", icon());
        configurator.nearest = configurator.tracker(280); // tilt 1 overcurrent
        searchAgain("05118020B41F");
        assertEquals("error64", icon());
    }

    @Test
    public void searchWithoutAnswerEndsInError() throws Exception {
        openFind();
        // With no nearest tracker the search goes unanswered; Error comes within 20 s and only the
        // label's prefix stays.
        configurator.nearest = null;
        phone.swipe("swipe_container");
        phone.waitFor("Error", 20, () -> phone.toast().equals("Error"));
        assertTrue(phone.text("textViewNodeIdentifier").equals("Node Identifier: "));
    }
}
