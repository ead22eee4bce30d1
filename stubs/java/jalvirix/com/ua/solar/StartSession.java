// STAND-IN (see the README): the start command's session on the phone stand-in.
package jalvirix.com.ua.solar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.view.MenuItem;
import android.view.Menu;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN session of the start command (see Start): the app on the Phone stand-in with the
 * configurator stand-in, driven by one command a line from standard input.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartSession {

    static final String HELP = "commands: show | tap ID | type ID TEXT | pick ID POSITION | swipe ID"
            + " | menu [ID] | rotate | wait SECONDS | shot FILE.png | quit";
    private static final String END = "\u0000end";

    @Test
    public void session() throws Exception {
        ConfiguratorDevice configurator =
                ConfiguratorDevice.load(new File(System.getProperty("configurator", "stubs/configurator.properties")));
        String name = System.getProperty("configurator.name", "");
        if (!name.isEmpty()) configurator.name = name;

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();

        System.out.println(HELP);
        try (Phone phone = new Phone(configurator, !Boolean.getBoolean("bluetooth.off"))) {
            while (true) {
                String line = lines.poll(0, TimeUnit.MILLISECONDS);
                if (line == null) {
                    phone.run(50);
                    continue;
                }
                if (line.equals(END) || line.trim().equals("quit")) break;
                if (line.trim().isEmpty()) continue;
                System.out.println("> " + line);
                try {
                    execute(phone, line.trim().split("\\s+", 3));
                } catch (RuntimeException e) {
                    System.out.println("! " + e.getMessage());
                }
                System.out.flush();
            }
        }
    }

    private static void execute(Phone phone, String[] w) throws Exception {
        switch (w[0]) {
            case "show":
                System.out.print(phone.describe());
                break;
            case "tap":
                phone.tap(w[1]);
                break;
            case "type":
                phone.type(w[1], w.length > 2 ? w[2] : "");
                break;
            case "pick":
                phone.pick(w[1], Integer.parseInt(w[2]));
                break;
            case "swipe":
                phone.swipe(w[1]);
                break;
            case "menu":
                if (w.length > 1) {
                    System.out.println(phone.choose(w[1]) ? "chosen" : "not handled");
                } else {
                    Menu menu = phone.menu();
                    for (int i = 0; i < menu.size(); i++) {
                        MenuItem item = menu.getItem(i);
                        System.out.println("  " + phone.activity.getResources().getResourceEntryName(item.getItemId())
                                + ": " + item.getTitle());
                    }
                }
                break;
            case "rotate":
                phone.rotate();
                break;
            case "wait":
                phone.run((long) (Double.parseDouble(w[1]) * 1000));
                break;
            case "shot":
                phone.screenshot(w[1]);
                System.out.println("saved " + w[1]);
                break;
            default:
                System.out.println(HELP);
        }
    }
}
