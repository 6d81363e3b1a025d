/*
 * Hosts the cab map. onCreate starts the analytics client, connects the CabMapView to the
 * preferences, the flashlight view, the screen density and the zoom, and registers itself as the
 * map's listener. Each onResume rereads the settings into the static flags and the shake reader,
 * then hands the map a location service and resumes it. Pause and stop are passed on to the map.
 * The static dragCenter carries the map's dragged centre to the radar, and map events become a
 * toast, a phone call or the survey screen.
 */
package com.belravik;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Spinner;
import android.widget.Toast;

import com.belravik.spatiotemporal.AccelerometerReader;
import com.belravik.view.BelravikMenu;
import com.belravik.view.about.AboutActivity;
import com.belravik.view.about.SurveyActivity;
import com.belravik.view.compass.Compass;
import com.belravik.view.maps.CabMapListener;
import com.belravik.view.maps.CabMapView;
import com.ralralio.api.MacrosenseApi;
import com.ralralio.api.location.LocationService;
import com.ralralio.api.location.LocationServicesDisabledException;

import java.util.Calendar;

/**
 * The start: the map of the best corners to hail a cab around the user, with its menu.
 */
public class Belravik extends Activity implements CabMapListener {
	/** Seconds between location updates, for the map and the radar. */
	public static final int LOCATION_FREQUENCY = 10;

	/**
	 * Both flags are refreshed from the preferences of the same names on each onResume, with the
	 * same defaults as here, so a changed setting shows only after the map resumes.
	 */
	public static boolean alwaysShowCompass = false;
	public static boolean alwaysShowCarService = true;
	/** The map centre that the radar shows, or null when the map follows the device. */
	public static Location dragCenter = null;

	private CabMapView mapView;
	private SharedPreferencesManager sharedPreferencesManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The first call in the process creates the analytics client and starts its collector;
		// later calls return that instance. The radar makes the same call, so either screen can
		// come first.
		MacrosenseApi.getInstance(getApplicationContext(), "YOUR_MACROSENSE_API_KEY", "1.0");
		sharedPreferencesManager = new SharedPreferencesManager(getApplicationContext());
		setContentView(R.layout.main);
		mapView = (CabMapView) findViewById(R.id.cabmapview);
		mapView.setSharedPreferencesManager(sharedPreferencesManager);
		mapView.setFlashlight(findViewById(R.id.flashlight));
		mapView.setScreenDensity(getResources().getDisplayMetrics().densityDpi);
		mapView.setZoomlevel(14);
		mapView.addListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// BelravikPreferences writes to these default preferences, so its changes take effect here
		// when the user comes back to the map.
		SharedPreferences preferences = sharedPreferencesManager.openSharedPreferences();
		alwaysShowCompass = preferences.getBoolean("alwaysShowCompass", false);
		alwaysShowCarService = preferences.getBoolean("alwaysShowCarService", true);
		AccelerometerReader accelerometer = AccelerometerReader.getInstance(getApplicationContext());
		boolean shakeEnabled = preferences.getBoolean("shakeEnabled", true);
		// setShakeEnabled is called only when the stored setting differs from the reader's current
		// state.
		if (accelerometer.isShakeEnabled() != shakeEnabled) {
			accelerometer.setShakeEnabled(shakeEnabled);
		}
		// The list preference stores its value as a string; null means it was never set, and the
		// reader keeps its own threshold. A non-numeric string would make parseInt throw.
		String shakeThreshold = preferences.getString("shakeThreshold", null);
		if (shakeThreshold != null) {
			accelerometer.setShakeThreshold(Integer.parseInt(shakeThreshold));
		}
		// The service is handed over before mapView.onResume, so the map resumes with updates
		// every LOCATION_FREQUENCY seconds.
		mapView.setLocationService(LocationService.getInstance(getApplicationContext(), LOCATION_FREQUENCY, 0));
		try {
			mapView.onResume();
		} catch (LocationServicesDisabledException e) {
			Log.e("com.belravik", getClass().getSimpleName(), e);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mapView.onStop();
	}

