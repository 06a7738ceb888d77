package org.obnenex.sensors;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import org.obnenex.connection.DataTransfer;
import org.obnenex.data.MainActivity;
import org.obnenex.data.R;
import org.obnenex.sensors.DataSensorImpl.SensorType;
import org.obnenex.sensors.data.AccelerometerData;
import org.obnenex.sensors.data.LightData;
import org.obnenex.sensors.data.MagneticFieldData;
import org.obnenex.sensors.data.OrientationData;
import org.obnenex.sensors.data.ProximityData;
import org.obnenex.sensors.data.SensorData;

/**
 * 
 * this class handles all the recording of the sensors
 * 
 * 
 */
public class SensorService extends Service implements SensorEventListener {

	private Sensor mAccelerometer;
	private Sensor mMagField;
	private Sensor mProximity;
	private Sensor mLight;

	private NotificationManager mNotificationManager;
	private Notification.Builder mBuilder;
	private final int NOTIFICATION_ID = 1;

	private DataTransfer dataTransfer;
	private SensorManager mSensorManager;
	private final IBinder mBinder = new LocalBinder();// Binder given to
														// clients
	private static boolean isRunning = false;

	/** different domains for accelerometer data */
	private float Ax, Ay, Az;

	/** different domains for magnetic sensor data */
	private float Mx, My, Mz;

	/** different domains for orientation sensor data */
	private float Ox, Oy, Oz;

	private float proximity;
	private float illuminance;
	private long timestamp;

	private static final long BUG_HACK_TIME = 1431429409724736800L;

	public SensorService() {
	}

	/**
	 * 
	 * class used for the client Binder. Binder given to clients
	 *
	 */
	public class LocalBinder extends Binder {
		public SensorService getService() {
			// Return this instance so clients can call public methods
			return SensorService.this;
		}
	}

	void unregisterListener() {
		mSensorManager.unregisterListener(this);
	}

	/**
	 * Proximity is not registered here; setDataTransfer registers it, and only if that sensor is
	 * on.
	 */
	void registerListener() {
		if (this.mAccelerometer != null) {
			this.mSensorManager.registerListener(this, this.mAccelerometer,
					SensorManager.SENSOR_DELAY_FASTEST);
		}
		if (this.mMagField != null) {
			this.mSensorManager.registerListener(this, this.mMagField,
					SensorManager.SENSOR_DELAY_FASTEST);
		}
		if (this.mLight != null) {
			this.mSensorManager.registerListener(this, this.mLight,
					SensorManager.SENSOR_DELAY_FASTEST);
		}
	}

