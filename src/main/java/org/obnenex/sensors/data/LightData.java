/*
 * Reading holding one illuminance value along with the timestamp kept by the base class.
 */
package org.obnenex.sensors.data;

public class LightData extends SensorDataImpl {
	private double light;

	public LightData(double light, double timestamp) {
		super(timestamp);
		this.light = light;
	}

	public double getLight() {
		return this.light;
	}
}
