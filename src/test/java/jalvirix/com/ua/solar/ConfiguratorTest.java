/*
 * Drives the app through Phone against the ConfiguratorDevice that AppRun loads, and checks the
 * start spinner, the network dialog, the battery label, the device menu and the way back to the
 * start screen. Tests that change configurator fields such as name, network or battery do it
 * before start() or between polls, because the app only sees them through the configurator's
 * answers. configurator.received holds the codes of the requests the app sent, so assertions on it
 * show which frames went out. The last two tests build the Bluetooth service directly, with no
 * activity, to check its LE scan and its GATT handling.
 */
package jalvirix.com.ua.solar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** Connecting to the configurator, its status, the network, the device menu. */
public class ConfiguratorTest extends AppRun {

    /**
     * Builds Phone itself instead of calling start(), so the spinner can be seen right after
     * launch and before the network dialog opens.
     */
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
        // Code 22 is the getPidRequest frame, as ProtocolTest checks it, so the network is the
        // first thing this device is asked for.
        assertEquals(22, (int) configurator.received.get(0));
    }

    @Test
    public void ss01TakesTheNetworkFromThePollAndOpensTheDeviceMenu() throws Exception {
        // With an SS01 name the network comes from the poll (code 162, readConfiguratorRequest)
        // and no dialog opens.
        configurator.name = "SS01-7";
        start();
        phone.waitFor("the device menu", 10, () -> phone.shows("imageViewTracker"));
        assertEquals("1001", phone.text("textViewNetwork"));
        assertFalse("no network dialog", phone.shows("editTextNetwork"));
        assertTrue(configurator.received.contains(162));
    }

    @Test
    public void batteryLabelShowsTheCharge() throws Exception {
        // The label ends in a space; raw 345 gives (345 - 300) / (390 - 300) = 45 / 90 = 50
        // percent.
        start();
        // raw 345 between 300 (empty) and 390 (full)
        waitForText("textViewBattery", "50% ", 5);
    }

    @Test
    public void batteryChargeIsClampedAtBothEnds() throws Exception {
        start();
        // Each pair is a raw value and the percent shown: 250, below empty, still shows 0 and 420,
        // above full, still shows 100. Each new value is picked up by a later poll within 5 s.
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
        // Set sends the typed network: the label, the device menu and the configurator's own field
        // all show 1234.
        assertEquals(1234, configurator.network);
    }

    @Test
    public void emptyNetworkFieldSendsNothing() throws Exception {
        start();
        phone.waitFor("the network dialog", 5, () -> phone.shows("editTextNetwork"));
        // An empty field closes the dialog without sending code 23 (setPidRequest), and the label
        // keeps 1001.
        phone.type("editTextNetwork", "");
        phone.tap("buttonSet");
        // 1.5 s lets any request go out before received is checked.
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
        // Connecting to tracker 12 first shows that a network change also leaves the tracker,
        // since textViewDevice is back to " Device..." afterwards.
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
        // Cancel on the network dialog brings up the three device menu entries: sensor, tracker
        // and find.
        toDeviceMenu();
        assertTrue(phone.shows("imageViewSensor"));
        assertTrue(phone.shows("imageViewTracker"));
        assertTrue(phone.shows("imageViewFind"));
    }

    @Test
    public void deviceMenuWaitsForANetwork() throws Exception {
        configurator.name = "SS01-7";
        // Network 0 is shown as X, and tapping the device label does not open the menu.
        configurator.network = 0;
        start();
        // 3 s lets several polls arrive while the network stays 0.
        phone.run(3000);
        assertEquals("X", phone.text("textViewNetwork"));
        phone.tap("textViewDevice");
        assertFalse(phone.shows("imageViewTracker"));
    }

    @Test
    public void unansweredTrackerEndsInErrorAndTheStartScreen() throws Exception {
        start();
        toDeviceMenu();
        // Address 99 matches no tracker, so nothing answers; the long wait covers the time until
        // the app gives up and shows Error.
        enterAddress("imageViewTracker", 99);
        phone.waitFor("Error", 40, () -> phone.toast().equals("Error"));
        phone.run(500);
        assertEquals(" Device...", phone.text("textViewDevice"));
        assertFalse("the progress dialog has closed", phone.shows("progressBar"));
        // The frame container holds StartFragment again once the request has failed.
        assertTrue(phone.activity.getFragmentManager().findFragmentById(R.id.frgmCont) instanceof StartFragment);
    }

    @Test
    public void turningThePhoneKeepsTheNetworkDialogWithoutACancel() throws Exception {
        start();
        phone.waitFor("the network dialog", 5, () -> phone.shows("editTextNetwork"));
        // Rotation recreates the activity; the dialog comes back, and because no cancel fired, the
        // device menu does not open.
        phone.rotate();
        phone.waitFor("the network dialog", 10, () -> phone.shows("editTextNetwork"));
        assertFalse(phone.shows("imageViewTracker"));
    }

    @Test
    public void serviceStopsItsScanWhenDestroyedBeforeAConfiguratorIsFound() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // create() with the adapter on registers exactly one LE scan callback, and destroy() must
        // remove it even though no configurator was found.
        ServiceController<Bluetooth> service = Robolectric.buildService(Bluetooth.class).create();
        assertEquals(1, scanner.getScanCallbacks().size());
        service.destroy();
        assertTrue(scanner.getScanCallbacks().isEmpty());
    }

    @Test
    public void deviceWithoutTheConfiguratorServiceIsLeftUnusedAfterAReconnect() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        // A USS-2 name makes the scan result look like a configurator, while its GATT will offer a
        // service that is not the configurator's.
        shadowOf(device).setName("USS-2");
        // The test polls links in a sleep loop while GATT connections are added to it, so the list
        // has to allow concurrent adds.
        List<BluetoothGatt> links = new CopyOnWriteArrayList<>();
        shadowOf(device).setGattConnectionInterceptor(links::add);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
        ServiceController<Bluetooth> service = Robolectric.buildService(Bluetooth.class).create();
        for (int link = 1; link <= 2; link++) {
            // Waits up to 3 s for connection number link; if it never comes, links.get below
            // throws.
            long end = System.currentTimeMillis() + 3000;
            while (links.size() < link && System.currentTimeMillis() < end) Thread.sleep(20);
            // connectGatt has returned to the service before the link comes up
            Thread.sleep(300);
            BluetoothGatt gatt = links.get(link - 1);
            shadowOf(gatt).addDiscoverableService(new BluetoothGattService(
                    UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY));
            shadowOf(gatt).notifyConnection(device.getAddress());
            // Even after the link comes up, the service must not count this device as connected.
            assertFalse(service.get().isBleConnected());
            // Only the first link is dropped, which makes the service connect again; the second
            // pass shows the reconnected device is refused as well.
            if (link == 1) shadowOf(gatt).notifyDisconnection(device.getAddress());
        }
        service.destroy();
    }
}
