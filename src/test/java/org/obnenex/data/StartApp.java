/*
 * Drives the app under Robolectric from text commands, playing both the web page and Android. exec
 * calls a plug-in as cordova.exec would and prints each callback result. device and sensor feed
 * the shadow SensorManager, mic sets ShadowMicrophone, wait advances time, and pause, resume and
 * destroy move the activity. After every command and every 10 ms of waiting, android() delivers
 * SensorService's start and stop and prints new tones and notifications. startApp must run before
 * any command and stopApp after the last.
 */
package org.obnenex.data;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obnenex.sensors.SensorService;
import org.obnenex.stubs.ShadowMicrophone;
import org.obnenex.stubs.StubServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app under Robolectric and does the host's part: what the web page does through
 * Cordova's bridge, and what Android does with the sensors, the microphone and the service.
 * The commands come from the file named by -Dscript (see README.md):
 * mvn -q test -Dtest=StartApp -Dscript=FILE
 * The tests use it the same way.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMicrophone.class)
public class StartApp {
	/** every line printed, the stub server's too */
	protected final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
	protected Application app;
	protected ActivityController<MainActivity> activity;
	protected PluginManager plugins;
	private StubServer server;
	private SensorManager sensorManager;
	private NotificationManager notificationManager;
	/**
	 * Built lazily by the first wait and dropped once stopped, so a later wait builds a fresh one.
	 */
	private ServiceController<SensorService> service;
	/**
	 * True from startCommand until destroy, so stopApp and android() destroy the service at most
	 * once.
	 */
	private boolean serviceStarted;
	/**
	 * Index of the first played tone not yet printed.
	 */
	private int tones;
	/**
	 * The notifications seen at the last android() call; new ones are printed, and losing all of
	 * them prints "cancelled".
	 */
	private List<Notification> notifications = new ArrayList<Notification>();

	/** starts the stub server and the app */
	@Before
	public void startApp() throws Exception {
		// Started before the activity, so the app's WebSocket finds it listening.
		server = new StubServer(this::print);
		server.start();
		app = RuntimeEnvironment.getApplication();
		sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Only tones played after this baseline are printed.
		tones = ShadowToneGenerator.getPlayedTones().size();
		// setup() takes the activity through create, start, postCreate, resume and visible.
		activity = Robolectric.buildActivity(MainActivity.class).setup();
		// CordovaActivity keeps its web view in the appView field, which is read here by
		// reflection.
		CordovaWebView appView = ReflectionHelpers.getField(activity.get(), "appView");
		plugins = appView.getPluginManager();
	}

	@After
	public void stopApp() throws Exception {
		if (serviceStarted) {
			service.destroy();
		}
		server.stop();
	}

