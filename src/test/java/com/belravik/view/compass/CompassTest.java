/*
 * Drives the Compass radar activity under Robolectric against the StandInServer from
 * TestSupport.server(). The activity is opened either with a GPS last-known location or with the
 * intent that the map's menu starts. open() sets compass and view, which every helper reads, and
 * waits until the view reports dataLoaded, so each test must open before using them. The tests
 * check that corners fall in the wedge for their bearing, that the best corner is highlighted, and
 * how taps, the D-pad, the heading and the return to the map behave. Belravik.dragCenter is
 * static, so setUp clears it before each test.
 */
package com.belravik.view.compass;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.belravik.Belravik;
import com.belravik.R;
import com.belravik.TestSupport;
import com.belravik.standin.StandInServer;
import com.belravik.view.BelravikMenu;
import com.belravik.view.maps.CabMapView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class CompassTest {
	/** 30 m east of 6th Ave & W 42nd St. */
	private final Location fix = TestSupport.fix(LocationManager.GPS_PROVIDER, 40.7547, -73.9841, 10);
	private StandInServer server;
	private Compass compass;
	private CompassView view;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
		Belravik.dragCenter = null;
	}

	/** Opens the radar, as the map's menu does, and waits for its corners. */
	private void open(Intent intent) throws Exception {
		ActivityController<Compass> controller = Robolectric.buildActivity(Compass.class, intent).setup();
		compass = controller.get();
		view = compass.findViewById(R.id.compassview);
		TestSupport.waitFor(() -> view.dataLoaded);
	}

	private void openAtTheFix() throws Exception {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The fix must be set before open(), since the activity is created inside it; open(null)
		// starts it with no intent.
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		open(null);
	}

	private CompassCornerInfo[] wedges() {
		return TestSupport.field(view, "wedgeInfo");
	}

	private int highlighted() {
		// Returns the index of the first highlighted wedge, or -1 when none is, which makes a
		// caller's array access fail rather than pass.
		for (int w = 0; w < wedges().length; w++) {
			if (wedges()[w].getHighlight()) {
				return w;
			}
		}
		return -1;
	}

	private String shown() {
		TestSupport.drawnText(view);
		return ((TextView) compass.findViewById(R.id.compasstext)).getText().toString();
	}

	private String expected(CompassCornerInfo wedge) {
		// The int cast truncates the feet: a corner 30 m away is 30 × 3.28084 = 98.4, expected as
		// 98 feet.
		return wedge.name + " [" + (int) (fix.distanceTo(wedge.location) * 3.28084f) + " feet]";
	}

	@Test
	public void cornersFillTheWedgesByBearingAndTheBestIsHighlightedWithItsStarsAndAddress() throws Exception {
		openAtTheFix();
		int best = 0;
		for (int w = 0; w < wedges().length; w++) {
			CompassCornerInfo wedge = wedges()[w];
			if (wedge.isValid()) {
				// bearingTo gives -180 to 180, and adding 360 then taking % 360 maps it to 0 to
				// 360, so -80 becomes 280, which must fall in wedge 6, above 270 and up to 315.
				float bearing = (fix.bearingTo(wedge.location) + 360) % 360;
				assertTrue(bearing > w * 45 && bearing <= (w + 1) * 45);
				assertTrue(wedge.stars >= 1 && wedge.stars <= 10);
				best = Math.max(best, wedge.stars);
			}
		}
		CompassCornerInfo hot = wedges()[highlighted()];
		// The highlight must sit on a wedge with the most stars among the valid ones.
		assertEquals(best, hot.stars);
		assertEquals(expected(hot), shown());
		ImageView stars = compass.findViewById(R.id.compassstars);
		// stars holds one bitmap per rating, so ratings 1 to 10 pick indexes 0 to 9, and the image
		// must show that same bitmap object.
		assertSame(view.stars[hot.stars - 1], ((BitmapDrawable) stars.getDrawable()).getBitmap());
		TextView location = compass.findViewById(R.id.compasslocation);
		// The fix's 10 m accuracy is 32.8 feet, expected as ±32.
		TestSupport.waitFor(() -> location.getText().toString().equals("Your Location: \n6th Ave & W 42nd St\n±32 feet"));
	}

	@Test
	public void aTapSelectsItsWedgeAndTheDPadStepsAndWraps() throws Exception {
		openAtTheFix();
		// Runs shown() once, drawing the view, before the first highlight is read and the tap is
		// made.
		shown();
		int first = highlighted();
		int other = first;
		int valid = 0;
		for (int w = 0; w < wedges().length; w++) {
			if (wedges()[w].isValid()) {
				valid++;
				// other ends as the last valid wedge that is not the highlighted one, while valid
				// counts every valid wedge for the wrap check below.
				other = w != first ? w : other;
			}
		}
		// Aims at the middle bearing of wedge other, half way to the oval's rim. Bearings turn
		// clockwise from north, so x grows with the sine and screen y falls with the cosine: wedge
		// 2, at 112.5°, lands right of the centre and below it.
		double angle = Math.toRadians(other * 45 + 22.5);
		float radius = view.oval.width() / 4;
		TestSupport.tap(view, view.centerX + (float) (radius * Math.sin(angle)), view.centerY - (float) (radius * Math.cos(angle)));
		assertEquals(other, highlighted());
		assertEquals(expected(wedges()[other]), shown());

		compass.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
		int previous = highlighted();
		assertNotEquals(other, previous);
		// One right step per valid wedge is one full turn and must end where it began, which holds
		// only if the D-pad skips invalid wedges and wraps from the last to the first.
		for (int i = 0; i < valid; i++) {
			compass.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
		}
		assertEquals(previous, highlighted());
	}

	@Test
	public void theHeadingTurnsTheRose() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The orientation sensor is added before the activity opens, so it is already present when
		// the compass starts.
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(orientation);
		openAtTheFix();
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[] {90, 0, 0}).build());
		// The first value of the event, 90, is the heading, which is east.
		assertEquals(90, compass.getCompass(), 0);
		shown();
		// Facing east, the top of the screen is the wedge of bearings from 90 to 135.
		TestSupport.tap(view, view.centerX, view.centerY - view.oval.width() / 4);
		assertEquals(2, highlighted());
	}

	@Test
	public void openedFromADraggedMapItShowsThatCentreAndMapReturns() throws Exception {
		ActivityController<Belravik> map = TestSupport.startMap();
		CabMapView mapView = map.get().findViewById(R.id.cabmapview);
		// Drags the map by 100 px across and 200 px down, so the map has a dragged centre before
		// the radar is opened from its menu.
		TestSupport.nextData(server, mapView, () -> TestSupport.touch(mapView, SystemClock.uptimeMillis(), 160, 100, 260, 300));
		shadowOf(map.get()).clickMenuItem(BelravikMenu.ITEM_TOGGLEVIEW);
		Intent radar = shadowOf(map.get()).getNextStartedActivity();
		// The map is paused while the radar is in front, and is only stopped and destroyed at the
		// end.
		map.pause();
		open(radar);
		// The radar's last data request must be for the map's dragged centre, not for a GPS fix.
		Map<String, String> asked = server.dataRequests.get(server.dataRequests.size() - 1);
		assertEquals(CabMapView.dragCenter.getLatitude(), Double.parseDouble(asked.get("lat")), 1e-9);
		assertTrue(view.showMapCenter);
		TextView location = compass.findViewById(R.id.compasslocation);
		TestSupport.waitFor(() -> location.getText().toString().endsWith("\n[default NYC location]"));
		// Toggling the view from the radar must finish it, which returns to the map.
		shadowOf(compass).clickMenuItem(BelravikMenu.ITEM_TOGGLEVIEW);
		assertTrue(compass.isFinishing());
		map.stop().destroy();
	}
}
