/*
 * Reports whether orientation can be computed by answering the "isAvailable" action with a JSON
 * object. Its "available" key is true only when the device has both a default accelerometer and a
 * default magnetic field sensor. execute saves the callback first, and checkSensor then queries
 * the sensor service and replies through that saved callback.
 */
package org.obnenex.plugin.orientation;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrientationPlugin extends CordovaPlugin {

	private CallbackContext callbackContext;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
	}

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) {
		boolean actionValid = true;

		if (action.equals("isAvailable")) {
			this.callbackContext = callbackContext;
			checkSensor();
		} else {
			// Unsupported action
			actionValid = false;
		}
		return actionValid;
	}

	private void checkSensor() {
		boolean orientationAvailable = false;
		SensorManager sensorManager = (SensorManager) cordova.getActivity()
				.getSystemService(Context.SENSOR_SERVICE);

		boolean accelerometerAvailable = sensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
		boolean magneticfieldAvailable = sensorManager
				.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null;

		// Both sensors are needed: a device with an accelerometer but no magnetometer, for
		// example, yields false.
		if (accelerometerAvailable && magneticfieldAvailable) {
			orientationAvailable = true;
		}

		PluginResult result = new PluginResult(PluginResult.Status.OK,
				getSensorAvailableJSON(orientationAvailable));
		// Keeping the callback leaves the page's handler registered after this single reply.
		result.setKeepCallback(true);
		callbackContext.sendPluginResult(result);
	}

	private JSONObject getSensorAvailableJSON(boolean available) {
		JSONObject json = new JSONObject();
		try {
			json.put("available", available);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

}
