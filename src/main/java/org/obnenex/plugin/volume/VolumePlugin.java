/*
 * Streams microphone loudness to the page. "watchVolume" starts a MediaRecorder writing to
 * /dev/null and a timer that every 5 ms sends the recorder's peak amplitude, with a nanosecond
 * timestamp, to the stored callback. "stop" cancels the timer and releases the recorder.
 * sendVolume and stop are synchronized on the plugin, and sendVolume rechecks status, so a timer
 * run never reads a released recorder.
 */
package org.obnenex.plugin.volume;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VolumePlugin extends CordovaPlugin {
    public static int STOPPED = 0;
    public static int STARTING = 1;
    public static int RUNNING = 2;
    public static int ERROR_FAILED_TO_START = 3;
    /**
     * Goes STOPPED, STARTING, RUNNING in start, and back to STOPPED in stop or after a failed
     * start.
     */
    private int status;
    
	private MediaRecorder mRecorder;
	private Timer timer;
	private CallbackContext callbackContext;
	
	// Volume Listener state
	private double volume = 0;
	private long timestamp = 0;

    public VolumePlugin() {
        this.setStatus(STOPPED);
    }
	

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) {
		boolean actionValid = true;

		if (action.equals("watchVolume")) {
			// Replaced even while running, so readings go to whichever watchVolume call came last.
			this.callbackContext = callbackContext;
			if(status != RUNNING) {
				start();
			}
		} else if (action.equals("stop")) {
			this.callbackContext = callbackContext;
			stop();
		} else {
			// Unsupported action
			actionValid = false;
			return actionValid;
		}
		// A kept NO_RESULT leaves the page's callback open for the readings that follow.
		PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT,
				"");
		result.setKeepCallback(true);
		callbackContext.sendPluginResult(result);
		return actionValid;
	}

	private int start() {
        if (this.status == RUNNING || this.status == STARTING) {
            return this.status;
        }
        this.setStatus(STARTING);
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		mRecorder.setAudioSamplingRate(1000);
		// Nothing recorded is kept; only the level is read through getMaxAmplitude.
		mRecorder.setOutputFile("/dev/null");

        try {
        	mRecorder.prepare();
        	mRecorder.start();
        } catch (IOException | RuntimeException e) {
            // the microphone cannot be prepared or started (busy, for one): nothing is left running,
            // and the page is told
            Log.d("data", "prepare() or start() failed", e);
            mRecorder.release();
            mRecorder = null;
            this.setStatus(STOPPED);
            callbackContext.error(e.getMessage());
            return this.status;
        }
		
        this.setStatus(RUNNING);
		timer = new Timer();

		// Delay 0 and period 5 ms: the first reading is sent at once, then up to about 200 per
		// second.
		timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				sendVolume();
			}
		}, 0, 5);
		return this.status;
	}

	synchronized void sendVolume() {
		// a run that the timer began before stop cancelled it finds the recorder released
		if (status != RUNNING) {
			return;
		}
		timestamp = System.nanoTime();
		// getMaxAmplitude gives the peak since its previous call, so each run sends that window's
		// raw peak under the "db" key.
		volume = mRecorder.getMaxAmplitude();
		
		PluginResult result = new PluginResult(PluginResult.Status.OK,
				getVolumeJSON());
		result.setKeepCallback(true);
		callbackContext.sendPluginResult(result);
	}

	/** waits for a reading under way, so none is sent after the reply */
	private synchronized void stop() {
		// A second stop, or one before any start, skips the release and only replies OK.
		if(status != STOPPED) {
			timer.cancel();
			mRecorder.stop();
			mRecorder.release();
			mRecorder = null;
			this.setStatus(STOPPED);
		}
		PluginResult result = new PluginResult(PluginResult.Status.OK);
		result.setKeepCallback(true);
		callbackContext.sendPluginResult(result);
	}

	/** the page is gone: the microphone and the timer are released */
	@Override
	public void onDestroy() {
		if (status == RUNNING) {
			stop();
		}
	}

	/** a new page: the same release as when the page goes */
	@Override
	public void onReset() {
		onDestroy();
	}


    private void setStatus(int status) {
        this.status = status;
    }

    private JSONObject getVolumeJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("db", this.volume);
			json.put("timestamp", this.timestamp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
