package dk.lanlarel.combox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Tests UpdateChannel in two ways: the constructor parsing a manifest body, and check() fetching
 * manifest.json from FOLDER, which the class setup registers with Host.channel. The check tests
 * write or delete that file first, then compare the exception message with the expected text.
 */
public class UpdateChannelTest {
    static final Path FOLDER = Paths.get("target", "channel");

    @BeforeClass
    public static void channel() throws Exception {
        Host.channel(FOLDER);
    }

    /**
     * Writes manifest.json into the stand-in channel's folder; null removes it.
     */
    static void manifest(String body) throws Exception {
        Files.createDirectories(FOLDER);
        if (body == null) Files.deleteIfExists(FOLDER.resolve("manifest.json"));
        else Files.write(FOLDER.resolve("manifest.json"), body.getBytes("UTF-8"));
    }

    /**
     * Builds a manifest body; each argument goes in as given, so quotes or backslashes in it would
     * break the JSON.
     */
    static String json(String channel, int code, String name, String apk, String sha) {
        return "{\"package\":\"dk.lanlarel.combox\",\"channel\":\"" + channel + "\",\"versionCode\":" + code
                + ",\"versionName\":\"" + name + "\",\"apk\":\"" + apk + "\",\"sha256\":\"" + sha + "\"}";
    }

    static final String SHA = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    /**
     * fail() throws an AssertionError, which catch (Exception) does not catch, so a constructor
     * that accepts the body fails the test instead of passing it.
     */
    static void refused(String source, String message) {
        try {
            new UpdateChannel(source);
            fail(source);
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void manifestMustNameThisAppTheTestChannelAndAMatchingApk() throws Exception {
        UpdateChannel channel = new UpdateChannel(json("test", 42, "1.5.0", "LanlaRel-42.apk", SHA));
        assertEquals("LanlaRel-42.apk", channel.file);
        // The refused cases in turn: the wrong channel, an apk name that does not end in the
        // version code, a two-part name with an upper-case hash, a name starting with "v", and
        // version code 0.
        refused(json("stable", 42, "1.5.0", "LanlaRel-42.apk", SHA), "Forkert kanal.");
        refused(json("test", 42, "1.5.0", "LanlaRel-41.apk", SHA), "Ugyldige versionsoplysninger.");
        refused(json("test", 42, "1.5", "LanlaRel-42.apk", SHA.toUpperCase()), "Ugyldige versionsoplysninger.");
        refused(json("test", 42, "v1.5", "LanlaRel-42.apk", SHA), "Ugyldige versionsoplysninger.");
        refused(json("test", 0, "1.5", "LanlaRel-0.apk", SHA), "Ugyldige versionsoplysninger.");
    }

    @Test
    public void checkRefusesMissingFilesAndBodiesOver8KiB() throws Exception {
        manifest(null);
        checkFails("Serveren svarede HTTP 404.");
        String body = json("test", 42, "1.5.0", "LanlaRel-42.apk", SHA);
        // The body is ASCII, so padding it to 8192 characters makes it exactly 8192 bytes, which
        // is accepted; 8193 bytes must be refused. If the body were longer than the target size,
        // repeat() would throw on the negative count.
        manifest(body + " ".repeat(8192 - body.length()));
        assertEquals(42, UpdateChannel.check().code);
        manifest(body + " ".repeat(8193 - body.length()));
        checkFails("For stort svar.");
    }

    static void checkFails(String message) {
        try {
            UpdateChannel.check();
            fail();
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }
}
