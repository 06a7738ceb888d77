/*
 * Tests the whole app end to end through StartApp. Each test feeds script commands with run and
 * checks the printed lines for substrings or counts: plugin results, tones, notifications and
 * stub-server messages. StartApp is held as a field rather than extended, so its startApp and
 * stopApp are called here explicitly around each test. Every test therefore gets a fresh app and
 * stub server.
 */
package org.obnenex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obnenex.connection.DataTransfer;
import org.obnenex.plugin.magneticField.MagneticFieldPlugin;
import org.obnenex.plugin.orientation.OrientationPlugin;
import org.obnenex.plugin.proximity.ProximityPlugin;
import org.obnenex.plugin.settings.SettingsPlugin;
import org.obnenex.plugin.volume.VolumePlugin;
import org.obnenex.sensors.DataSensorImpl.SensorType;
import org.obnenex.sensors.SensorService;
import org.obnenex.stubs.ShadowMicrophone;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's jobs, each driven as in StartApp: the commands a web page and Android would give.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMicrophone.class)
public class AppTest {
	/**
	 * JUnit makes a new AppTest for each test method, so each test has its own StartApp.
	 */
	private final StartApp app = new StartApp();

	@Before
	public void start() throws Exception {
		app.startApp();
	}

	@After
	public void stop() throws Exception {
		app.stopApp();
	}

	/** runs the commands and returns what they printed */
	private String run(String... commands) throws Exception {
		// Clearing first makes the result hold only what these commands printed, including server
		// lines that arrive during their waits.
		app.lines.clear();
		for (String command : commands) {
			app.run(command);
		}
		// The stub server's thread may add lines meanwhile, and iterating a synchronizedList needs
		// its lock held.
		synchronized (app.lines) {
			return String.join("\n", app.lines);
		}
	}

	private static int count(String text, String part) {
		// The limit -1 keeps trailing empty pieces, so the piece count minus one is the number of
		// occurrences. For example, "a-> true b-> true" splits into 3 pieces, giving 2. quote
		// makes braces and quotes match literally.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void startsWithEveryPlugin() {
		// Each name is the one a page passes to cordova.exec; the class behind it is whatever
		// Cordova's plug-in config maps it to.
		assertEquals(MagneticFieldPlugin.class, app.plugins.getPlugin("MagneticField").getClass());
		assertEquals(OrientationPlugin.class, app.plugins.getPlugin("Orientation").getClass());
		assertEquals(ProximityPlugin.class, app.plugins.getPlugin("Proximity").getClass());
		assertEquals(VolumePlugin.class, app.plugins.getPlugin("Volume").getClass());
		assertEquals(SettingsPlugin.class, app.plugins.getPlugin("Settings").getClass());
	}

	@Test
	public void answersSensorAvailability() throws Exception {
		// With only an accelerometer present, the three matching actions answer unavailable and
		// return true. The three actions sent to the wrong plugin are not recognised and return
		// false.
		String out = run("device ACCELEROMETER", "exec MagneticField isAvailable",
				"exec Orientation isAvailable", "exec Proximity proximityAvailable",
				"exec MagneticField proximityAvailable", "exec Orientation watch",
				"exec Proximity isAvailable");
		assertTrue(out, out.contains("result MagneticField isAvailable OK {\"available\":false} keep=true"));
		assertTrue(out, out.contains("result Orientation isAvailable OK {\"available\":false} keep=true"));
		assertTrue(out, out.contains("result Proximity proximityAvailable OK {\"available\":false} keep=true"));
		assertEquals(out, 3, count(out, "-> true"));
		assertEquals(out, 3, count(out, "-> false"));

		// Sensors added by device stay for the rest of the test, so all three plugins now report
		// available.
		out = run("device MAGNETIC_FIELD PROXIMITY", "exec MagneticField isAvailable",
				"exec Orientation isAvailable", "exec Proximity proximityAvailable");
		assertEquals(out, 3, count(out, "OK {\"available\":true} keep=true"));
	}

