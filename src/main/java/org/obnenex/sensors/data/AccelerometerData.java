/*
 * Tags a three-axis reading as the accelerometer's; it adds nothing to VectorData.
 */
package org.obnenex.sensors.data;

/**
 * One accelerometer reading (x, y, z) together with the time it was read.
 */
public class AccelerometerData extends VectorData {
	public AccelerometerData(double x, double y, double z, double timestamp) {
		super(x, y, z, timestamp);
	}
}
