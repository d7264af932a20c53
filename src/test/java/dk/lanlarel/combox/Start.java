/*
 * The start: runs MainActivity under Robolectric as the launcher would, with the host's state
 * taken from -Dadapter, -Dpermission, -Ddevices and -Dchannel, then taps -Dtaps in turn (see the
 * README). Surefire leaves it out of the test suite; the README's start command runs it.
 */
package dk.lanlarel.combox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class Start {
    @Test
    public void start() throws Exception {
        if (System.getProperty("channel") != null) Host.channel(Paths.get(System.getProperty("channel")));
        Host host = new Host(System.getProperty("adapter", "on"),
                !System.getProperty("permission", "granted").equals("denied"),
                System.getProperty("devices", "Combox=up:2"));
        host.verbose = true;
        host.launch();
        host.print("== start\n" + host.screen());
        for (String tap : System.getProperty("taps", "").split(";")) {
            if (!tap.isBlank()) host.tap(tap.trim());
        }
    }
}
