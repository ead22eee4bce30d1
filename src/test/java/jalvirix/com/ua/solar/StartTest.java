/*
 * Covers two starts. With Bluetooth off, an error alert appears whose button finishes the activity
 * before anything is sent. With Bluetooth on, the options menu holds a single Settings item, and
 * choosing it leaves the activity and the network dialog open.
 */
package jalvirix.com.ua.solar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import org.junit.Test;

/** A start refused with Bluetooth off, and the options menu. */
public class StartTest extends AppRun {

    @Test
    public void bluetoothOffShowsTheErrorAndItsButtonClosesTheApp() throws Exception {
        phone = new Phone(configurator, false);
        // alertTitle, message and button2 are the ids of the platform alert dialog's title, text
        // and second button.
        assertEquals("Error", phone.text("alertTitle"));
        assertTrue(phone.text("message").contains("Bluetooth is not enable"));
        assertFalse(phone.text("message").contains("permission"));

        phone.tap("button2");
        assertTrue(phone.activity.isFinishing());
        assertTrue("nothing was sent", configurator.received.isEmpty());
    }

    @Test
    public void optionsMenuHoldsSettings() throws Exception {
        start();
        Menu menu = phone.menu();
        assertEquals(1, menu.size());
        assertEquals("Settings", menu.getItem(0).getTitle().toString());
        assertEquals(R.id.action_settings, menu.getItem(0).getItemId());

        // choose reports the item as handled, yet the activity keeps running.
        assertTrue(phone.choose("action_settings"));
        assertFalse(phone.activity.isFinishing());
        assertTrue("the network dialog is still there", phone.shows("editTextNetwork"));
    }
}
