/*
 * Common contract of every reading: a mutable timestamp in double form.
 */
package org.obnenex.sensors.data;

public interface SensorData {
	void setTimeStamp(double timestamp);
	
	double getTimeStamp();
}
