package dk.lanlarel.combox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * One short test a job of ../shared/JOBS.md, through MainActivity as the host starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    static Host started(String adapter, boolean granted, String devices) {
        Host host = new Host(adapter, granted, devices);
        host.launch();
        return host;
    }

    static void shows(Host host, String... texts) {
        String screen = host.screen();
        for (String text : texts) assertTrue(text + " in\n" + screen, screen.contains(text));
    }

    static String lastAction(Host host) {
        List<Intent> intents = host.intents;
        return intents.isEmpty() ? null : intents.get(intents.size() - 1).getAction();
    }

    @Test
    public void startShowsHeaderTabsAndLogsTheApp() throws Exception {
        Host host = started("on", true, "Combox=up:2");
        shows(host, "LanlaRel", "IKKE FORBUNDET", "{Forbindelse}*", "{Trafiklog}", "{Versioner}");
        host.tap("Trafiklog");
        shows(host, "{Trafiklog}*", "APP", "LanlaRel 1.4.1 · Android ");
    }

    @Test
    public void accessStatesShowTheirAction() {
        shows(started("on", false, "Combox"), "[Giv adgang]");
        shows(started("off", true, "Combox"), "Slå Bluetooth til", "[Åbn Bluetooth]");
        shows(started("on", true, ""), "Par bilens Combox", "[Åbn Bluetooth]");
        shows(started("none", true, ""), "[Forbind] (ikke aktiv)");
    }

    @Test
    public void grantAsksThenOpensTheAppSettingsOnceRefusedForGood() throws Exception {
        Host host = started("on", false, "Combox");
        host.tap("Giv adgang");
        assertEquals(Host.CONNECT, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
        host.tap("afvis altid");
        host.tap("Giv adgang");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, lastAction(host));
        host.tap("tillad");
        shows(host, "[Forbind]");
    }

    @Test
    public void openBluetoothStartsTheBluetoothSettings() throws Exception {
        Host host = started("off", true, "Combox");
        host.tap("Åbn Bluetooth");
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, lastAction(host));
    }

    @Test
    public void chooserListsPairedDevicesByNameAndTheChoiceIsKept() throws Exception {
        Host host = started("on", true, "Combox B=down,combox A=up:1");
        host.tap("Vælg enhed");
        shows(host, "Vælg parret enhed\n    ( ) combox A 00:11:22:33:44:02\n    ( ) Combox B 00:11:22:33:44:01");
        host.tap("Combox B");
        host.controller.pause().stop().destroy();
        host.launch();
        shows(host, "Combox B", "[Forbind]");
    }

    @Test
    public void connectReadsTheStatusAndAsksAgain() throws Exception {
        Host host = started("on", true, "Combox=up:2");
        host.tap("Forbind");
        shows(host, "BLUETOOTH FORBUNDET", "Linje oppe", "[Læs status igen]", "[Afbryd]");
        host.tap("Læs status igen");
        shows(host, "Linje oppe");
        Host silent = started("on", true, "Tavs=silent");
        silent.tap("Forbind");
        silent.wait(6000);
        shows(silent, "Intet svar");
    }

    @Test
    public void linkEndsLocallyByTheComboxAndWithBluetooth() throws Exception {
        Host host = started("on", true, "Combox=down");
        host.tap("Forbind");
        shows(host, "Linje nede");
        host.tap("Afbryd");
        shows(host, "Forbindelsen blev afbrudt lokalt.", "IKKE FORBUNDET");
        host.tap("Forbind");
        host.tap("hangup");
        shows(host, "Combox lukkede forbindelsen.", "[Forbind]");
        host.tap("Forbind");
        host.tap("bt off");
        shows(host, "Bluetooth-forbindelsen blev afbrudt.", "[Åbn Bluetooth]");
    }

    @Test
    public void trafficLogHoldsSppTxRxAndCanIpLines() throws Exception {
        Host host = started("on", true, "Combox=up:3");
        host.tap("Forbind");
        host.tap("Trafiklog");
        shows(host, "SPP", "Åbner forbindelse til Combox", "TX", "RX", "CanIP", "04 · Linje oppe");
    }

    @Test
    public void saveLogWritesThePickedDocument() throws Exception {
        Host host = started("on", true, "Combox");
        host.tap("Trafiklog");
        host.tap("Gem log");
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, host.intents.get(0).getAction());
        String title = host.intents.get(0).getStringExtra(Intent.EXTRA_TITLE);
        String saved = new String(Files.readAllBytes(Paths.get("target", title)), "UTF-8");
        assertTrue(saved, saved.contains("APP") && saved.contains("LanlaRel 1.4.1"));
        assertEquals("Loggen er gemt.", host.toasts.get(0));
    }

    @Test
    public void updateCheckOffersAHigherVersionOnly() throws Exception {
        Host.channel(UpdateChannelTest.FOLDER);
        Host host = started("on", true, "Combox");
        host.tap("Versioner");
        shows(host, "1.4.1");
        UpdateChannelTest.manifest(UpdateChannelTest.json("test", 41, "1.4.1", "LanlaRel-41.apk", UpdateChannelTest.SHA));
        host.tap("Søg efter opdatering");
        shows(host, "Du har den nyeste testversion.");
        UpdateChannelTest.manifest(null);
        host.tap("Søg efter opdatering");
        shows(host, "Kanalen kunne ikke læses.");
        UpdateChannelTest.manifest(UpdateChannelTest.json("test", 42, "1.5.0", "LanlaRel-42.apk", UpdateChannelTest.SHA));
        host.tap("Søg efter opdatering");
        shows(host, "Version 1.5.0 er klar til at hente.", "[Hent 1.5.0]");
    }

    @Test
    public void fetchViewsTheApkOnTheSameChannel() throws Exception {
        Host.channel(UpdateChannelTest.FOLDER);
        UpdateChannelTest.manifest(UpdateChannelTest.json("test", 42, "1.5.0", "LanlaRel-42.apk", UpdateChannelTest.SHA));
        Host host = started("on", true, "Combox");
        host.tap("Versioner");
        host.tap("Søg efter opdatering");
        host.tap("Hent 1.5.0");
        Intent view = host.intents.get(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(System.getProperty("lanlarel.channel") + "LanlaRel-42.apk", view.getDataString());
        assertTrue(view.getDataString().startsWith("https://localhost:"));
    }

    @Test
    public void backAsksWithAnOpenLinkAndRecreationKeepsTabAndExport() throws Exception {
        Host host = started("on", true, "Combox=up:1");
        host.tap("Forbind");
        host.tap("Trafiklog");
        host.tap("back");
        shows(host, "{Forbindelse}*");
        host.tap("back");
        shows(host, "dialog: Afbryd Combox-forbindelsen og luk LanlaRel?", "[Bliv her]");
        host.tap("Bliv her");
        host.tap("Trafiklog");
        Host.find(host.activity.getWindow().getDecorView(), "Gem log", true).performClick();
        host.tap("recreate");
        shows(host, "{Trafiklog}*");
        assertEquals("Loggen er gemt.", host.toasts.get(0));
        // Recreation closes the link, so back now leaves without asking.
        host.tap("back");
        host.tap("back");
        assertTrue(host.activity.isFinishing());
    }
}
