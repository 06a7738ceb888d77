/*
 * Base reading that stores only the timestamp; subclasses add their measured values through the
 * constructor.
 */
package org.obnenex.sensors.data;

public class SensorDataImpl implements SensorData {

	private double timestamp;

	public SensorDataImpl(double timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public double getTimeStamp() {
		return this.timestamp;
	}

	@Override
	public void setTimeStamp(double timestamp) {
		this.timestamp = timestamp;

	}

}
