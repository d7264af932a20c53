/*
 * Runs a single-screen Bluetooth tool that lists the tablet's paired devices, opens a ComboxLink
 * to the chosen one, and shows the line status that a StatusPoll derives from the received frames.
 * Every state change goes through refresh or end. Both then rebuild the whole page in render,
 * either at once or through the 100 ms coalescing scheduleDraw. A bounded traffic log collects
 * app, SPP, TX/RX and CanIP events and can be written to a user-chosen document. A separate page
 * asks the update channel on a worker thread whether a newer build than the installed versionCode
 * exists.
 */
package dk.lanlarel.combox;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public final class MainActivity extends Activity {
    /**
     * Selects which page render builds. It is saved by name in onSaveInstanceState and restored
     * with valueOf in onCreate, so renaming a constant breaks restoring older saved state.
     */
    private enum Tab { LINK, LOG, VERSION }
    /**
     * Result of refresh's checks, tried in this order: no adapter, then no permission, then
     * adapter disabled, otherwise READY with the bonded devices loaded.
     */
    private enum Access { MISSING, PERMISSION, OFF, READY }

    /**
     * Main-thread handler used for delayed redraws, the poll's timers and results posted back from
     * the log and update threads. onDestroy clears all of its pending work at once.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ArrayList<BluetoothDevice> devices = new ArrayList<>();
    /**
     * Oldest-first log lines, trimmed by character count rather than line count. logChars tracks
     * the total.
     */
    private final ArrayDeque<String> log = new ArrayDeque<>();
    private final SimpleDateFormat clock = new SimpleDateFormat("HH:mm:ss", Locale.ROOT);
    private final SimpleDateFormat stamp = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT);

    private Panel panel;
    private LinearLayout content;
    private LinearLayout nav;
    private ScrollView scroll;
    private TextView headerState;
    private TextView logText;
    private BluetoothAdapter adapter;
    private Access access;
    private StatusPoll poll;
    private ComboxLink link;
    private boolean destroyed;
    private boolean receiverRegistered;
    private boolean drawQueued;
    /**
     * True while an update check thread is running. It disables the search button and makes a
     * second checkUpdate call a no-op.
     */
    private boolean updateBusy;
    /**
     * Sum of log line lengths plus one per line for its newline, the same size logLines produces.
     */
    private int logChars;
    private int currentCode;
    private String currentName;
    /**
     * Bluetooth address of the chosen device, persisted under the "device" preference. An empty
     * value matches no device, so selectedDevice returns null.
     */
    private String selected = "";
    private String note = "";
    /**
     * Log text captured when the save picker opens, consumed by onActivityResult. It is kept in
     * the instance state so a recreated activity can still write it.
     */
    private String export = null;
    /**
     * Non-null only when the channel reported a versionCode above the installed one.
     */
    private UpdateChannel available;
    private Tab tab = Tab.LINK;
    private String updateText = "Søg på testkanalen for at se den nyeste version.";

    /**
     * Any adapter on/off or bond change re-reads the device list and redraws.
     */
    private final BroadcastReceiver changes = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    /**
     * Loads the adapter and the stored device before layout so the first render already knows
     * them. A lookup failure for the app's own package is turned into an IllegalStateException.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        panel = new Panel(this);
        BluetoothManager manager = getSystemService(BluetoothManager.class);
        adapter = manager == null ? null : manager.getAdapter();
        selected = getPreferences(MODE_PRIVATE).getString("device", "");
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            currentCode = info.versionCode;
            currentName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) { throw new IllegalStateException(e); }
        if (saved != null) {
            tab = Tab.valueOf(saved.getString("tab", Tab.LINK.name()));
            export = saved.getString("export");
        }
        layout();
        event("APP", "LanlaRel " + currentName + " · Android " + Build.VERSION.RELEASE);
    }

    /**
     * Builds the fixed frame once: a header with clock and connection state, a scrolling content
     * area and a bottom nav bar. render only refills content and nav.
     */
    private void layout() {
        LinearLayout root = panel.box(false);
        root.setBackgroundColor(Panel.GREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // Pads the root by the system window insets so the header and nav stay clear of any bars
        // that appear over the fullscreen layout.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            root.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        View accent = new View(this);
        accent.setBackgroundColor(0xFFA4BC4C);
        root.addView(accent, LinearLayout.LayoutParams.MATCH_PARENT, panel.dp(2));

        LinearLayout header = panel.box(true);
        header.setBackgroundColor(Panel.TOP);
        panel.pad(header, 16, 5);
        TextClock time = new TextClock(this);
        time.setFormat12Hour("HH:mm");
        time.setFormat24Hour("HH:mm");
        time.setTextColor(Color.WHITE);
        time.setTextSize(16);
        header.addView(time);
        panel.spacer(header, 14);
        headerState = panel.label("", 15, Color.WHITE, true);
        panel.weight(header, headerState);
        header.addView(panel.icon(R.drawable.ic_bluetooth, 0xFFD5E7D5), panel.dp(18), panel.dp(18));
        panel.spacer(header, 8);
        header.addView(panel.label("LanlaRel", 17, Color.WHITE, true));
        root.addView(header);

        scroll = new ScrollView(this);
        scroll.setFillViewport(false);
        content = panel.box(false);
        panel.pad(content, 16, 10);
        scroll.addView(content);
        // Height 0 with weight 1 gives the scroll view all space left between the header and the
        // nav bar.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        nav = panel.box(true);
        nav.setBackgroundColor(Panel.NAV);
        root.addView(nav, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        setContentView(root);
    }

    @Override protected void onStart() {
        super.onStart();
        registerChanges();
    }

    /**
     * Skipped until BLUETOOTH_CONNECT is granted. onRequestPermissionsResult calls it again after
     * the user answers, and the flag prevents a double registration.
     */
    private void registerChanges() {
        if (receiverRegistered || !permitted()) return;
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // From API 33 the export flag is passed explicitly; older versions use the overload
        // without flags.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(changes, filter, Context.RECEIVER_EXPORTED);
        else registerReceiver(changes, filter);
        receiverRegistered = true;
    }

    @Override protected void onStop() {
        if (receiverRegistered) { unregisterReceiver(changes); receiverRegistered = false; }
        super.onStop();
    }

    @Override protected void onResume() {
        super.onResume();
        refresh();
    }

    /**
     * BLUETOOTH_CONNECT is a runtime permission only from API 31, so older versions count as
     * permitted.
     */
    private boolean permitted() {
        return Build.VERSION.SDK_INT < 31 || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Rebuilds devices from scratch on every call. An empty list is therefore also what non-READY
     * states leave behind, and connectionPage relies on that.
     */
    private void refresh() {
        devices.clear();
        try {
            if (adapter == null) access = Access.MISSING;
            else if (!permitted()) access = Access.PERMISSION;
            else if (!adapter.isEnabled()) access = Access.OFF;
            else {
                access = Access.READY;
                devices.addAll(adapter.getBondedDevices());
                Collections.sort(devices, (a, b) -> name(a).compareToIgnoreCase(name(b)));
                // With exactly one paired device, nothing matching selected and no open link, that
                // device is picked automatically. The choice is not persisted until connect or
                // chooseDevice saves it.
                if (link == null && selectedDevice() == null && devices.size() == 1) {
                    selected = devices.get(0).getAddress();
                }
            }
        } catch (SecurityException e) { access = Access.PERMISSION; }
        // An active link cannot survive the adapter being turned off or the permission being lost,
        // so it is closed here with a message.
        if (link != null && access != Access.READY) end("Bluetooth-forbindelsen blev afbrudt.");
        render();
    }

    /**
     * Falls back to a generic label for null, blank or unreadable names. The sort in refresh and
     * the dialog labels therefore never see null.
     */
    private String name(BluetoothDevice device) {
        try {
            String value = device.getName();
            return value == null || value.trim().isEmpty() ? "Bluetooth-enhed" : value;
        } catch (SecurityException e) { return "Bluetooth-enhed"; }
    }

    private BluetoothDevice selectedDevice() {
        for (BluetoothDevice device : devices) if (selected.equals(device.getAddress())) return device;
        return null;
    }

    /**
     * Copies devices so the dialog's indices stay aligned even if a refresh clears and reloads the
     * list while the dialog is open.
     */
    private void chooseDevice() {
        if (link != null || devices.isEmpty()) return;
        ArrayList<BluetoothDevice> choices = new ArrayList<>(devices);
        String[] labels = new String[choices.size()];
        int checked = -1;
        for (int i = 0; i < choices.size(); i++) {
            BluetoothDevice device = choices.get(i);
            labels[i] = name(device) + "\n" + device.getAddress();
            // checked stays -1 when the stored address is not paired, so the dialog opens with no
            // item marked.
            if (selected.equals(device.getAddress())) checked = i;
        }
        new AlertDialog.Builder(this)
                .setTitle("Vælg parret enhed")
                .setSingleChoiceItems(labels, checked, (dialog, index) -> {
                    selected = choices.get(index).getAddress();
                    getPreferences(MODE_PRIVATE).edit().putString("device", selected).apply();
                    note = "";
                    dialog.dismiss();
                    refresh();
                })
                .setNegativeButton("Annuller", null)
                .show();
    }

    /**
     * After at least one earlier request, a false rationale result means the system will not show
     * the permission dialog again. In that case the app's settings page is opened instead.
     */
    private void grant() {
        boolean requested = getPreferences(MODE_PRIVATE).getBoolean("requested", false);
        if (requested && !shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT)) {
            launch(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())));
            return;
        }
        getPreferences(MODE_PRIVATE).edit().putBoolean("requested", true).apply();
        requestPermissions(new String[] { Manifest.permission.BLUETOOTH_CONNECT }, 1);
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(code, permissions, grants);
        if (code == 1) {
            registerChanges();
            refresh();
        }
    }

    /**
     * Used for every external intent so that a missing handler or a refused launch shows a toast
     * instead of crashing.
     */
    private void launch(Intent intent) {
        try { startActivity(intent); }
        catch (ActivityNotFoundException | SecurityException e) { toast("Android kunne ikke åbne handlingen."); }
    }

    private void settings() {
        launch(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
    }

    /**
     * Needs a matched device, READY access and no existing link. Otherwise it returns and the UI
     * is not redrawn.
     */
    private void connect() {
        BluetoothDevice device = selectedDevice();
        if (link != null || device == null || access != Access.READY) return;
        note = "";
        try {
            link = new ComboxLink(device, ui, new ComboxLink.Listener() {
                @Override public void opened() {
                    event("SPP", "Bluetooth-forbindelsen er åben.");
                    // The poll exists only after the socket opens. Until then render shows
                    // "Forbinder …" because link is set but poll is null.
                    poll = new StatusPoll(new StatusPoll.Port() {
                        @Override public void after(int milliseconds, Runnable action) {
                            ui.postDelayed(action, milliseconds);
                        }
                        @Override public void write(byte[] data) { link.send(data); }
                        @Override public void changed() {
                            // Logs the timeout only when the poll reports one. Every other change
                            // just schedules a redraw.
                            if (poll != null && poll.timedOut) event("CanIP", "Intet statussvar inden for 6 sekunder.");
                            scheduleDraw();
                        }
                    });
                    poll.request();
                }
                @Override public void received(byte[] data, ArrayList<byte[]> frames) {
                    event("RX", hex(data));
                    for (byte[] frame : frames) {
                        // Each frame is offered to the poll with the current time. A true result
                        // means it was taken as a status answer, so the new line state is logged.
                        if (poll != null && poll.accept(frame, System.currentTimeMillis())) {
                            event("CanIP", poll.lineUp ? "04 · Linje oppe" : "04 · Linje nede");
                        }
                    }
                }
                @Override public void sent(byte[] data) { event("TX", hex(data)); }
                @Override public void ended(String reason) { end(reason); }
            });
            event("SPP", "Åbner forbindelse til " + name(device));
            getPreferences(MODE_PRIVATE).edit().putString("device", selected).apply();
            link.open();
        } catch (IOException | SecurityException e) {
            end("Bluetooth-fejl · " + e.getMessage());
        }
        render();
    }

    /**
     * Common teardown for user cancel, link errors and lost Bluetooth. It checks for null before
     * closing poll and link, and its message stays visible in the card as note until the next
     * connect or device choice.
     */
    private void end(String message) {
        if (poll != null) poll.close();
        if (link != null) link.close();
        link = null;
        poll = null;
        note = message;
        event("SPP", message);
        scheduleDraw();
    }

    /**
     * Appends a timestamped line and drops whole lines from the front until the total is at most
     * 24000. Example: at 23990 chars, adding a 30-char line gives 24021, so the oldest lines are
     * removed until the sum falls to 24000 or below.
     */
    private void event(String source, String message) {
        String line = stamp.format(new Date()) + "  " + source + "  " + message;
        log.addLast(line);
        logChars += line.length() + 1;
        while (logChars > 24000) logChars -= log.removeFirst().length() + 1;
        // Redraws only when the log page is visible. Other pages show no log text.
        if (tab == Tab.LOG) scheduleDraw();
    }

    private String logLines() {
        StringBuilder result = new StringBuilder(logChars);
        for (String line : log) result.append(line).append('\n');
        return result.toString();
    }

    /**
     * Uppercase hex pairs separated by single spaces. For example, bytes 0x01 and 0xFF give "01
     * FF".
     */
    private static String hex(byte[] bytes) {
        final char[] digits = "0123456789ABCDEF".toCharArray();
        StringBuilder result = new StringBuilder(bytes.length * 3);
        for (byte value : bytes) {
            if (result.length() > 0) result.append(' ');
            // Masking with 0xFF before shifting keeps negative bytes in range. The byte 0xA5 is
            // -91 as a Java byte, and becomes 165 >>> 4 = 10, giving 'A' and then '5'.
            result.append(digits[(value & 0xFF) >>> 4]).append(digits[value & 0x0F]);
        }
        return result.toString();
    }

    /**
     * Coalesces bursts of events into one render 100 ms after the first request. Later calls
     * return while drawQueued is set, and nothing is posted after destroy.
     */
    private void scheduleDraw() {
        if (destroyed || drawQueued) return;
        drawQueued = true;
        ui.postDelayed(() -> { drawQueued = false; if (!destroyed) render(); }, 100);
    }

    private void switchTo(Tab next) {
        if (next == tab) return;
        tab = next;
        // Each page starts at the top rather than keeping the previous page's scroll offset.
        scroll.scrollTo(0, 0);
        render();
    }

    /**
     * Throws away and recreates every view in content and nav, so the pages keep no view state of
     * their own between renders.
     */
    private void render() {
        String state = poll != null ? "Bluetooth forbundet"
                : link != null ? "Forbinder …" : "Ikke forbundet";
        headerState.setText(state.toUpperCase(Locale.ROOT));
        content.removeAllViews();
        nav.removeAllViews();
        addTab("Forbindelse", R.drawable.ic_link, Tab.LINK);
        addTab("Trafiklog", R.drawable.ic_log, Tab.LOG);
        addTab("Versioner", R.drawable.ic_update, Tab.VERSION);
        if (tab == Tab.LINK) connectionPage();
        else if (tab == Tab.LOG) logPage();
        else versionPage();
    }

    private void addTab(String text, int icon, Tab value) {
        nav.addView(panel.tab(text, icon, tab == value, () -> switchTo(value)),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
    }

    private void heading(String value) {
        TextView title = panel.label(value, 25, Color.WHITE, true);
        title.setPadding(0, panel.dp(2), 0, panel.dp(9));
        content.addView(title);
    }

    private void hint(LinearLayout parent, String text) {
        if (!text.isEmpty()) parent.addView(panel.label(text, 15, Panel.MUTED, false));
    }

    private void connectionPage() {
        heading("Enhedsinformation");
        LinearLayout card = panel.card(content, "Combox", R.drawable.ic_bluetooth);
        BluetoothDevice device = selectedDevice();
        // The device picker button appears only when the user could actually connect: Bluetooth is
        // ready, devices are paired and no link is open.
        boolean picker = access == Access.READY && !devices.isEmpty() && link == null;
        String guidance;
        String primary;
        Runnable primaryAction;
        boolean primaryEnabled;
        // An open link takes priority over every access state. Before the poll exists the button
        // cancels the attempt; after that it disconnects.
        if (link != null) {
            guidance = device == null ? selected : name(device) + "  ·  " + selected;
            primary = poll == null ? "Annuller" : "Afbryd";
            primaryAction = () -> end("Forbindelsen blev afbrudt lokalt.");
            primaryEnabled = true;
        } else if (access == Access.PERMISSION) {
            primary = "Giv adgang";
            primaryAction = this::grant;
            primaryEnabled = true;
            guidance = "Giv adgang til enheder i nærheden for at vælge bilens Combox.";
        } else if (access == Access.MISSING) {
            primary = "Forbind";
            primaryAction = () -> {};
            primaryEnabled = false;
            guidance = "Android kan ikke finde en Bluetooth-adapter på denne enhed.";
        } else if (access == Access.OFF || devices.isEmpty()) {
            primary = "Åbn Bluetooth";
            primaryAction = this::settings;
            primaryEnabled = true;
            guidance = access == Access.OFF
                    ? "Slå Bluetooth til på tabletten."
                    : "Par bilens Combox i Androids Bluetooth-indstillinger.";
        } else {
            // When a stored address is no longer paired, device is null. The primary action then
            // opens the chooser instead of connecting.
            primary = device == null ? "Vælg enhed" : "Forbind";
            primaryAction = device == null ? this::chooseDevice : this::connect;
            primaryEnabled = true;
            guidance = "Vælg bilens parrede Combox for at læse dens linjestatus.";
        }
        hint(card, guidance);
        panel.spacer(card, 8);
        LinearLayout actions = panel.box(true);
        if (picker && device != null) {
            Button deviceButton = panel.button(name(device) + "  ▾", false, true, this::chooseDevice);
            deviceButton.setSingleLine(true);
            deviceButton.setEllipsize(TextUtils.TruncateAt.END);
            panel.weight(actions, deviceButton);
            panel.spacer(actions, 8);
        }
        actions.addView(panel.button(primary, link == null, primaryEnabled, primaryAction));
        if (picker && device == null) {
            panel.spacer(actions, 8);
            actions.addView(panel.button("Par enhed", false, true, this::settings));
        }
        card.addView(actions);
        if (picker && device != null) {
            panel.spacer(card, 3);
            card.addView(panel.label(selected + "  ·  Parret enhed", 13, Panel.MUTED, false));
        }
        if (!note.isEmpty()) {
            panel.spacer(card, 7);
            hint(card, note);
        }

        LinearLayout status = panel.card(content, "CanIP", R.drawable.ic_status);
        panel.data(status, "Bluetooth SPP", poll != null ? "Forbundet" : link != null ? "Forbinder …" : "Afbrudt",
                poll != null ? Panel.GREEN : Panel.MUTED);
        String lineText;
        int lineColor = Panel.MUTED;
        // lineUp is tested against null, so before any answer has arrived it shows waiting text
        // even when the poll is neither waiting nor timed out.
        if (poll != null) {
            if (poll.waiting) lineText = "Venter på svar …";
            else if (poll.timedOut) { lineText = "Intet svar"; lineColor = 0xFF945800; }
            else if (poll.lineUp != null) {
                lineText = poll.lineUp ? "Linje oppe" : "Linje nede";
                lineColor = poll.lineUp ? Panel.GREEN : 0xFFA63A2B;
            } else lineText = "Afventer forbindelse";
        } else lineText = "Afventer forbindelse";
        panel.data(status, "Combox-linje", lineText, lineColor);
        panel.data(status, "Protokolvariant",
                poll == null || poll.variant == 0 ? "—" : String.valueOf(poll.variant), Panel.INK);
        panel.data(status, "Seneste statussvar",
                poll == null || poll.receivedAt == 0 ? "—" : clock.format(new Date(poll.receivedAt)), Panel.INK);
        if (poll != null) {
            panel.spacer(status, 7);
            // The lambda re-checks poll because the button can outlive the link if a render has
            // not yet happened after end.
            status.addView(panel.button("Læs status igen", false, !poll.waiting, () -> {
                if (poll != null) poll.request();
            }), LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
    }

    private void logPage() {
        heading("Trafiklog");
        LinearLayout card = panel.card(content, "Forbindelseslog", R.drawable.ic_log);
        LinearLayout top = panel.box(true);
        panel.weight(top, panel.label("Tidspunkt, hændelser og Bluetooth-data i hex.", 15, Panel.MUTED, false));
        // Saving is disabled while the log is empty.
        top.addView(panel.button("Gem log", false, !log.isEmpty(), this::saveLog));
        card.addView(top);
        panel.divider(card);
        logText = panel.label(logLines(), 13, Panel.INK, false);
        logText.setTypeface(Typeface.MONOSPACE);
        logText.setTextIsSelectable(true);
        card.addView(logText);
    }

    /**
     * Takes a snapshot of the log now, so lines added while the picker is open are not included in
     * the file.
     */
    private void saveLog() {
        export = logLines();
        String moment = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
        Intent request = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TITLE, "LanlaRel-Combox-" + moment + ".txt");
        try { startActivityForResult(request, 2); }
        catch (ActivityNotFoundException e) { toast("Android kunne ikke åbne filvælgeren."); }
    }

    /**
     * export is cleared before the checks so a cancelled or failed pick does not leave stale text
     * for a later request.
     */
    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code != 2) return;
        String text = export;
        export = null;
        if (text == null || result != RESULT_OK || data == null || data.getData() == null) return;
        Uri document = data.getData();
        new Thread(() -> {
            // "wt" truncates an existing document, so an overwritten file does not keep a tail
            // from older, longer content.
            try (OutputStream stream = getContentResolver().openOutputStream(document, "wt")) {
                if (stream == null) throw new IOException();
                stream.write(text.getBytes(StandardCharsets.UTF_8));
                // Toasts are posted back to the main thread and skipped once the activity is
                // destroyed.
                ui.post(() -> { if (!destroyed) toast("Loggen er gemt."); });
            } catch (IOException | SecurityException e) {
                ui.post(() -> { if (!destroyed) toast("Loggen kunne ikke gemmes."); });
            }
        }, "LanlaRel log").start();
    }

    private void versionPage() {
        heading("Versioner");
        LinearLayout card = panel.card(content, "LanlaRel", R.drawable.ic_update);
        panel.data(card, "Installeret version", currentName, Panel.INK);
        panel.data(card, "Opdateringskanal", "Test", Panel.INK);
        panel.divider(card);
        hint(card, updateText);
        panel.spacer(card, 8);
        LinearLayout actions = panel.box(true);
        // Search is the highlighted button until an update is found. It stays disabled while a
        // check runs.
        actions.addView(panel.button("Søg efter opdatering", available == null, !updateBusy, this::checkUpdate));
        if (available != null) {
            panel.spacer(actions, 8);
            actions.addView(panel.button("Hent " + available.name, true, true, () -> {
                Uri uri = Uri.parse(UpdateChannel.BASE + available.file);
                launch(new Intent(Intent.ACTION_VIEW, uri));
            }));
        }
        card.addView(actions);
    }

    /**
     * Clears any earlier result and renders the busy text before starting the network check off
     * the main thread.
     */
    private void checkUpdate() {
        if (updateBusy) return;
        updateBusy = true;
        available = null;
        updateText = "Kontakter testkanalen …";
        render();
        new Thread(() -> {
            try {
                UpdateChannel channel = UpdateChannel.check();
                ui.post(() -> {
                    if (destroyed) return;
                    updateBusy = false;
                    // An update is offered only for a strictly higher versionCode. An installed
                    // code of 41 with a channel code of 42 offers it; 41 against 41 reports the
                    // newest version.
                    available = channel.code > currentCode ? channel : null;
                    updateText = available == null
                            ? "Du har den nyeste testversion."
                            : "Version " + channel.name + " er klar til at hente.";
                    render();
                });
            } catch (Exception e) {
                ui.post(() -> {
                    if (destroyed) return;
                    updateBusy = false;
                    updateText = "Kanalen kunne ikke læses. Kontrollér internetforbindelsen og prøv igen.";
                    render();
                });
            }
        }, "LanlaRel opdatering").start();
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    @Override protected void onSaveInstanceState(Bundle saved) {
        super.onSaveInstanceState(saved);
        saved.putString("tab", tab.name());
        saved.putString("export", export);
    }

    /**
     * Back first returns to the link page. On that page with an open link it asks before
     * finishing, since leaving closes the connection in onDestroy.
     */
    @Override public void onBackPressed() {
        if (tab != Tab.LINK) switchTo(Tab.LINK);
        else if (link != null) {
            new AlertDialog.Builder(this)
                    .setMessage("Afbryd Combox-forbindelsen og luk LanlaRel?")
                    .setPositiveButton("Afbryd og luk", (dialog, button) -> finish())
                    .setNegativeButton("Bliv her", null)
                    .show();
        } else super.onBackPressed();
    }

    /**
     * Sets destroyed first so queued lambdas that still run skip their work. It then removes every
     * pending handler task, including poll timers and draws.
     */
    @Override protected void onDestroy() {
        destroyed = true;
        if (poll != null) poll.close();
        if (link != null) link.close();
        ui.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
