/*
 * Tags a three-axis reading as orientation; SensorServiceTest expects a westward azimuth of 270 in
 * x.
 */
package org.obnenex.sensors.data;

/**
 * One orientation reading (x, y, z) together with the time it was read.
 */
public class OrientationData extends VectorData {
	public OrientationData(double x, double y, double z, double timestamp) {
		super(x, y, z, timestamp);
	}
}
