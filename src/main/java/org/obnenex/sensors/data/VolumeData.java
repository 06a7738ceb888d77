/*
 * Reading holding one db value alongside the timestamp stored by the base class.
 */
package org.obnenex.sensors.data;

public class VolumeData extends SensorDataImpl {
	private double db;

	public VolumeData(double db, double timestamp) {
		super(timestamp);
		this.db = db;
	}
	
	public double getDB() {
		return this.db;
	}

}