	@Test
	public void runScript() throws Exception {
		for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
			// Blank lines and lines starting with # are skipped; other lines are echoed with "> "
			// and trimmed.
			if (!line.trim().isEmpty() && !line.startsWith("#")) {
				print("> " + line);
				run(line.trim());
			}
		}
	}

	protected void print(String line) {
		System.out.println(line);
		lines.add(line);
	}

	/** does one command of the script */
	protected void run(String line) throws Exception {
		// Splits on runs of spaces; the callers pass lines already trimmed.
		String[] words = line.split(" +");
		switch (words[0]) {
		case "device":
			for (String type : Arrays.copyOfRange(words, 1, words.length)) {
				shadowOf(sensorManager).addSensor(SensorBuilder.newBuilder()
						.setType(sensorType(type)).build());
			}
			break;
		case "mic":
			ShadowMicrophone.busy = words[1].equals("busy");
			// A busy mic gets level 0. Otherwise the number is the level, and an optional third
			// word such as "mic 42 100" sets a 100 ms delay per reading.
			ShadowMicrophone.level = ShadowMicrophone.busy ? 0 : Integer.parseInt(words[1]);
			ShadowMicrophone.delay = words.length > 2 ? Long.parseLong(words[2]) : 0;
			break;
		case "exec":
			// The limit of 4 keeps spaces inside the JSON arguments, so exec Settings setID ["a
			// b"] passes ["a b"] whole. Without arguments, [] is passed.
			exec(words[1], words[2], words.length > 3 ? line.split(" +", 4)[3] : "[]");
			break;
		case "sensor":
			Sensor sensor = sensorManager.getDefaultSensor(sensorType(words[1]));
			// One value per word after the type: "sensor ACCELEROMETER 1 2 3" gives {1, 2, 3}, and
			// "sensor PROXIMITY 5" gives {5}.
			float[] values = new float[words.length - 2];
			for (int i = 0; i < values.length; i++) {
				values[i] = Float.parseFloat(words[i + 2]);
			}
			// The timestamp comes from System.nanoTime, the clock sendData compares against, so
			// the reading is due at the next tick.
			shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(sensor).setValues(values).setTimestamp(System.nanoTime()).build(), sensor);
			break;
		case "wait":
			waitFor(Long.parseLong(words[1]));
			break;
		case "pause":
			activity.pause();
			break;
		case "resume":
			activity.resume();
			break;
		case "destroy":
			activity.destroy();
			break;
		default:
			// An unknown command throws and ends the script or test.
			throw new IllegalArgumentException("unknown command: " + line);
		}
		// Runs after every command, so starts, stops, tones and notifications caused by it show up
		// at once.
		android();
	}

	/** Sensor.TYPE_ACCELEROMETER for ACCELEROMETER, and so on */
	private static int sensorType(String name) throws Exception {
		// Maps ACCELEROMETER to Sensor.TYPE_ACCELEROMETER by reflection; a name with no such field
		// throws.
		return Sensor.class.getField("TYPE_" + name).getInt(null);
	}

	/** what the web page's cordova.exec does, with each result printed */
	private void exec(final String name, final String action, String args) throws Exception {
		// Has no web view; sendPluginResult is overridden so every result is printed instead.
		CallbackContext callback = new CallbackContext(action, null) {
			@Override
			public void sendPluginResult(PluginResult result) {
				// getStatus returns an index into Status, and getMessage gives the JSON text, such
				// as "OK" with its quotes.
				print("result " + name + " " + action + " "
						+ PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage()
						+ " keep=" + result.getKeepCallback());
			}
		};
		// execute's return value is printed as "-> true" or "-> false", which AppTest counts.
		print("exec " + name + " " + action + " -> "
				+ plugins.getPlugin(name).execute(action, args, callback));
	}

	/** lets ms pass on the main looper's clock and on the real one, Android's part running */
	private void waitFor(long ms) throws Exception {
		// Built here rather than at start so that bindService, which can be called during a wait,
		// gets this service's binder.
		if (service == null) {
			// the service the app asks for, with its binder ready before bindService runs
			Intent intent = new Intent(app, SensorService.class);
			service = Robolectric.buildService(SensorService.class, intent).create();
			shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(),
					service.get().onBind(intent));
		}
		// Advances in 10 ms steps, so wait 4100 runs 410 steps.
		for (long waited = 0; waited < ms; waited += 10) {
			// Real sleep lets the Timer and WebSocket threads run; idling the looper runs
			// main-thread work due in that time.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			android();
		}
	}

	/** delivers the service's life as Android would and prints the tones and notifications */
	private void android() {
		if (shadowOf(app).getNextStartedService() != null && service != null) {
			serviceStarted = true;
			// Delivers the start request to the service with flags 0 and startId 1.
			service.startCommand(0, 1);
		}
		if (shadowOf(app).getNextStoppedService() != null && serviceStarted) {
			serviceStarted = false;
			service.destroy();
			// Dropped so the next wait builds a fresh service for the next start.
			service = null;
		}
		List<ShadowToneGenerator.Tone> played = ShadowToneGenerator.getPlayedTones();
		for (; tones < played.size(); tones++) {
			print("tone " + played.get(tones).type() + " " + played.get(tones).duration().toMillis());
		}
		List<Notification> shown = shadowOf(notificationManager).getAllNotifications();
		for (Notification notification : shown) {
			// Each Notification object is printed once, on the call where it first appears.
			if (!notifications.contains(notification)) {
				print("notification " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
						+ ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
			}
		}
		// Printed once, when every shown notification has gone.
		if (shown.isEmpty() && !notifications.isEmpty()) {
			print("notification cancelled");
		}
		// Copied so later changes to the shadow's list do not alter this snapshot.
		notifications = new ArrayList<Notification>(shown);
	}
}
