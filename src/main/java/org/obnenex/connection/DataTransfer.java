/*
 * Declares what a sensor-data sender offers: a switchable queue per SensorType, an ID and a send
 * rate, and starting and stopping the sending.
 */
package org.obnenex.connection;

import org.obnenex.sensors.DataSensor;
import org.obnenex.sensors.DataSensorImpl.SensorType;

/**
 * Holds the sensors' queues and sends their readings to the server.
 */
public interface DataTransfer {
	/** the ID that every message carries */
	void setID(String id);

	/** messages sent per second */
	void setFrequency(int frequency);

	void setSensorOn(boolean on, SensorType type);

	DataSensor getSensor(SensorType type);

	void startSendingData();

	void stopSendingData();
}
