/*
 * Tests how SensorService handles raw sensor events, reading results straight from a
 * WebSocketTransfer's queues. It covers orientation derived from accelerometer and magnetic
 * readings, the service's life with no bound client, and light readings whose timestamp is
 * unusable.
 */
package org.obnenex.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Sensor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obnenex.connection.websocket.WebSocketTransfer;
import org.obnenex.sensors.DataSensorImpl.SensorType;
import org.obnenex.sensors.data.LightData;
import org.obnenex.sensors.data.OrientationData;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class SensorServiceTest {
	private WebSocketTransfer transfer = new WebSocketTransfer();
	private SensorService service;

	@Before
	public void bindService() {
		transfer.setSensorOn(true, SensorType.ORIENTATION);
		transfer.setSensorOn(true, SensorType.LIGHT);
		service = Robolectric.buildService(SensorService.class).create().get();
		service.setDataTransfer(transfer);
		// no timer takes the readings that these tests look at
		transfer.stopSendingData();
	}

	private void send(int type, long timestamp, float... values) {
		// Calls onSensorChanged directly, so no SensorManager registration is needed; each event
		// gets a freshly built sensor of the type.
		service.onSensorChanged(SensorEventBuilder.newBuilder()
				.setSensor(SensorBuilder.newBuilder().setType(type).build()).setValues(values)
				.setTimestamp(timestamp).build());
	}

	@Test
	public void turnsAWestwardAzimuthInto270Degrees() {
		// Gravity along +z, so the device lies flat face up.
		send(Sensor.TYPE_ACCELEROMETER, 1, 0, 0, 9.81f);
		// The horizontal field lies along +x, so x points to magnetic north and y to the west.
		// SensorManager.getOrientation gives an azimuth of -π/2 here, which the test expects as
		// 270.
		send(Sensor.TYPE_MAGNETIC_FIELD, 2, 20, 0, -40);
		OrientationData data = (OrientationData) transfer.getSensor(SensorType.ORIENTATION)
				.getLastReceivedData(2);
		assertEquals(270, data.getX(), 0.01);
		// The orientation reading takes the timestamp 2 of the magnetic event that completed it.
		assertEquals(2, data.getTimeStamp(), 0);
	}

	@Test
	public void stopsWhenNoClientEverBoundIt() {
		// The service is created, started and destroyed without any bind.
		Robolectric.buildService(SensorService.class).create().startCommand(0, 1).destroy();
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment
				.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		assertFalse(SensorService.isRunning());
	}

	@Test
	public void stampsALightReadingWithAnInvalidTimeOnTheSystemClock() {
		send(Sensor.TYPE_LIGHT, 5, 100);
		long before = System.nanoTime();
		// Long.MAX_VALUE is treated as an invalid time and replaced by System.nanoTime, so it must
		// be at least before.
		send(Sensor.TYPE_LIGHT, Long.MAX_VALUE, 200);
		DataSensor light = transfer.getSensor(SensorType.LIGHT);
		// Taking at 5 removes the first reading, leaving only the restamped one.
		assertEquals(5, light.getLastReceivedData(5).getTimeStamp(), 0);
		LightData data = (LightData) light.getLastReceivedData(System.nanoTime());
		assertEquals(200, data.getLight(), 0);
		assertTrue(data.getTimeStamp() >= before);
	}
}
