/*
 * Buffers readings for one sensor type in arrival order and returns the newest one at or before a
 * cutoff, dropping all readings it scanned.
 */
package org.obnenex.sensors;

import java.util.ArrayList;

import org.obnenex.sensors.data.SensorData;

public class DataSensorImpl implements DataSensor {
	private boolean isOn = false;
	protected ArrayList<SensorData> receivedData = new ArrayList<SensorData>();
	/**
	 * -1 means unset; the first added reading sets it and resetData restores it.
	 */
	private double startTime = -1;
	private SensorType type;

	public DataSensorImpl(SensorType type) {
		this.type = type;
	}

	@Override
	public SensorType getType() {
		return this.type;
	}

	public void setOn(boolean on) {
		this.isOn = on;
	}

	public boolean isOn() {
		return this.isOn;
	}

	public synchronized SensorData getLastReceivedData(double until) {
		SensorData lastReceived = null;
		int i = 0;
		while (i < receivedData.size()) {
			if (receivedData.get(i) != null) {
				// Stops at the first reading newer than until; with stamps 1, 2, 5 and until 3,
				// the reading at 2 is returned.
				if (receivedData.get(i).getTimeStamp() > until) {
					break;
				}
			}
			lastReceived = receivedData.get(i);
			i++;
		}
		// Drops every scanned entry, so a later call never returns them again.
		for (int j = 0; j < i; j++) {
			receivedData.remove(0);
		}
		return lastReceived;
	}

	public synchronized void addReceivedData(SensorData data) {
		if (startTime == -1) {
			setFirstTimeStamp(data.getTimeStamp());
		}
		this.receivedData.add(data);
	}

	public double getFirstTimeStamp() {
		return this.startTime;
	}

	public void setFirstTimeStamp(double start) {
		this.startTime = start;
	}

	public synchronized void resetData() {
		this.startTime = -1;
		this.receivedData = new ArrayList<SensorData>();
	}

	/**
	 * 
	 * the list of possible sensor types
	 * 
	 */
	public enum SensorType {
		ACCELEROMETER, ORIENTATION, MAGNETIC_FIELD, PROXIMITY, LIGHT
	}
}
