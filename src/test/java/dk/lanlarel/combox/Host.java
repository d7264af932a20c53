/*
 * Does the host's part for MainActivity under Robolectric: sets up the Bluetooth adapter, the
 * BLUETOOTH_CONNECT grant and the paired stand-in Comboxes, starts the activity as the launcher
 * would, taps what a person would tap, runs the main looper and reads the screen. Start drives it
 * from the command line; the tests drive it directly.
 */
package dk.lanlarel.combox;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class Host {
    static final String CONNECT = Manifest.permission.BLUETOOTH_CONNECT;
    final List<Combox> comboxes = new ArrayList<>();
    final List<String> toasts = new ArrayList<>();
    final List<Intent> intents = new ArrayList<>();
    ActivityController<MainActivity> controller;
    MainActivity activity;
    Combox attached;
    boolean verbose;
    private int shots;

    /**
     * adapter is on, off or none; devices lists "name=up:variant", "name=down" or "name=silent"
     * separated by commas.
     */
    Host(String adapter, boolean granted, String devices) {
        Application application = RuntimeEnvironment.getApplication();
        if (granted) shadowOf(application).grantPermissions(CONNECT);
        else shadowOf(application).denyPermissions(CONNECT);
        if (adapter.equals("none")) {
            ShadowBluetoothAdapter.setIsBluetoothSupported(false);
            return;
        }
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(adapter.equals("on"));
        Set<BluetoothDevice> bonded = new HashSet<>();
        for (String device : devices.split(",")) {
            if (device.isBlank()) continue;
            String[] parts = device.trim().split("=", 2);
            String state = parts.length > 1 ? parts[1] : "up:1";
            String address = String.format("00:11:22:33:44:%02X", comboxes.size() + 1);
            comboxes.add(new Combox(parts[0], address, state.startsWith("up") ? Boolean.TRUE
                    : state.equals("down") ? Boolean.FALSE : null,
                    state.startsWith("up:") ? Integer.parseInt(state.substring(3)) : 1));
            BluetoothDevice paired = ShadowBluetoothDevice.newInstance(address);
            shadowOf(paired).setName(parts[0]);
            bonded.add(paired);
        }
        shadowOf(bluetooth).setBondedDevices(bonded);
    }

    /**
     * Serves folder as the update channel and points UpdateChannel at it. The first call in a JVM
     * sets the channel; later calls only trust its certificate.
     */
    static void channel(Path folder) throws Exception {
        UpdateServer.trust();
        if (System.getProperty("lanlarel.channel") == null) {
            System.setProperty("lanlarel.channel", new UpdateServer(folder.toAbsolutePath()).base);
        }
    }

    void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
    }

    /**
     * One tap: a button, tab or dialog item by its text, or back, recreate, "tillad", "afvis",
     * "afvis altid" (answers to the permission request), "vent N" (seconds), "hangup" (the
     * Combox closes the link) or "bt off".
     */
    void tap(String name) throws Exception {
        String before = screen();
        print("== " + name);
        if (name.equals("back")) activity.onBackPressed();
        else if (name.equals("recreate")) activity = controller.recreate().get();
        else if (name.startsWith("vent ")) wait(Integer.parseInt(name.substring(5)) * 1000);
        else if (name.equals("hangup")) attached.hangUp();
        else if (name.equals("bt off")) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
            activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        } else if (name.equals("tillad") || name.startsWith("afvis")) answer(name);
        else click(name);
        String now = screen();
        if (!now.equals(before)) print(now);
        settle();
        String after = screen();
        if (!after.equals(now)) print("-- lidt senere:\n" + after);
        report();
    }

    private void answer(String name) {
        boolean granted = name.equals("tillad");
        if (granted) shadowOf(activity.getApplication()).grantPermissions(CONNECT);
        else shadowOf(activity.getApplication()).denyPermissions(CONNECT);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CONNECT, name.equals("afvis"));
        activity.onRequestPermissionsResult(1, new String[] { CONNECT }, new int[] {
                granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
    }

    private void click(String name) throws Exception {
        AlertDialog dialog = dialog();
        if (dialog != null) {
            CharSequence[] items = items(dialog);
            for (int i = 0; i < items.length; i++) {
                if (items[i].toString().startsWith(name)) {
                    Shadow.<ShadowAlertDialog>extract(dialog).clickOnItem(i);
                    return;
                }
            }
            for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
                if (dialog.getButton(which).getText().toString().equals(name)) {
                    dialog.getButton(which).performClick();
                    return;
                }
            }
        }
        View view = find(activity.getWindow().getDecorView(), name, true);
        if (view == null) view = find(activity.getWindow().getDecorView(), name, false);
        if (view == null || !view.isEnabled()) {
            print("(\"" + name + "\" kan ikke trykkes her)");
            return;
        }
        if (name.equals("Forbind")) {
            // The Combox that the app will connect to sits on the socket that the shadows hand out.
            String selected = ReflectionHelpers.getField(activity, "selected");
            for (Combox combox : comboxes) {
                if (combox.address.equals(selected)) {
                    ShadowBluetoothDevice.reset();
                    BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(selected);
                    combox.attach(Shadow.extract(device.createRfcommSocketToServiceRecord(ComboxLink.SPP)));
                    attached = combox;
                }
            }
        }
        view.performClick();
    }

    static View find(View view, String name, boolean exact) {
        CharSequence label = view.getContentDescription() != null ? view.getContentDescription()
                : view instanceof TextView ? ((TextView) view).getText() : null;
        if (view.isClickable() && label != null
                && (exact ? label.toString().equals(name) : label.toString().startsWith(name))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), name, exact);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * A dialog's list items; a dialog with only a message has none.
     */
    private static CharSequence[] items(AlertDialog dialog) {
        return dialog.getListView() == null ? new CharSequence[0] : Shadow.<ShadowAlertDialog>extract(dialog).getItems();
    }

    static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * The texts on the screen, one a line: buttons in brackets, tabs in braces (* when chosen),
     * then any dialog.
     */
    String screen() {
        StringBuilder text = new StringBuilder();
        if (activity.isFinishing()) text.append("  (LanlaRel er lukket)\n");
        texts(activity.getWindow().getDecorView(), text);
        AlertDialog dialog = dialog();
        if (dialog != null) {
            ShadowAlertDialog shadow = Shadow.extract(dialog);
            text.append("  dialog: ").append(shadow.getTitle() != null ? shadow.getTitle() : "")
                    .append(shadow.getMessage() != null ? shadow.getMessage() : "").append('\n');
            for (CharSequence item : items(dialog)) {
                text.append("    ( ) ").append(item.toString().replace('\n', ' ')).append('\n');
            }
            for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
                Button button = dialog.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    text.append("    [").append(button.getText()).append("]\n");
                }
            }
        }
        return text.toString();
    }

    private static void texts(View view, StringBuilder text) {
        if (view.getContentDescription() != null && !(view instanceof TextView)) {
            text.append("  {").append(view.getContentDescription()).append(view.isSelected() ? "}*" : "}")
                    .append('\n');
        } else if (view instanceof Button) {
            text.append("  [").append(((Button) view).getText()).append(view.isEnabled() ? "]" : "] (ikke aktiv)")
                    .append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("  ").append(((TextView) view).getText().toString().trim().replace("\n", "\n  "))
                    .append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), text);
        }
    }

    /**
     * Runs the main looper one second or more in steps of 100 ms, and on while the app's worker
     * threads (update check, log export) run.
     */
    void settle() {
        for (int step = 0; step < 10 || (busy() && step < 300); step++) step(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void wait(int milliseconds) {
        for (int passed = 0; passed < milliseconds; passed += 100) step(100);
    }

    private static void step(int milliseconds) {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    private static boolean busy() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("LanlaRel opdatering") || thread.getName().equals("LanlaRel log")) return true;
        }
        return false;
    }

    /**
     * Collects the toasts and started intents since the last tap, answers the document picker
     * with a file under target/ and saves the screen as a PNG.
     */
    private void report() throws Exception {
        List<Toast> shown = shadowOf(activity.getApplication()).getShownToasts();
        for (int i = toasts.size(); i < shown.size(); i++) {
            toasts.add(ShadowToast.getTextOfLatestToast());
            print("toast: " + toasts.get(i));
        }
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            intents.add(intent);
            print("intent: " + intent.getAction() + (intent.getData() != null ? " " + intent.getData() : ""));
            if (Intent.ACTION_CREATE_DOCUMENT.equals(intent.getAction())) {
                File document = new File("target/" + intent.getStringExtra(Intent.EXTRA_TITLE)).getAbsoluteFile();
                Files.deleteIfExists(document.toPath());
                document.createNewFile();
                shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
                print("  dokument: " + document);
                settle();
                report();
                return;
            }
        }
        if (verbose) {
            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            Path png = Paths.get("target", "start", String.format("%02d.png", ++shots)).toAbsolutePath();
            Files.createDirectories(png.getParent());
            try (FileOutputStream output = new FileOutputStream(png.toFile())) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            }
            print("png: " + png);
        }
    }

    void print(String line) {
        if (verbose) System.out.println(line);
    }
}
