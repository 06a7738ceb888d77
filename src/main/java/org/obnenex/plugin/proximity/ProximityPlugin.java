/*
 * Answers the "proximityAvailable" action, a different name from the other availability plugins.
 * The reply is a JSON object whose "available" key tells whether the sensor service returns a
 * default proximity sensor. The callback is stored in execute before checkSensor replies through
 * it.
 */
package org.obnenex.plugin.proximity;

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

public class ProximityPlugin extends CordovaPlugin {

	private CallbackContext callbackContext;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
	}

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) {
		boolean actionValid = true;

		// Any other name, "isAvailable" included, makes execute return false without a reply.
		if (action.equals("proximityAvailable")) {
			this.callbackContext = callbackContext;
			checkSensor();
		} else {
			// Unsupported action
			actionValid = false;
		}
		return actionValid;
	}

	private void checkSensor() {
		SensorManager sensorManager = (SensorManager) cordova.getActivity()
				.getSystemService(Context.SENSOR_SERVICE);

		PluginResult result = new PluginResult(PluginResult.Status.OK,
				getSensorAvailableJSON(sensorManager
						.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null));
		result.setKeepCallback(true);
		callbackContext.sendPluginResult(result);
	}

	private JSONObject getSensorAvailableJSON(boolean available) {
		JSONObject json = new JSONObject();
		try {
			// Should put throw, the trace is printed and the object goes back without the
			// "available" key.
			json.put("available", available);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

}
