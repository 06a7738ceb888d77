/*
 * Holds fixed x, y and z values plus the timestamp kept by SensorDataImpl. WebSocketTransfer
 * writes any subclass as x, y and z JSON fields.
 */
package org.obnenex.sensors.data;

/**
 * One reading of a three-axis sensor (x, y, z) together with the time it was read.
 */
public class VectorData extends SensorDataImpl {
	private double x;
	private double y;
	private double z;

	public VectorData(double x, double y, double z, double timestamp) {
		super(timestamp);
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public double getX() {
		return this.x;
	}

	public double getY() {
		return this.y;
	}

	public double getZ() {
		return this.z;
	}
}
