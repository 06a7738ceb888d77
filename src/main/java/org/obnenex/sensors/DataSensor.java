/*
 * Contract for one sensor's buffer: an on switch, timestamped readings consumed up to a cutoff,
 * and a first timestamp.
 */
package org.obnenex.sensors;

import org.obnenex.sensors.data.SensorData;

public interface DataSensor {
	DataSensorImpl.SensorType getType();

	void setOn(boolean on);

	boolean isOn();

	SensorData getLastReceivedData(double until);

	void addReceivedData(SensorData sensorData);

	double getFirstTimeStamp();

	void setFirstTimeStamp(double start);

	void resetData();
}
