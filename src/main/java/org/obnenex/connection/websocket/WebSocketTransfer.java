/*
 * Keeps one queue per SensorType and, between startSendingData and stopSendingData, runs a
 * WebSocket client and a Timer that calls sendData frequency times a second. Each tick takes every
 * switched-on sensor's latest due reading and builds one JSON object keyed by id and sensor name.
 * That object goes out as a text message. The id is read on every tick, while the frequency is
 * read only at start. Stopping cancels the timer, closes the socket and empties every queue.
 */
package org.obnenex.connection.websocket;

import android.util.Log;

import java.net.URI;
import java.util.EnumMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;
import org.obnenex.connection.DataTransfer;
import org.obnenex.sensors.DataSensor;
import org.obnenex.sensors.DataSensorImpl;
import org.obnenex.sensors.DataSensorImpl.SensorType;
import org.obnenex.sensors.DataSensorProxi;
import org.obnenex.sensors.data.LightData;
import org.obnenex.sensors.data.ProximityData;
import org.obnenex.sensors.data.SensorData;
import org.obnenex.sensors.data.VectorData;

/**
 * Sends the queued readings as JSON text messages over a WebSocket to the server named by the
 * system property obnenex.server (ws://localhost:8887 when unset).
 */
public class WebSocketTransfer implements DataTransfer {
	/**
	 * Filled with every SensorType by the constructor, so get never returns null here. EnumMap
	 * iterates in the enum's declared order, which is the order sendData visits the sensors.
	 */
	private Map<SensorType, DataSensor> sensors = new EnumMap<SensorType, DataSensor>(SensorType.class);
	/**
	 * Read by every sendData call, so a change shows up from the next message.
	 */
	private String id;
	/**
	 * Read only when startSendingData schedules the timer, so a change applies from the next
	 * start.
	 */
	private int frequency = 10;
	private WebSocketClient client;
	/**
	 * Non-null exactly while sending. A repeated start does nothing, and a repeated stop only
	 * empties the queues again.
	 */
	private Timer timer;

	public WebSocketTransfer() {
		for (SensorType type : SensorType.values()) {
			// a proximity sensor reports only changes, so its last reading stays queued
			sensors.put(type, type == SensorType.PROXIMITY ? new DataSensorProxi(type)
					: new DataSensorImpl(type));
		}
	}

	@Override
	public void setID(String id) {
		this.id = id;
	}

	@Override
	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	@Override
	public void setSensorOn(boolean on, SensorType type) {
		sensors.get(type).setOn(on);
	}

	@Override
	public DataSensor getSensor(SensorType type) {
		return sensors.get(type);
	}

	@Override
	public synchronized void startSendingData() {
		// binding again on resume calls this again; the running connection and timer stay
		if (timer != null) {
			return;
		}
		client = new WebSocketClient(getServer()) {
			public void onOpen(ServerHandshake handshake) {
			}

			public void onMessage(String message) {
			}

			public void onClose(int code, String reason, boolean remote) {
			}

			public void onError(Exception e) {
				Log.d("data", "WebSocket error", e);
			}
		};
		// connect() returns before the handshake ends, so the first ticks can find the socket not
		// yet open; sendData then drops their messages.
		client.connect();
		timer = new Timer();
		// Runs first at once, then every 1000 / frequency ms in integer division: 20 gives 50 ms,
		// and 3 gives 333 ms.
		timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				sendData();
			}
		}, 0, 1000 / frequency);
	}

	@Override
	public synchronized void stopSendingData() {
		if (timer != null) {
			timer.cancel();
			timer = null;
			// Closed only after the timer is cancelled, so no new tick is scheduled against the
			// closed socket.
			client.close();
		}
		// Runs even when nothing was sending, so any call leaves every queue empty and the next
		// start works only with fresh readings.
		for (DataSensor sensor : sensors.values()) {
			sensor.resetData();
		}
	}

	/**
	 * Sends one message with each sensor's latest due reading; nothing when no sensor has one,
	 * and a message while the socket is not open is dropped.
	 */
	void sendData() {
		try {
			JSONObject message = new JSONObject().put("id", id);
			boolean hasData = false;
			for (DataSensor sensor : sensors.values()) {
				if (sensor.isOn()) {
					// readings are stamped on the System.nanoTime() clock
					SensorData data = sensor.getLastReceivedData(System.nanoTime());
					// null while no reading is due; that sensor's key is then left out of the
					// message.
					if (data != null) {
						hasData = true;
						// time is in ms since the sensor's first reading: a reading 1,500,000,000
						// ns after it gives 1500.0, and the first reading itself gives 0.
						message.put(getName(sensor.getType()), getJSON(data,
								(data.getTimeStamp() - sensor.getFirstTimeStamp()) / 1e6));
					}
				}
			}
			// A message that would hold only the id is never sent.
			if (hasData) {
				client.send(message.toString());
			}
		} catch (WebsocketNotConnectedException e) {
			// the socket is not open: the message is dropped
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** the server's address: the system property obnenex.server, ws://localhost:8887 when unset */
	public static URI getServer() {
		return URI.create(System.getProperty("obnenex.server", "ws://localhost:8887"));
	}

	/** the name of the sensor's SettingsPlugin action */
	private static String getName(SensorType type) {
		// Keys must match those names: ACCELEROMETER falls to the default and becomes
		// accelerometer.
		switch (type) {
		case MAGNETIC_FIELD:
			return "magneticfield";
		case PROXIMITY:
			return "proxi";
		default:
			return type.name().toLowerCase();
		}
	}

	private static JSONObject getJSON(SensorData data, double time) throws JSONException {
		JSONObject json = new JSONObject();
		// Any other SensorData type gets only the time field.
		if (data instanceof VectorData) {
			VectorData d = (VectorData) data;
			json.put("x", d.getX()).put("y", d.getY()).put("z", d.getZ());
		} else if (data instanceof LightData) {
			json.put("light", ((LightData) data).getLight());
		} else if (data instanceof ProximityData) {
			json.put("proximity", ((ProximityData) data).getProximity());
		}
		return json.put("time", time);
	}
}
