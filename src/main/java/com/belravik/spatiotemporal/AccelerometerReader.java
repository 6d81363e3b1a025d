/*
 * Detects shakes from the device accelerometer and notifies registered AccelerometerEar callbacks.
 * A single lazily created instance registers itself with SensorManager when it is built. Each
 * accepted sensor event is compared with the previous accepted one to estimate a speed. When that
 * speed exceeds the threshold, onAccelUp is called on every listener. setShakeEnabled detaches the
 * instance from the sensor or attaches it again, and onSensorChanged also ignores events while
 * shaking is disabled.
 */
package com.belravik.spatiotemporal;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

public class AccelerometerReader implements SensorEventListener {

	private static final int DEFAULT_SHAKE_THRESHOLD = 1300;


	/**
	 * Starting at -1 makes the first diffTime roughly the current epoch in milliseconds, so the
	 * first computed speed is tiny and cannot pass any non-negative threshold.
	 */
	private long lastUpdate = -1;
	private float last_x = 0;
	private float last_y = 0;
	private float last_z = 0;
	private float x, y, z;

	/**
	 * Compared against the computed speed; setShakeThreshold replaces it with a value derived from
	 * a sensitivity number.
	 */
	private int SHAKE_THRESHOLD = 900;

	private boolean SHAKE_ENABLED = true;


	private SensorManager sensorManager;
	private List<Sensor> sensors;

	private List<AccelerometerEar> listeners = new ArrayList<AccelerometerEar>();
	
	private static AccelerometerReader instance = null;

	/**
	 * @param context Application context
	 */
	private AccelerometerReader(Context context) throws UnsupportedOperationException{

		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

		registerListener();

	}
	
	/**
	 * Only the first call's context is used; later calls return the existing instance and ignore
	 * their argument.
	 */
	public static synchronized AccelerometerReader getInstance(Context context) {
		if(instance == null) {
			instance = new AccelerometerReader(context);
		}
		return instance;
	}

	private float speed;



	/**
	 * Higher values lower the shake threshold, making detection more sensitive.
	 * @param threshold
	 */
	public void setShakeThreshold(int threshold) {
		// Inverts the sensitivity: 60 gives 2600 - 900 = 1700, 100 gives 1100, and anything above
		// 173 gives a negative threshold that every sample exceeds.
		this.SHAKE_THRESHOLD = 2600 - (threshold * 15);
	}

	private void registerListener() {

		sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		// Uses only the first accelerometer found; with none, nothing is registered and no shake
		// is ever reported.
		if (sensors.size() > 0) {
			Sensor acc = sensors.get(0);
			sensorManager.registerListener(this, acc,
					SensorManager.SENSOR_DELAY_GAME);
		}

	}

	public int getShakeThreshold() {
		return SHAKE_THRESHOLD;
	}

	public boolean isShakeEnabled() {
		return SHAKE_ENABLED;
	}

	public void setShakeEnabled(boolean SHAKE_ENABLED) {
		// Disabling unregisters this listener from every sensor, so no events arrive until it is
		// enabled again.
		if(!SHAKE_ENABLED)
			sensorManager.unregisterListener(this);
		else
			registerListener();
		this.SHAKE_ENABLED = SHAKE_ENABLED;
	}

	/**
	 * 
	 * @param sensor
	 * @param accuracy
	 * @see android.hardware.SensorEventListener#onAccuracyChanged(android.hardware.Sensor, int)
	 */
	public void onAccuracyChanged(Sensor sensor, int accuracy) { }

	/**
	 * 
	 * @param event
	 * @see android.hardware.SensorEventListener#onSensorChanged(android.hardware.SensorEvent)
	 */
	public void onSensorChanged(SensorEvent event) {

		if(SHAKE_ENABLED) {
			Sensor mySensor = event.sensor;

			if (mySensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				// Events without exactly three values are dropped before the time check, so they
				// do not move lastUpdate.
				if(event.values.length != 3) return;
				long curTime = System.currentTimeMillis();

				// Throttles processing to events more than 100 ms after the last accepted one;
				// events inside that window are discarded without updating the stored axes.
				if ((curTime - lastUpdate) > 100) {
					long diffTime = (curTime - lastUpdate);
					lastUpdate = curTime;
					x = event.values[SensorManager.DATA_X];
					y = event.values[SensorManager.DATA_Y];
					z = event.values[SensorManager.DATA_Z];

					// Uses the change in the summed axes per millisecond, scaled by 10000: a sum
					// going from 9.8 to 12.8 over 200 ms gives 3 / 200 * 10000 = 150, below the
					// default 900, while a change of 20 over 101 ms gives about 1980 and triggers.
					speed = Math.abs(x + y + z - last_x - last_y - last_z)
							/ diffTime * 10000;

					// Only the up callback is raised; no path here calls onAccelDown.
					if (speed > SHAKE_THRESHOLD) {
						notifyUp();
					}
					// Stored after the comparison so that the next accepted event is measured
					// against this one.
					last_x = x;
					last_y = y;
					last_z = z;
				}
			}
		}

	}

	private void notifyUp() {
		for(AccelerometerEar e : listeners) {
			// Null entries in the list are skipped rather than failing the whole notification.
			if(e != null) e.onAccelUp();
		}
	}

	public int getNumberOfListeners() {
		return listeners != null ? listeners.size() : 0;
	}
	
	public void kill(){
		
	}

	public void addAccelerometerEar(AccelerometerEar ear) {
		// Uses equals, so adding the same ear twice leaves a single entry and a single callback
		// per shake.
		if(!listeners.contains(ear))
			listeners.add(ear);
	}

	public void removeAccelerometerEar(AccelerometerEar ear) {
		listeners.remove(ear);
	}

}