	/** Built afresh each time the menu opens, so the Radar item follows the accuracy. */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// onPrepareOptionsMenu runs before each showing, so without clear the items would be added
		// again every time.
		menu.clear();
		return BelravikMenu.createOptionsMenu(menu, R.id.cabmapview);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case BelravikMenu.ITEM_MYLOCATION:
			mapView.followUserLocation();
			return true;
		case BelravikMenu.ITEM_TOGGLEVIEW:
			// Copies the map's drag centre into the field that the radar reads in its onCreate. It
			// is null when the map follows the device, and the radar then uses the device's fix.
			dragCenter = CabMapView.dragCenter;
			startActivity(new Intent(this, Compass.class));
			return true;
		case BelravikMenu.ITEM_TIMESELECT:
			showDialog(BelravikMenu.DIALOG_TIMESELECT);
			return true;
		}
		// Anything that startMenuActivity does not handle falls through to the framework.
		return startMenuActivity(this, item.getItemId()) || super.onOptionsItemSelected(item);
	}

	/** The items that the map and the radar share: Settings, Tell A Friend and About. */
	public static boolean startMenuActivity(Activity activity, int itemId) {
		switch (itemId) {
		case BelravikMenu.ITEM_PREFS:
			activity.startActivity(new Intent(activity, BelravikPreferences.class));
			return true;
		case BelravikMenu.ITEM_TELL_FRIEND:
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("text/plain");
			send.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.tellAFriendText));
			activity.startActivity(Intent.createChooser(send, "Tell A Friend"));
			return true;
		case BelravikMenu.ITEM_ABOUT:
			activity.startActivity(new Intent(activity, AboutActivity.class));
			return true;
		}
		// A false result lets the caller pass the item on.
		return false;
	}

	/** DIALOG_TIMESELECT: the next such day of the week at the chosen hour, or now. */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id != BelravikMenu.DIALOG_TIMESELECT) {
			return super.onCreateDialog(id);
		}
		// showDialog keeps the built dialog for this id, so later showings reuse this view with
		// the spinners as last set.
		final View view = getLayoutInflater().inflate(R.layout.timeselect, null);
		return new AlertDialog.Builder(this).setTitle("Show cabs for").setView(view)
				.setPositiveButton("Show", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						int day = ((Spinner) view.findViewById(R.id.timeselectDay)).getSelectedItemPosition();
						Calendar c = Calendar.getInstance();
						// This gives the days ahead to the chosen weekday, 0 to 6. On a Thursday
						// (5) with position 2 chosen, that is (2 + 1 - 5 + 7) % 7 = 5 days ahead,
						// a Tuesday. Today's own weekday gives 0, which is today at the chosen
						// hour even if that hour has passed.
						c.add(Calendar.DAY_OF_YEAR, (day + Calendar.SUNDAY - c.get(Calendar.DAY_OF_WEEK) + 7) % 7);
						c.set(Calendar.HOUR_OF_DAY, ((Spinner) view.findViewById(R.id.timeselectHour)).getSelectedItemPosition());
						// Zeroing the smaller fields puts the timestamp exactly on the hour.
						c.set(Calendar.MINUTE, 0);
						c.set(Calendar.SECOND, 0);
						c.set(Calendar.MILLISECOND, 0);
						mapView.setUserDefinedTimeStamp(c.getTimeInMillis());
					}
				}).setNeutralButton("Now", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// A timestamp of 0 drops the chosen time. The tests check that the caption
						// goes and that the next request asks for a different t.
						mapView.setUserDefinedTimeStamp(0);
					}
				}).create();
	}

	public void onCabMapEvent(CabMapListener.CabMapEvent event) {
		// Type 8 and any other type are ignored here.
		switch (event.getType()) {
		case 4:
			Toast.makeText(this, "You are outside of New York City.\nShowing you the default location.", Toast.LENGTH_LONG).show();
			break;
		case 32:
			String text = event.getText();
			// The text is "id\tphone", so everything after the first tab is dialled. With no tab,
			// indexOf returns -1 and the whole text is dialled.
			startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + text.substring(text.indexOf('\t') + 1))));
			break;
		case 64:
			Intent survey = new Intent(this, SurveyActivity.class);
			survey.putExtra("url", event.getText());
			startActivity(survey);
			break;
		}
	}

	/** The five boroughs' bounding box. */
	public static boolean isInNYC(Location location) {
		// The bounds are inclusive on all four sides, so a point exactly on the edge counts as
		// inside.
		return location.getLatitude() >= 40.4774 && location.getLatitude() <= 40.9176
				&& location.getLongitude() >= -74.2591 && location.getLongitude() <= -73.7004;
	}

	/** The location if it lies in the city, else the default. */
	public static Location checkNY(Location location) {
		// Returns the shared defaultLocation object itself, so callers must not change it.
		return isInNYC(location) ? location : BelravikConstants.defaultLocation;
	}
}
