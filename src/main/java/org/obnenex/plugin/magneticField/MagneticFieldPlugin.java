/*
 * Answers one page action, "isAvailable", by asking the Android sensor service whether the device
 * has a default magnetic field sensor. The answer goes back as a JSON object whose "available" key
 * holds it. execute stores the call's callback before calling checkSensor, which replies through
 * that stored field, so the two steps must run in that order.
 */
package org.obnenex.plugin.magneticField;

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

/**
 * Cordova plugin for Android to check magnetic field availability
 *
 */
public class MagneticFieldPlugin extends CordovaPlugin {

	/**
	 * Set only on an isAvailable call, so it refers to the most recent caller.
	 */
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
		SensorManager sensorManager = (SensorManager) cordova.getActivity().getSystemService(Context.SENSOR_SERVICE);

		PluginResult result = new PluginResult(PluginResult.Status.OK,
				getSensorAvailableJSON(sensorManager
						.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null));
		// Keeping the callback lets the same page callback receive later results.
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
