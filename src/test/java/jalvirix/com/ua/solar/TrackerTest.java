/*
 * Connects to trackers by address through AppRun.connect and checks each model's screen, labels
 * and commands against the configurator's trackers. count tallies one request code in
 * configurator.received, so tests can wait for a request or show that none was sent. Value labels
 * end in four spaces and position labels start with two.
 */
package jalvirix.com.ua.solar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** A tracker by its address, its screen, and its commands. */
public class TrackerTest extends AppRun {

    private void startAndConnect(int address) throws Exception {
        start();
        toDeviceMenu();
        connect(address);
    }

    private int count(int code) {
        // Locks received while streaming it, since the list is also written while the app runs.
        synchronized (configurator.received) {
            return (int) configurator.received.stream().filter(c -> c == code).count();
        }
    }

    @Test
    public void eachModelConnectsToItsScreen() throws Exception {
        start();
        toDeviceMenu();
        // Address, device label and settings fragment for each model; 280 is above 255, so that
        // AS-80 is reached with EM frames.
        Object[][] models = {
            {12, " AS-20", SettingsFragmentSf20.class}, {40, " AS-40", SettingsFragmentSf40.class},
            {46, " AS-46", SettingsFragmentSf46.class}, {280, " AS-80", SettingsFragmentSf80.class},
            {60, " SST-60", SettingsFragmentSst60.class}};
        for (Object[] model : models) {
            connect((Integer) model[0]);
            assertEquals(model[1], phone.text("textViewDevice"));
            assertEquals(model[2], phone.activity.getFragmentManager().findFragmentById(R.id.frgmCont).getClass());
            waitForText("textViewID", model[0] + "    ", 5);
            // Tapping the device label goes back to the device menu for the next connect.
            phone.tap("textViewDevice");
        }
        assertTrue("the AS-80 above 255 is reached with EM frames", configurator.received.contains(101));
    }

    @Test
    public void screenShowsTheTrackersWorkParameters() throws Exception {
        startAndConnect(280);
        // Waits for code 111, the EM work-parameter read, then gives the labels 500 ms to update.
        phone.waitFor("a work-parameter answer", 5, () -> count(111) > 0);
        phone.run(500);
        assertEquals("280    ", phone.text("textViewID"));
        assertEquals("180°    ", phone.text("textViewSouth"));
        assertEquals("Manual    ", phone.text("textViewMode"));
        assertEquals("  135°", phone.text("textViewAzimPos"));
        assertEquals("  40°", phone.text("textViewTilt1Pos"));
        assertEquals("  0.0A", phone.text("textViewAzimCurrent"));
        assertEquals("  Ok", phone.text("textViewAzimError"));
        assertEquals("  Overcurrent", phone.text("textViewTilt1Error"));
        assertEquals("  Ok", phone.text("textViewTilt2Error"));
    }

    @Test
    public void addressFromTheTrackerScreenConnectsAnotherTracker() throws Exception {
        startAndConnect(12);
        ShadowToast.reset();
        // Entering an address from the tracker screen connects to the new tracker without going
        // back to the menu.
        enterAddress("textViewID", 46);
        phone.waitFor("Connected", 10, () -> phone.toast().equals("Connected"));
        assertEquals(" AS-46", phone.text("textViewDevice"));
        waitForText("textViewID", "46    ", 5);
        phone.waitFor("the AS-20 screen's spinner to close", 3, () -> !phone.shows("progressBar"));
    }

    @Test
    public void numbersTooLongForAnAddressOrSouthSendNothing() throws Exception {
        startAndConnect(60);
        String[][] fields = {{"textViewID", "editTextAddress"}, {"textViewSouth", "editTextSouth"}};
        for (String[] field : fields) {
            phone.tap(field[0]);
            // 99999999999 is greater than Integer.MAX_VALUE (2147483647); the dialog still closes,
            // but neither 0x65 (101, EM address) nor 0x75 (117, EM save) is sent.
            phone.type(field[1], "99999999999");
            phone.tap("buttonSet");
            assertFalse(phone.shows(field[1]));
        }
        phone.run(1500);
        assertEquals(0, count(0x65) + count(0x75));
        assertEquals(" SST-60", phone.text("textViewDevice"));
        // The device label stays " SST-60" and tracker 60's south stays 45.
        assertEquals(45, configurator.tracker(60).south);
    }

    @Test
    public void southIsSavedAndShown() throws Exception {
        startAndConnect(40);
        phone.tap("textViewSouth");
        phone.type("editTextSouth", "150");
        phone.tap("buttonSet");
        phone.waitFor("South OK", 10, () -> phone.toast().equals("South OK"));
        waitForText("textViewSouth", "150°    ", 5);
        assertEquals(150, configurator.tracker(40).south);
        // Saving south leaves the azimuth range at 270.
        assertEquals(270, configurator.tracker(40).azimuthRange);
    }