	@Override
	public void onCreate() {
		// get the SensorManager and an instance of each sensor type
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mMagField = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		mLight = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

		// pre-build the notification
		this.mBuilder = new Notification.Builder(this)
				.setSmallIcon(R.drawable.obnenex_logo)
				.setContentTitle(getString(R.string.NotificationTitle))
				.setContentText(getString(R.string.NotificationText)).setOngoing(true);
		// setCategory and setColor need API 21 or later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			this.mBuilder.setCategory(Notification.CATEGORY_SERVICE);
			this.mBuilder.setColor(0xff6666ff);
		}
		Intent notificationIntent = new Intent(this, MainActivity.class);
		// FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its extras.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		this.mBuilder.setContentIntent(contentIntent);
		this.mNotificationManager =
				(NotificationManager) this
						.getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * 
	 * sets up the datatransfer with which the data should be processed and
	 * starts processing the data
	 * 
	 * @param dataTransfer
	 *            data transfer with which the data should be processed
	 */
	public void setDataTransfer(DataTransfer dataTransfer) {
		this.dataTransfer = dataTransfer;
		this.dataTransfer.startSendingData();
		// Uses the proximity sensor's on state at this moment; switching it on later does not
		// register a listener here.
		if (mProximity != null) {
			if (this.dataTransfer.getSensor(SensorType.PROXIMITY).isOn()) {
				this.mSensorManager.registerListener(this, this.mProximity,
						SensorManager.SENSOR_DELAY_FASTEST);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Static flag, so callers can query it without a bound instance; cleared in onDestroy.
		isRunning = true;
		this.registerListener();
		// param initialization
		Ax = 0;
		Ay = 0;
		Az = 0;
		Mx = 0;
		My = 0;
		Mz = 0;
		Ox = 0;
		Oy = 0;
		Oz = 0;
		this.proximity = 0;
		this.illuminance = 0;
		this.timestamp = 0;

		// The ongoing notification uses the same ID that onDestroy cancels.
		this.mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		isRunning = false;
		// a service that no client bound has no data transfer
		if (dataTransfer != null) {
			dataTransfer.stopSendingData();
		}
		// With dataTransfer cleared, any late sensor event is ignored by onSensorChanged.
		dataTransfer = null;
		this.unregisterListener();
		this.mNotificationManager.cancel(NOTIFICATION_ID);
	}

	public static boolean isRunning() {
		return isRunning;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Latest raw vectors for the orientation step. They are set to null after each orientation
	 * reading, so a fresh value of both is needed before the next one.
	 */
	float[] gData = new float[3]; // accelerometer vector
	float[] mData = new float[3]; // magnetic vector

	float[] rMat = new float[9]; // rotation matrix
	float[] iMat = new float[9]; // inclination matrix

	float remapedRotation[] = new float[9];
	float orientation[] = new float[3]; // orientation vector
	float mAzimuth;

	/**
	 * 
	 * handles the data when a sensor has made a new recording
	 * 
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Events arriving before setDataTransfer or after onDestroy are dropped.
		if (dataTransfer != null) {
			switch (event.sensor.getType()) {
			case Sensor.TYPE_ACCELEROMETER:
				// copy new accelerometer data into gData array
				if (dataTransfer.getSensor(SensorType.ORIENTATION).isOn()) {
					// The clone keeps the vector independent of the event's values array.
					gData = event.values.clone();
				}
				// process new data
				if (dataTransfer.getSensor(SensorType.ACCELEROMETER).isOn()) {
					// Event timestamps are in nanoseconds. This shared field is overwritten by
					// every sensor type.
					this.timestamp = event.timestamp;
					this.Ax = event.values[0];
					this.Ay = event.values[1];
					this.Az = event.values[2];
					SensorData data = new AccelerometerData(Ax, Ay, Az, timestamp);
					dataTransfer.getSensor(SensorType.ACCELEROMETER).addReceivedData(data);
				}
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				// copy new magnetic data into mData array
				if (dataTransfer.getSensor(SensorType.ORIENTATION).isOn()) {
					mData = event.values.clone();
				}
				// process new data
				if (dataTransfer.getSensor(SensorType.MAGNETIC_FIELD).isOn()) {
					this.timestamp = event.timestamp;

					this.Mx = event.values[0];
					this.My = event.values[1];
					this.Mz = event.values[2];
					SensorData data = new MagneticFieldData(Mx, My, Mz, timestamp);
					dataTransfer.getSensor(SensorType.MAGNETIC_FIELD).addReceivedData(data);
				}
				break;
			case Sensor.TYPE_PROXIMITY:
				// process new data
				if (dataTransfer.getSensor(SensorType.PROXIMITY).isOn()) {
					this.timestamp = event.timestamp;
					this.proximity = event.values[0];
					SensorData data = new ProximityData(this.proximity, timestamp);
					dataTransfer.getSensor(SensorType.PROXIMITY).addReceivedData(data);
				}
				break;
			case Sensor.TYPE_LIGHT:
				if (dataTransfer.getSensor(SensorType.LIGHT).isOn()) {
					this.timestamp = event.timestamp;
					
					if (this.timestamp > BUG_HACK_TIME){
						// timestamps beyond this value are treated as invalid;
						// use the system clock instead
						this.timestamp = System.nanoTime();
					}

					this.illuminance = event.values[0];
					SensorData data = new LightData(this.illuminance, timestamp);
					dataTransfer.getSensor(SensorType.LIGHT).addReceivedData(data);
					break;
				}
				// Reached only when light is off, and it returns without the orientation step
				// below. When light is on, the break above leads into that step.
				return;
			default:
				break;
			}

			// Runs after accelerometer, magnetic, proximity and other events, and after light
			// events when light is on.
			if (dataTransfer.getSensor(SensorType.ORIENTATION).isOn()) {
				// we need both accelerometer data AND magnetic sensor data to
				// calculate orientation
				if (gData != null && mData != null
						&& SensorManager.getRotationMatrix(rMat, iMat, gData, mData)) {
					SensorManager.getOrientation(rMat, orientation);
					// The orientation reading takes the time of the event that completed the pair.
					this.timestamp = event.timestamp;
					Ox = (float) Math.toDegrees(orientation[0]);
					// Azimuth comes back in -180..180 degrees; shifting negatives gives 0..360,
					// e.g. -90 becomes 270.
					if (Ox < 0) {
						Ox = 360 + Ox;

					}
					Oy = (float) Math.toDegrees(orientation[1]);
					Oz = (float) Math.toDegrees(orientation[2]);

					SensorData data = new OrientationData(Ox, Oy, Oz, timestamp);
					dataTransfer.getSensor(SensorType.ORIENTATION).addReceivedData(data);

					// reset accelerometer and magnetic sensor arrays
					gData = null;
					mData = null;
				}

			}
		}

	}
}
