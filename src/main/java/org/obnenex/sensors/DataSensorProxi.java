/*
 * Variant of the sensor buffer whose read keeps the returned reading queued, so repeated reads
 * with no newer data return it again.
 */
package org.obnenex.sensors;

import org.obnenex.sensors.data.SensorData;

public class DataSensorProxi extends DataSensorImpl {
	public DataSensorProxi(SensorType type) {
		super(type);
	}

	public synchronized SensorData getLastReceivedData(double until) {
		SensorData lastReceived = null;
		int i = 0;
		while (i < receivedData.size()) {
			if (receivedData.get(i) != null) {
				if (receivedData.get(i).getTimeStamp() > until) {
					break;
				}
			}
			lastReceived = receivedData.get(i);
			i++;
		}
		// Removes one fewer than scanned; with i of 0 or 1 nothing is removed.
		for (int j = 0; j < i - 1; j++) {
			receivedData.remove(0);
		}
		return lastReceived;
	}
}