    @Test
    public void eachModeIsSetWithItsToast() throws Exception {
        startAndConnect(12);
        // Spinner positions 0, 1 and 2 are Normal, Manual and Calibration; the arrow buttons are
        // fully opaque, at alpha 255, only in Manual and drop to 32 otherwise.
        String[][] modes = {{"1", "Manual"}, {"2", "Calibration"}, {"0", "Normal"}};
        for (String[] mode : modes) {
            // Each round waits for the previous command's spinner to close before opening the next
            // dialog.
            phone.waitFor("the spinner to close", 3, () -> !phone.shows("progressBar"));
            phone.tap("textViewMode");
            phone.pick("spinnerMode", Integer.parseInt(mode[0]));
            phone.tap("buttonSet");
            phone.waitFor(mode[1] + " mode", 10, () -> phone.toast().equals(mode[1] + " mode"));
            waitForText("textViewMode", mode[1] + "    ", 5);
            int alpha = mode[1].equals("Manual") ? 255 : 32;
            assertEquals(alpha, ((ImageButton) phone.find("imageButtonLeftAzim")).getImageAlpha());
        }
    }

    @Test
    public void manualMoveTurnsTheTrackerUntilStopped() throws Exception {
        startAndConnect(280);
        // Tracker 280 is already in Manual mode, so the arrows take effect.
        phone.waitFor("the manual mode", 5, () -> phone.text("textViewMode").equals("Manual    "));
        phone.tap("imageButtonLeftAzim");
        phone.waitFor("Azimuth left", 5, () -> phone.toast().equals("Azimuth left"));
        // Starting from 135°, the left move is seen at 129° while drawing 1.5 A.
        phone.waitFor("the azimuth to move", 10, () -> phone.text("textViewAzimPos").equals("  129°"));
        assertEquals("  1.5A", phone.text("textViewAzimCurrent"));

        phone.tap("imageButtonStopAzim");
        phone.waitFor("Azimuth stop", 5, () -> phone.toast().equals("Azimuth stop"));
        phone.waitFor("the current to end", 5, () -> phone.text("textViewAzimCurrent").equals("  0.0A"));
        String stopped = phone.text("textViewAzimPos");
        // 3.5 s after the stop, the position has not changed.
        phone.run(3500);
        assertEquals(stopped, phone.text("textViewAzimPos"));
    }

    @Test
    public void arrowOutsideManualModeSendsNothing() throws Exception {
        startAndConnect(12);
        phone.tap("imageButtonLeftAzim");
        phone.run(1500);
        // Tracker 12 is not in Manual, so no code 9 (moveRequest) is sent, the last toast is still
        // Connected, and the position stays 120°.
        assertEquals(0, count(9));
        assertEquals("Connected", phone.toast());
        assertEquals("  120°", phone.text("textViewAzimPos"));
    }

    @Test
    public void sst60OrientationIsSetEastAndWest() throws Exception {
        startAndConnect(60);
        // The SST-60 reads West before anything is set.
        waitForText("textViewOrient", "West    ", 5);
        String[][] orientations = {{"0", "East"}, {"1", "West"}};
        for (String[] orientation : orientations) {
            ShadowToast.reset();
            phone.tap("textViewOrient");
            phone.pick("spinnerOrient", Integer.parseInt(orientation[0]));
            phone.tap("buttonSet");
            phone.waitFor(orientation[1], 5, () -> phone.toast().equals(orientation[1]));
            waitForText("textViewOrient", orientation[1] + "    ", 5);
            phone.waitFor("the spinner to close", 3, () -> !phone.shows("progressBar"));
        }
        assertEquals(SolarNet.WEST_ORIENT, configurator.tracker(60).orientation);
    }

    @Test
    public void modelByteZeroIsToldApartByTheTiltRange() throws Exception {
        // With modelByte 0 on both trackers, the device labels must still tell the AS-20 and the
        // AS-40 apart.
        configurator.tracker(12).modelByte = 0;
        configurator.tracker(40).modelByte = 0;
        startAndConnect(12);
        assertEquals(" AS-20", phone.text("textViewDevice"));
        phone.tap("textViewDevice");
        connect(40);
        assertEquals(" AS-40", phone.text("textViewDevice"));
    }

    @Test
    public void unansweredAddressOnTheTrackerScreenDropsTheQueue() throws Exception {
        startAndConnect(12);
        enterAddress("textViewID", 99);
        phone.waitFor("Error", 20, () -> phone.toast().equals("Error"));
        // After the Error, the count of code 1 (findAddressRequest) must stay the same for 3 s,
        // and the ID label shows n/a.
        int asked = count(1);
        phone.run(3000);
        assertEquals("no more requests for the address", asked, count(1));
        assertEquals("n/a    ", phone.text("textViewID"));
        assertFalse(phone.shows("progressBar"));
    }
}
