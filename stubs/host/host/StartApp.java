// The start: Robolectric has no launcher of its own, so this starts the app as Android would
// (see Device), with the server replacement running, then taps the views named in -Dtaps
// (comma-separated id names; name=text types the text into that field) and drives the route in
// -Droute (lines lat,lng,speed_kmh,bearing, one fix a second; a line may also be a tap or
// typing). After each step it prints the texts on screen and writes a screenshot under
// target/screens/.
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
			step(tap.trim());
		}
		String route = System.getProperty("route");
		if (route != null) {
			for (String line : Files.readAllLines(new File(route).toPath())) {
				step(line.trim());
			}
		}
		device.wait(3);
	}

	/** A fix (lat,lng,speed_kmh,bearing), a tap (an id name) or typing (name=text). */
	private void step(String step) throws Exception {
		if (step.isEmpty()) return;
		if (step.contains("=")) {
			device.type(step.substring(0, step.indexOf('=')), step.substring(step.indexOf('=') + 1));
		} else if (step.matches("[-0-9., ]+")) {
			String[] fix = step.split(",");
			device.drive(Double.parseDouble(fix[0]), Double.parseDouble(fix[1]), Double.parseDouble(fix[2]), Float.parseFloat(fix[3]));
		} else {
			device.tap(step);
		}
		show(step);
	}

	private void show(String what) throws Exception {
		File file = new File(screens, String.format("%02d.png", step++));
		device.screenshot(file);
		System.out.println(file + " after " + what + ": " + device.texts());
	}
}
