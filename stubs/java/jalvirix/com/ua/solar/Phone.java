// STAND-IN (see the README): the phone that runs the app, for the start command and the tests.
package jalvirix.com.ua.solar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * STAND-IN for the phone: runs StartActivity under Robolectric as a phone runs it, with the
 * configurator stand-in in reach. It plays the system's part (grants the manifest's permissions as
 * a user does in the phone's settings, turns Bluetooth on, creates and binds the Bluetooth service,
 * keeps the main looper turning) and gives the user's actions: read the screen, tap, type, pick,
 * swipe, choose a menu item, wait, take a screenshot. The start command and the tests both use it.
 */
public class Phone implements Closeable {

    private static final long TICK_MS = 20;
    /** What an action is given to take effect before the next one. */
    private static final long SETTLE_MS = 300;

    public final ConfiguratorDevice configurator;
    public StartActivity activity;
    private final ActivityController<StartActivity> controller;
    private ServiceController<Bluetooth> service;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /** What a thread of the app threw: a phone closes the app, and the next action tells of it. */
    private volatile Throwable crash;

    public Phone(ConfiguratorDevice configurator, boolean bluetoothOn) throws Exception {
        this.configurator = configurator;
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            if (crash == null) crash = e;
        });
        // the display draws and animates views as a phone's does (a refresh starts when its
        // spinner's animation ends)
        ShadowView.setUseRealDrawTraversals(true);
        ShadowView.setUseRealViewAnimations(true);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        if (bluetoothOn) {
            shadowOf(adapter).setEnabled(true);
            configurator.attach(adapter);
            service = Robolectric.buildService(Bluetooth.class).create();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, Bluetooth.class), service.get().onBind(null));
        }
        controller = Robolectric.buildActivity(StartActivity.class).setup();
        activity = controller.get();
        run(SETTLE_MS);
    }

    /** Lets the app run for a while, turning the main looper as the phone does. */
    public void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            if (crash != null) throw new AssertionError("the app crashed", crash);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TICK_MS));
            try {
                Thread.sleep(TICK_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the app until the condition holds, or fails after the given seconds. */
    public void waitFor(String what, double seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited " + seconds + " s for " + what + "; screen:\n" + describe());
            }
            run(TICK_MS);
        }
    }

    // ---- the screen ----

    /** The activity's window, then each dialog shown over it, the top one last. */
    List<View> windows() {
        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) roots.add(d.getWindow().getDecorView());
        }
        return roots;
    }

    /** The shown view with that id name, looked for from the top window down. */
    public View find(String idName) {
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = find(roots.get(i), idName);
            if (v != null) return v;
        }
        throw new IllegalArgumentException("no view " + idName + " on the screen");
    }

    /** The view with that id name in the top window, the only one a finger reaches. */
    private View reach(String idName) {
        List<View> roots = windows();
        View v = find(roots.get(roots.size() - 1), idName);
        if (v == null) throw new IllegalArgumentException("no view " + idName + " within reach");
        return v;
    }

    private View find(View v, String idName) {
        if (!v.isShown()) return null;
        if (idName.equals(idName(v))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), idName);
                if (found != null) return found;
            }
        }
        return null;
    }

    public boolean shows(String idName) {
        try {
            find(idName);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public String text(String idName) {
        return ((TextView) find(idName)).getText().toString();
    }

    public String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null || toast.getView() == null) return "";
        return ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
    }

    /** The name of the drawable resource an image view shows. */
    public static String image(ImageView v) {
        return v.getDrawable() == null ? "none"
                : v.getResources().getResourceEntryName(shadowOf(v.getDrawable()).getCreatedFromResId());
    }

    private static String idName(View v) {
        if (v.getId() == View.NO_ID) return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /** Every shown view that has an id or a text, window by window, then the last toast. */
    public String describe() {
        StringBuilder s = new StringBuilder(activity.isFinishing() ? "[the app has closed]\n" : "");
        boolean first = true;
        for (View root : windows()) {
            s.append(first ? "[screen]\n" : "[dialog]\n");
            first = false;
            describe(root, s);
        }
        return s.append("[toast] ").append(toast()).append('\n').toString();
    }

    private void describe(View v, StringBuilder s) {
        if (!v.isShown()) return;
        String name = idName(v);
        String text = null;
        if (v instanceof TextView) {
            text = ((TextView) v).getText().toString();
        } else if (v instanceof Spinner && ((Spinner) v).getSelectedItem() != null) {
            text = ((Spinner) v).getSelectedItemPosition() + " " + ((Spinner) v).getSelectedItem();
        } else if (v instanceof ImageView && name != null) {
            text = "(image " + image((ImageView) v) + ", alpha " + ((ImageView) v).getImageAlpha() + ")";
        }
        if (text != null && (name != null || !text.isEmpty())) {
            s.append("  ").append(name == null ? "-" : name).append(": ").append(text == null ? "" : text).append('\n');
        }
        if (v instanceof ViewGroup && !(v instanceof Spinner)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) describe(((ViewGroup) v).getChildAt(i), s);
        }
    }

    // ---- the user's actions ----

    public void tap(String idName) {
        // performClick calls the click listener directly, with no touch events, so touch listeners
        // and the pressed state never run. It also clicks a disabled view, unlike a finger,
        // because the enabled check sits in touch handling.
        reach(idName).performClick();
        run(SETTLE_MS);
    }

    public void type(String idName, String text) {
        ((TextView) reach(idName)).setText(text);
        run(SETTLE_MS);
    }

    public void pick(String idName, int position) {
        ((Spinner) reach(idName)).setSelection(position);
        run(SETTLE_MS);
    }

    /** Pulls a refresh layout down with a finger, far enough to start a refresh. */
    public void swipe(String idName) {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) reach(idName);
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 40; y <= 400; y += 40) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 440, MotionEvent.ACTION_UP, x, 400, 0));
        run(SETTLE_MS);
    }

    /** The options menu as the activity builds it. */
    public Menu menu() {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /** Chooses an options menu item by its id name; returns whether the activity handled it. */
    public boolean choose(String idName) {
        Menu menu = menu();
        boolean handled = activity.onOptionsItemSelected(
                menu.findItem(activity.getResources().getIdentifier(idName, "id", activity.getPackageName())));
        run(SETTLE_MS);
        return handled;
    }

    /** Draws what is shown, dialogs over the activity, into a PNG file. */
    public void screenshot(String file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        List<View> windows = windows();
        for (View dialog : windows.subList(1, windows.size())) {
            canvas.drawColor(0x80000000);
            canvas.save();
            canvas.translate((decor.getWidth() - dialog.getWidth()) / 2f, (decor.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
            canvas.restore();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Turns the phone: the system recreates the activity, as on any configuration change. */
    public void rotate() {
        // recreate keeps the current configuration, so unlike turning a phone, the orientation and
        // the screen's width and height stay as they were.
        controller.recreate();
        activity = controller.get();
        run(SETTLE_MS);
    }

    /** Closes the app as the system does when it goes, and powers the configurator off. */
    @Override
    public void close() {
        shadowOf(adapter).setEnabled(false);
        controller.pause().stop().destroy();
        if (service != null) service.destroy();
        configurator.detach();
        run(1200);
    }
}
