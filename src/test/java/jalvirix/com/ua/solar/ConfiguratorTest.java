package jalvirix.com.ua.solar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 2, 3, 4, 5 and 19: connecting to the configurator, its status, the network, the device menu. */
public class ConfiguratorTest extends AppRun {

    @Test
    public void ussConnectsAndAsksForTheNetwork() throws Exception {
        phone = new Phone(configurator, true);
        assertTrue("the start spinner shows", phone.shows("progressBar"));
        assertFalse(phone.shows("textViewNetwork"));

        phone.waitFor("the network dialog", 10, () -> phone.shows("editTextNetwork"));
        assertFalse("the start spinner has closed", phone.shows("progressBar"));
        assertEquals("1001", phone.text("textViewNetwork"));
        assertEquals("1001", phone.text("editTextNetwork"));
        assertEquals(" Device...", phone.text("textViewDevice"));
        assertEquals(22, (int) configurator.received.get(0));
    }

    @Test
    public void ss01TakesTheNetworkFromThePollAndOpensTheDeviceMenu() throws Exception {
        configurator.name = "SS01-7";
        start();
        phone.waitFor("the device menu", 10, () -> phone.shows("imageViewTracker"));
        assertEquals("1001", phone.text("textViewNetwork"));
        assertFalse("no network dialog", phone.shows("editTextNetwork"));
        assertTrue(configurator.received.contains(162));
    }

    @Test
    public void batteryLabelShowsTheCharge() throws Exception {
        start();
        // raw 345 between 300 (empty) and 390 (full)
        waitForText("textViewBattery", "50% ", 5);
    }

    @Test
    public void batteryChargeIsClampedAtBothEnds() throws Exception {
        start();
        int[][] rawAndShown = {{300, 0}, {250, 0}, {390, 100}, {420, 100}};
        for (int[] c : rawAndShown) {
            configurator.battery = c[0];
            waitForText("textViewBattery", c[1] + "% ", 5);
        }
    }

    @Test
    public void newNetworkIsSetAndTheDeviceMenuOpens() throws Exception {
        start();
        phone.waitFor("the network dialog", 5, () -> phone.shows("editTextNetwork"));
        phone.type("editTextNetwork", "1234");
        phone.tap("buttonSet");
        waitForText("textViewNetwork", "1234", 5);
        phone.waitFor("the device menu", 5, () -> phone.shows("imageViewTracker"));
        assertEquals(1234, configurator.network);
    }

    @Test
    public void emptyNetworkFieldSendsNothing() throws Exception {
        start();
        phone.waitFor("the network dialog", 5, () -> phone.shows("editTextNetwork"));
        phone.type("editTextNetwork", "");
        phone.tap("buttonSet");
        phone.run(1500);
        assertFalse(phone.shows("editTextNetwork"));
        assertFalse(configurator.received.contains(23));
        assertEquals("1001", phone.text("textViewNetwork"));
    }

    @Test
    public void ss01NetworkChangeIsConfirmedByThePoll() throws Exception {
        configurator.name = "SS01-7";
        start();
        phone.waitFor("the device menu", 10, () -> phone.shows("imageViewTracker"));
        connect(12);
        phone.tap("textViewNetwork");
        phone.type("editTextNetwork", "2002");
        phone.tap("buttonSet");
        // the app goes back to its start screen until the configurator's poll reports the network
        phone.waitFor("the device menu", 10, () -> phone.shows("imageViewTracker"));
        assertEquals("2002", phone.text("textViewNetwork"));
        assertEquals(" Device...", phone.text("textViewDevice"));
        assertEquals(2002, configurator.network);
    }

    @Test
    public void cancellingTheNetworkDialogOpensTheDeviceMenu() throws Exception {
        start();
        toDeviceMenu();
        assertTrue(phone.shows("imageViewSensor"));
        assertTrue(phone.shows("imageViewTracker"));
        assertTrue(phone.shows("imageViewFind"));
    }

    @Test
    public void deviceMenuWaitsForANetwork() throws Exception {
        configurator.name = "SS01-7";
        configurator.network = 0;
        start();
        phone.run(3000);
        assertEquals("X", phone.text("textViewNetwork"));
        phone.tap("textViewDevice");
        assertFalse(phone.shows("imageViewTracker"));
    }

    @Test
    public void unansweredTrackerEndsInErrorAndTheStartScreen() throws Exception {
        start();
        toDeviceMenu();
        enterAddress("imageViewTracker", 99);
        phone.waitFor("Error", 40, () -> phone.toast().equals("Error"));
        phone.run(500);
        assertEquals(" Device...", phone.text("textViewDevice"));
        assertFalse("the progress dialog has closed", phone.shows("progressBar"));
        assertTrue(phone.activity.getFragmentManager().findFragmentById(R.id.frgmCont) instanceof StartFragment);
    }
}
