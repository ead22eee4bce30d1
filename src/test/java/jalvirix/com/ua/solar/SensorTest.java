/*
 * Opens the SunEye sensor from the device menu and checks what the app reads from
 * configurator.sensor and writes back to it. openSunEye waits for the "Ok" status and then for the
 * spinner to close; set taps a label, types into its dialog field, and waits for "New setting OK".
 * Value labels end in four spaces, so every expected string adds them.
 */
package jalvirix.com.ua.solar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The SunEye sensor's settings, readings and network. */
public class SensorTest extends AppRun {

    private void openSunEye() throws Exception {
        start();
        toDeviceMenu();
        phone.tap("imageViewSensor");
        // The status reads "Ok" followed by four spaces once the readings are in.
        phone.waitFor("the readings", 10, () -> phone.text("textViewStatus").equals("Ok    "));
        phone.waitFor("the spinner to close", 3, () -> !phone.shows("progressBar"));
    }

    /** Taps a setting, enters a value and sets it; waits for the sensor's answer. */
    private void set(String label, String field, String value) {
        phone.tap(label);
        phone.type(field, value);
        phone.tap("buttonSet");
        phone.waitFor("New setting OK", 10, () -> phone.toast().equals("New setting OK"));
    }

    @Test
    public void settingsAndReadingsAreRead() throws Exception {
        start();
        toDeviceMenu();
        phone.tap("imageViewSensor");
        // Keeps each percentage seen while polling, once and in order of first sight; 33, 66 and
        // 100 must turn up in that order.
        List<String> progress = new ArrayList<>();
        phone.waitFor("the readings", 10, () -> {
            if (!progress.contains(phone.activity.percentage)) progress.add(phone.activity.percentage);
            return phone.text("textViewStatus").equals("Ok    ");
        });
        assertTrue(progress.toString(), progress.indexOf("33") >= 0
                && progress.indexOf("33") < progress.indexOf("66") && progress.indexOf("66") < progress.indexOf("100"));

        String[][] labels = {
            {"textViewOwnerId", "123456"}, {"textViewDate", "05.11.18"}, {"textViewNumber", "5"},
            {"textViewLatitude", "50.45"}, {"textViewLongitude", "30.52"}, {"textViewTimeZone", "+2"},
            {"textViewMode", "SunEye"}, {"textViewApn", "internet.example"}, {"textViewPhone", "+380441234567"},
            {"textViewPin", "4321"}, {"textViewAzimuth", "160"}, {"textViewTilt", "35"},
            {"textViewWindSpeed", "7"}, {"textViewWindProtection", "Off"}, {"textViewSnowProtection", "Off"},
            {"textViewIrrad", "850"}, {"textViewTemp", "21.5"}};
        // Every label compared here ends in four spaces.
        for (String[] label : labels) assertEquals(label[0], label[1] + "    ", phone.text(label[0]));
        // The time keeps changing, so only its dd.mm.yy hh:mm form is checked.
        assertTrue(phone.text("textViewTime").matches("\\d\\d\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d    "));
    }

    @Test
    public void latitudeIsSet() throws Exception {
        openSunEye();
        set("textViewLatitude", "editTextLat", "-12.5");
        waitForText("textViewLatitude", "-12.5    ", 5);
        // Setting the latitude leaves the owner at 123456, so the frame carries the other settings
        // unchanged.
        assertEquals(-12.5f, configurator.sensor.latitude, 0);
        assertEquals(123456, configurator.sensor.owner);
    }

    @Test
    public void negativeTimeZoneReadsBackAsItself() throws Exception {
        openSunEye();
        phone.tap("textViewTimeZone");
        // Position 14 is the +2 zone the sensor reports; position 9 reads back as -3, five places
        // and five hours lower.
        assertEquals(14, ((android.widget.Spinner) phone.find("spinnerTimeZone")).getSelectedItemPosition());
        phone.pick("spinnerTimeZone", 9);
        phone.tap("buttonSet");
        phone.waitFor("New setting OK", 10, () -> phone.toast().equals("New setting OK"));
        waitForText("textViewTimeZone", "-3    ", 5);
    }

    @Test
    public void trackerCountAbove255IsSentInTheLongFrame() throws Exception {
        openSunEye();
        set("textViewNumber", "editTextNumber", "300");
        waitForText("textViewNumber", "300    ", 5);
        // A count of 300 does not fit in a byte, so only EM code 125 goes out and code 25 never
        // does.
        assertTrue(configurator.received.contains(125));
        assertFalse(configurator.received.contains(25));
        assertEquals(300, configurator.sensor.number);
    }

    @Test
    public void apnIsSet() throws Exception {
        openSunEye();
        set("textViewApn", "editTextApn", "apn.test");
        waitForText("textViewApn", "apn.test    ", 5);
        assertEquals("apn.test", configurator.sensor.apn);
        // Setting the APN leaves the PIN at 4321.
        assertEquals("4321", configurator.sensor.pin);
    }

    @Test
    public void textTheSensorCannotTakeIsCutOrNotSent() throws Exception {
        openSunEye();
        String apn = "apn.of.an.operator.with.a.very.long.name.example";
        set("textViewApn", "editTextApn", apn);
        // The APN is 48 characters long, and the sensor gets only its first 40.
        assertEquals(apn.substring(0, 40), configurator.sensor.apn);
        phone.waitFor("the spinner to close", 3, () -> !phone.shows("progressBar"));

        // "12345a" is not a number: no code 25 goes out and the owner stays 123456.
        phone.tap("textViewOwnerId");
        phone.type("editTextOwnerId", "12345a");
        phone.tap("buttonSet");
        phone.run(1500);
        assertFalse(configurator.received.contains(25));
        assertEquals(123456, configurator.sensor.owner);
    }

    @Test
    public void refusedInputKeepsTheDialogAndSendsNothing() throws Exception {
        openSunEye();
        // A five-digit owner, a day of 32, dates not in dd.mm.yy form, and a bare minus sign are
        // each refused; the dialog stays open and Cancel closes it.
        String[][] refused = {
            {"textViewOwnerId", "editTextOwnerId", "12345"},
            {"textViewDate", "editTextDate", "32.01.20"},
            {"textViewDate", "editTextDate", "1.2.2021"},
            {"textViewDate", "editTextDate", "12.3.210"},
            {"textViewLatitude", "editTextLat", "-"}};
        for (String[] input : refused) {
            phone.tap(input[0]);
            phone.type(input[1], input[2]);
            phone.tap("buttonSet");
            assertTrue(input[2] + " keeps the dialog", phone.shows(input[1]));
            phone.tap("buttonCancel");
        }
        phone.run(1000);
        assertFalse(configurator.received.contains(25));
        assertFalse(configurator.received.contains(125));
    }

    @Test
    public void unprogrammedSensorShowsZerosAndDefaults() throws Exception {
        // With both flags off, the settings read as zeros and the network fields show the app's
        // defaults.
        configurator.sensor.settingsProgrammed = false;
        configurator.sensor.networkProgrammed = false;
        openSunEye();
        String[][] labels = {
            {"textViewOwnerId", "000000"}, {"textViewDate", "00.00.00"}, {"textViewNumber", "0"},
            {"textViewLatitude", "0.0"}, {"textViewLongitude", "0.0"}, {"textViewTimeZone", "0"},
            {"textViewMode", "SunEye"}, {"textViewApn", "www.kyivstar.ua"}, {"textViewPhone", "+380"},
            {"textViewPin", "1111"}};
        for (String[] label : labels) assertEquals(label[0], label[1] + "    ", phone.text(label[0]));
    }
}