	@Test
	public void watchesVolume() throws Exception {
		String out = run("mic 42", "exec Volume watchVolume");
		// The first reply carries no data and keeps the callback open for the readings to come.
		assertTrue(out, out.contains("result Volume watchVolume NO_RESULT \"\" keep=true"));
		out = run("wait 50");
		// startsWith holds because run cleared the lines, so the first line printed during the
		// wait is a reading with db equal to the mic level.
		assertTrue(out, out.startsWith("result Volume watchVolume OK {\"db\":42,\"timestamp\":"));
		out = run("exec Volume stop");
		assertTrue(out, out.contains("result Volume stop OK \"OK\" keep=true"));
		// A stop with no watch running still answers OK.
		out = run("wait 50", "exec Volume stop");
		assertFalse(out, out.contains("db"));
		assertTrue(out, out.contains("result Volume stop OK \"OK\" keep=true"));

		// a microphone that cannot start: an error, and nothing left that would stop a later watch
		out = run("mic busy", "exec Volume watchVolume", "exec Volume stop", "mic 42",
				"exec Volume watchVolume", "wait 50");
		assertTrue(out, out.contains("result Volume watchVolume ERROR \"start failed\" keep=false"));
		assertTrue(out, out.contains("result Volume watchVolume OK {\"db\":42"));

		// stop waits for a reading under way, and none comes after its reply
		out = run("exec Volume stop", "mic 42 100", "exec Volume watchVolume", "wait 20",
				"exec Volume stop", "wait 200");
		// lastIndexOf finds the reply to the final stop. With each reading taking 100 ms, that
		// stop arrives about 20 ms into one, and nothing after its reply may carry db.
		assertFalse(out, out.substring(out.lastIndexOf("OK \"OK\"")).contains("db"));

		// destroying the page stops the watching
		run("mic 42", "exec Volume watchVolume");
		// Destroying the page answers the watchVolume callback itself with OK "OK", and no reading
		// follows.
		out = run("destroy", "wait 50");
		String stopped = "result Volume watchVolume OK \"OK\"";
		assertTrue(out, out.contains(stopped));
		assertFalse(out, out.substring(out.indexOf(stopped)).contains("db"));
	}

	@Test
	public void collectsAndSendsData() throws Exception {
		// setFrequency 20 gives one tick every 50 ms; only accelerometer and proximity are
		// switched on.
		String out = run("device ACCELEROMETER MAGNETIC_FIELD PROXIMITY",
				"exec Settings setID [\"phone\"]", "exec Settings setFrequency [20]",
				"exec Settings accelerometer [true]", "exec Settings proxi [true]",
				"exec Settings startDataCollection", "wait 4100");
		// Four tones play within the 4100 ms wait: three of 120 ms, then one of 1000 ms.
		assertTrue(out, out.matches("(?s).*tone 11 120\ntone 11 120\ntone 11 120\ntone 11 1000\n.*"));
		assertTrue(out, out.contains("notification Collecting sensor data: "));
		assertTrue(SensorService.isRunning());

		// the proximity reading stays queued, so it goes out in every message
		out = run("sensor ACCELEROMETER 1 2 3", "sensor MAGNETIC_FIELD 4 5 6", "sensor PROXIMITY 5",
				"wait 1000");
		// time is 0 because this is the accelerometer's first reading.
		assertTrue(out, out.contains(
				"server {\"id\":\"phone\",\"accelerometer\":{\"x\":1,\"y\":2,\"z\":3,\"time\":0}"));
		// The magnetic field sensor exists but was never switched on in Settings, so its key never
		// appears.
		assertFalse(out, out.contains("magneticfield"));
		// At 50 ms per tick, 1000 ms holds about 20 messages; 15 leaves room for timing slack.
		assertTrue(out, count(out, "\"proximity\":5") >= 15);

		out = run("exec Settings stopDataCollection", "sensor ACCELEROMETER 1 2 3", "wait 300");
		assertTrue(out, out.contains("notification cancelled"));
		// No message reaches the server after stopping, even though a reading was fed in.
		assertFalse(out, out.contains("server"));
		assertFalse(SensorService.isRunning());
	}

	@Test
	public void followsTheActivitysLife() throws Exception {
		run("device ACCELEROMETER", "exec Settings accelerometer [true]",
				"exec Settings startDataCollection", "wait 4100", "pause");
		// Pausing the activity unbinds the service.
		assertTrue(shadowOf(app.app).getBoundServiceConnections().isEmpty());
		String out = run("resume", "sensor ACCELEROMETER 1 2 3", "wait 300");
		// Resuming binds once again, and sending picks up without a new start of collection.
		assertEquals(1, shadowOf(app.app).getBoundServiceConnections().size());
		assertTrue(out, out.contains("\"accelerometer\":{\"x\":1,\"y\":2,\"z\":3,"));

		out = run("destroy");
		assertTrue(out, out.contains("notification cancelled"));
		assertFalse(SensorService.isRunning());
	}

	@Test
	public void keepsASettingWhoseArgumentCannotBeRead() throws Exception {
		// The Settings plugin's transfer is read by reflection from its dataTransfer field.
		DataTransfer transfer = ReflectionHelpers.getField(app.plugins.getPlugin("Settings"),
				"dataTransfer");
		// The ["maybe"] call still returns true but leaves the sensor on; speed is not an action
		// and returns false.
		String out = run("exec Settings accelerometer [true]", "exec Settings accelerometer [\"maybe\"]",
				"exec Settings speed [1]");
		assertEquals(out, 2, count(out, "-> true"));
		assertTrue(out, out.endsWith("exec Settings speed -> false"));
		assertTrue(transfer.getSensor(SensorType.ACCELEROMETER).isOn());
	}
}
