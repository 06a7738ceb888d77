/*
 * Lets the page configure and run background sensor collection. Most actions pass their first
 * argument to a WebSocketTransfer held by the plugin: an ID, a frequency, or an on/off flag for
 * one of five sensor types. startDataCollection beeps through a four-second countdown, then starts
 * and binds SensorService, and on connection the service is given that same transfer object. The
 * pause, resume and destroy callbacks unbind, rebind and stop the service.
 */
package org.obnenex.plugin.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.CountDownTimer;
import android.os.IBinder;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.obnenex.connection.DataTransfer;
import org.obnenex.connection.websocket.WebSocketTransfer;
import org.obnenex.sensors.DataSensorImpl;
import org.obnenex.sensors.SensorService;
import org.json.JSONArray;
import org.json.JSONException;

public class SettingsPlugin extends CordovaPlugin {

	/**
	 * Runs on each bind, including those made in onResume, and hands the newly obtained service
	 * the plugin's shared transfer object.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		public void onServiceConnected(ComponentName className, IBinder service) {
			SensorService.LocalBinder binder = (SensorService.LocalBinder) service;
			sensorService = binder.getService();
			sensorService.setDataTransfer(dataTransfer);
		}

		// Called when the connection with the service disconnects unexpectedly
		public void onServiceDisconnected(ComponentName className) {
		}
	};
	private boolean isBound = false;
	ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_SYSTEM, 80);
	private SensorService sensorService;
	private DataTransfer dataTransfer = new WebSocketTransfer();


	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
	}

	@Override
	public boolean execute(String action, JSONArray data,
			CallbackContext callbackContext) {
		// Starts false so an unknown action name returns false; every known branch sets it to
		// true, even when its argument could not be read.
		boolean actionValid = false;

		if (action.equals("setID")) {
			try {
				// A missing or mistyped first argument throws before the setter runs, so the
				// earlier value stays and the action still counts as handled.
				this.dataTransfer.setID(data.getString(0));
			} catch (JSONException e) {
			}
			actionValid = true;
		} else if (action.equals("setFrequency")) {
			try {
				this.dataTransfer.setFrequency(data.getInt(0));
			} catch (JSONException e) {
			}
			actionValid = true;
		} else if (action.equals("startDataCollection")) {
			startDataCollection();
			actionValid = true;
		} else if (action.equals("stopDataCollection")) {
			stopDataCollection();
			actionValid = true;
		} else if (action.equals("accelerometer")) {
			try {
				this.dataTransfer.setSensorOn(data.getBoolean(0),
						DataSensorImpl.SensorType.ACCELEROMETER);
			} catch (JSONException e) {
			}
			actionValid = true;
		} else if (action.equals("magneticfield")) {
			try {
				this.dataTransfer.setSensorOn(data.getBoolean(0),
						DataSensorImpl.SensorType.MAGNETIC_FIELD);
			} catch (JSONException e) {
			}
			actionValid = true;
		} else if (action.equals("orientation")) {
			try {
				this.dataTransfer.setSensorOn(data.getBoolean(0),
						DataSensorImpl.SensorType.ORIENTATION);
			} catch (JSONException e) {
			}
			actionValid = true;
		} else if (action.equals("light")) {
			try {
				this.dataTransfer.setSensorOn(data.getBoolean(0),
						DataSensorImpl.SensorType.LIGHT);
			} catch (JSONException e) {
			}
			actionValid = true;
		} else if (action.equals("proxi")) {
			try {
				this.dataTransfer.setSensorOn(data.getBoolean(0),
						DataSensorImpl.SensorType.PROXIMITY);
			} catch (JSONException e) {
			}
			actionValid = true;
		}
		return actionValid;
	}

	private void startDataCollection() {
		// With 4010 ms and 1000 ms ticks, ticks come at about 4010, 3010, 2010 and 1010 ms
		// remaining: three short 120 ms beeps, then one 1000 ms beep once under 2000, then
		// onFinish.
		CountDownTimer timer = new CountDownTimer(4010, 1000) {

			public void onTick(long millisUntilFinished) {
				if (millisUntilFinished < 2000) {
					tone.startTone(ToneGenerator.TONE_DTMF_P, 1000);
				} else {
					tone.startTone(ToneGenerator.TONE_DTMF_P, 120);
				}
			}

			// The service is started as well as bound, so it keeps running on its own when the
			// plugin later unbinds on pause.
			public void onFinish() {
				tone.stopTone();
				Context context = cordova.getActivity();
				cordova.getActivity().startService(
						new Intent(context, SensorService.class));
				cordova.getActivity().bindService(
						new Intent(context, SensorService.class), mConnection,
						Context.BIND_AUTO_CREATE);
				isBound = true;
			}
		};

		timer.start();
	}

	private void stopDataCollection() {
		Context context = cordova.getActivity();
		cordova.getActivity().stopService(
				new Intent(context, SensorService.class));
		if (isBound) {
			cordova.getActivity().unbindService(mConnection);
		}
		isBound = false;
	}

	@Override
	public void onPause(boolean multitasking) {
		super.onPause(multitasking);
		// Only the binding is dropped here; the started service goes on collecting in the
		// background.
		if (isBound) {
			cordova.getActivity().unbindService(mConnection);
		}
	}

	@Override
	public void onResume(boolean multitasking) {
		super.onResume(multitasking);
		// Rebinds only if the service reports it is running; the connection callback then passes
		// the transfer object to it again.
		if (SensorService.isRunning()) {
			Context context = cordova.getActivity();
			cordova.getActivity().bindService(
					new Intent(context, SensorService.class), mConnection,
					Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (isBound) {
			Context context = cordova.getActivity();
			cordova.getActivity().stopService(
					new Intent(context, SensorService.class));
			isBound = false;
		}
	}
}
