// The start: Robolectric has no launcher of its own, so this starts the app as Android would
// (see Device), with the server replacement running, then taps the views named in -Dtaps
// (comma-separated id names; name=text types the text into that field) and drives the route in -Droute (lines lat,lng,speed_kmh,bearing,
// one fix a second). After each step it prints the texts on screen and writes a screenshot
// under target/screens/.
//   mvn -q test -Dtest=StartApp -Dtaps=registrainseguito -Droute=stubs/host/route.csv
package host;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import server.SpeedcamServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rGB")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	private final File screens = new File("target/screens");
	private Device device;
	private int step;

	@Test
	public void start() throws Exception {
		SpeedcamServer.start(Integer.getInteger("latestVersion", 0));
		screens.mkdirs();
		device = new Device();
		device.start();
		show("start");
		for (String tap : System.getProperty("taps", "").split(",")) {
			if (tap.contains("=")) {
				device.type(tap.substring(0, tap.indexOf('=')).trim(), tap.substring(tap.indexOf('=') + 1));
				show("typing " + tap);
			} else if (tap.trim().length() > 0) {
				device.tap(tap.trim());
				show("tap " + tap.trim());
			}
		}
		String route = System.getProperty("route");
		if (route != null) {
			for (String line : Files.readAllLines(new File(route).toPath())) {
				String[] fix = line.split(",");
				if (fix.length < 4) continue;
				device.drive(Double.parseDouble(fix[0]), Double.parseDouble(fix[1]), Double.parseDouble(fix[2]), Float.parseFloat(fix[3]));
				show("fix " + line.trim());
			}
		}
		device.wait(3);
	}

	private void show(String what) throws Exception {
		File file = new File(screens, String.format("%02d.png", step++));
		device.screenshot(file);
		System.out.println(file + " after " + what + ": " + device.texts());
	}
}
