/*
 * Runs the radar screen. onCreate connects CompassView to its text, location and star views, seeds
 * lastLocation from the map's drag centre, and routes taps and d-pad arrows to wedge selection.
 * Between onResume and onPause the screen listens to the orientation sensor, and the view gets the
 * location service. Each sensor event stores the heading and redraws. The view reads the heading
 * and location back through getCompass and getLastLocation, and it can replace the location with
 * setLastLocation.
 */
package com.belravik.view.compass;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belravik.Belravik;
import com.belravik.R;
import com.belravik.view.BelravikMenu;
import com.ralralio.api.MacrosenseApi;
import com.ralralio.api.location.LocationService;

import java.util.List;

/**
 * The radar: the corners around the user by direction, turned by the orientation sensor's heading.
 * Opened from a map that the user dragged away, it shows that map centre.
 */
public class Compass extends Activity implements SensorEventListener {
	private CompassView compassView;
	private SensorManager sensorManager;
	private LocationService locationService;
	private float heading = 0;
	private Location lastLocation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MacrosenseApi.getInstance(getApplicationContext(), "YOUR_MACROSENSE_API_KEY", "1.0");
		setContentView(R.layout.compass);
		compassView = (CompassView) findViewById(R.id.compassview);
		compassView.setTextView((TextView) findViewById(R.id.compasstext));
		compassView.setLocationTextView((TextView) findViewById(R.id.compasslocation));
		compassView.setStarViewer((ImageView) findViewById(R.id.compassstars));
		// The map's last location is the centre that it shows apart from the device's fix, which
		// setLocationService hands on.
		lastLocation = Belravik.dragCenter;
		// This is true only when the map had been dragged away from the device.
		compassView.showMapCenter = lastLocation != null;
		compassView.setCompass(this);
		compassView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Only the first touch of a gesture picks a wedge. Returning true for every event
				// keeps the rest of the gesture coming to this listener.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					compassView.clickPie(event.getX(), event.getY());
					compassView.invalidate();
				}
				return true;
			}
		});
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
		// On a device with no orientation sensor the heading stays 0, so the radar stays pointing
		// north.
		if (sensors.size() > 0) {
			sensorManager.registerListener(this, sensors.get(0), SensorManager.SENSOR_DELAY_UI);
		}
		// onPause removes the view from the service fetched here, so the two calls pair up on each
		// resume and pause.
		locationService = LocationService.getInstance(getApplicationContext(), Belravik.LOCATION_FREQUENCY, 0);
		compassView.setLocationService(locationService);
	}

	@Override
	protected void onPause() {
		super.onPause();
		sensorManager.unregisterListener(this);
		locationService.removeListener(compassView);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			compassView.selectPreviousCorner();
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			compassView.selectNextCorner();
		} else {
			// Only the two arrows are consumed and trigger a redraw; other keys go to the
			// framework.
			return super.onKeyDown(keyCode, event);
		}
		compassView.invalidate();
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return BelravikMenu.createOptionsMenu(menu, R.id.compassview);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Radar toggles back: finishing returns to the screen that started this one.
		if (item.getItemId() == BelravikMenu.ITEM_TOGGLEVIEW) {
			finish();
			return true;
		}
		return Belravik.startMenuActivity(this, item.getItemId()) || super.onOptionsItemSelected(item);
	}

	/** The heading in degrees from north. */
	public float getCompass() {
		return heading;
	}

	public Location getLastLocation() {
		return lastLocation;
	}

	public void setLastLocation(Location location) {
		lastLocation = location;
	}

	public void onSensorChanged(SensorEvent event) {
		// values[0] of the orientation sensor is the azimuth, in degrees from 0 to 360.
		heading = event.values[0];
		compassView.invalidate();
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
