/*
 * Tests the sensor queues without Android. DataSensorImpl hands out the newest reading due at a
 * given time and discards every reading it scanned. It also holds back adds while its monitor is
 * held elsewhere. DataSensorProxi keeps handing out its last reading.
 */
package org.obnenex.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.obnenex.sensors.DataSensorImpl.SensorType;
import org.obnenex.sensors.data.LightData;
import org.obnenex.sensors.data.ProximityData;

public class DataSensorTest {

	@Test
	public void takesTheLastDueReadingAndRemovesEveryScannedOne() {
		DataSensor sensor = new DataSensorImpl(SensorType.LIGHT);
		// LightData takes the light value first and the timestamp second.
		sensor.addReceivedData(new LightData(1, 10));
		sensor.addReceivedData(new LightData(2, 20));
		sensor.addReceivedData(new LightData(3, 30));
		assertNull(sensor.getLastReceivedData(5));
		// At 20, the readings at 10 and 20 are due; both are removed and the later one, 2, is
		// returned.
		assertEquals(2, ((LightData) sensor.getLastReceivedData(20)).getLight(), 0);
		// Nothing is left that is due by 25, so null comes back.
		assertNull(sensor.getLastReceivedData(25));
		assertEquals(3, ((LightData) sensor.getLastReceivedData(30)).getLight(), 0);
		// The first timestamp stays 10 though that reading is gone.
		assertEquals(10, sensor.getFirstTimeStamp(), 0);
	}

	@Test
	public void addsAReadingOnlyWhileTheQueueIsNotBeingCollected() throws Exception {
		DataSensor sensor = new DataSensorImpl(SensorType.LIGHT);
		Thread sensorEvent = new Thread(() -> sensor.addReceivedData(new LightData(1, 10)));
		// Holding the sensor's monitor keeps the other thread's add waiting.
		synchronized (sensor) {
			sensorEvent.start();
			// The join times out after 100 ms with the add still blocked.
			sensorEvent.join(100);
			// The test thread already holds the monitor, so the get runs and finds the queue
			// empty.
			assertNull(sensor.getLastReceivedData(10));
		}
		sensorEvent.join();
		assertEquals(1, ((LightData) sensor.getLastReceivedData(10)).getLight(), 0);
	}

	@Test
	public void keepsTheLastProximityReadingQueued() {
		DataSensor sensor = new DataSensorProxi(SensorType.PROXIMITY);
		assertNull(sensor.getLastReceivedData(5));
		sensor.addReceivedData(new ProximityData(1, 10));
		sensor.addReceivedData(new ProximityData(2, 20));
		assertEquals(2, ((ProximityData) sensor.getLastReceivedData(25)).getProximity(), 0);
		// A second get at the same time returns the same reading again.
		assertEquals(2, ((ProximityData) sensor.getLastReceivedData(25)).getProximity(), 0);
		sensor.addReceivedData(new ProximityData(3, 30));
		assertEquals(3, ((ProximityData) sensor.getLastReceivedData(35)).getProximity(), 0);
	}
}
