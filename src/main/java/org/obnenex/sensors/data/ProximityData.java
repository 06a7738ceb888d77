/*
 * Reading holding one proximity value, as passed by the sensor service, plus the inherited
 * timestamp.
 */
package org.obnenex.sensors.data;

public class ProximityData extends SensorDataImpl {
	private double proximity;

	public ProximityData(double proximity, double timestamp) {
		super(timestamp);
		this.proximity = proximity;
	}
	
	public double getProximity() {
		return this.proximity;
	}

}
