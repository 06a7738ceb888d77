/*
 * Tags a three-axis reading as the magnetic field's; it adds nothing to VectorData.
 */
package org.obnenex.sensors.data;

/**
 * One magnetic field reading (x, y, z) together with the time it was read.
 */
public class MagneticFieldData extends VectorData {
	public MagneticFieldData(double x, double y, double z, double timestamp) {
		super(x, y, z, timestamp);
	}
}
