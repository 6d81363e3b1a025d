/*
 * Runs the map screen under Robolectric against StandInServer. start builds the server and the
 * activity, nextData runs an action and returns the parameters of the data request that the action
 * causes, and stop tears the activity down after each test. The tests cover the startup lookup,
 * GPS and out-of-city fixes, disabled location services, dragging and zoom, the time dialog, shake
 * to flash, the survey reminder, the settings and the shared menu items. Internal map state is
 * read by field name through TestSupport.field.
 */
package com.belravik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.View;
import android.widget.Spinner;

import com.belravik.data.BelravikData;
import com.belravik.data.Data;
import com.belravik.spatiotemporal.AccelerometerReader;
import com.belravik.standin.StandInServer;
import com.belravik.view.BelravikMenu;
import com.belravik.view.about.AboutActivity;
import com.belravik.view.about.SurveyActivity;
import com.belravik.view.maps.CabMapView;
import com.ralralio.api.MacrosenseApi;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.os.Looper;

@RunWith(RobolectricTestRunner.class)
public class BelravikTest {
	private StandInServer server;
	private ActivityController<Belravik> controller;
	private Belravik activity;
	private CabMapView map;

	private void start() throws Exception {
		server = TestSupport.server();
		controller = TestSupport.startMap();
		activity = controller.get();
		map = activity.findViewById(R.id.cabmapview);
	}

	@After
	public void stop() {
		// controller is null when a test failed before start finished, and then there is no
		// activity to tear down.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	private Map<String, String> nextData(Runnable action) throws Exception {
		return TestSupport.nextData(server, map, action);
	}

	/**
	 * Prepares a fresh menu the same way the activity does before showing it, then reads whether
	 * Radar is enabled.
	 */
	private boolean radarEnabled() {
		RoboMenu menu = new RoboMenu();
		activity.onPrepareOptionsMenu(menu);
		return menu.findItem(BelravikMenu.ITEM_TOGGLEVIEW).isEnabled();
	}

	@Test
	public void theMapStartsWithTheTopCornersAroundTheDefaultLocation() throws Exception {
		start();
		// With no fix yet, the lookup uses the default latitude 40.758, and d=0 marks it as not
		// the device's own location.
		Map<String, String> asked = server.dataRequests.get(server.dataRequests.size() - 1);
		assertEquals(40.758, Double.parseDouble(asked.get("lat")), 1e-9);
		assertEquals("0", asked.get("d"));
		int best = 0;
		// Group rides are kept apart in mostRecentGroupRideData, so no type 3 item may appear
		// here. The top cab must have the highest score among the type 1 items.
		for (Data item : TestSupport.<List<Data>>field(map, "mostRecentData")) {
			assertNotEquals(3, item.getType());
			best = item.getType() == 1 ? Math.max(best, ((BelravikData) item).getScore()) : best;
		}
		assertEquals(best, TestSupport.<BelravikData>field(map, "topCab").getScore());
		assertNotNull(TestSupport.field(map, "topCarservice"));
		assertFalse(TestSupport.<List<Data>>field(map, "mostRecentGroupRideData").isEmpty());
		// With only the default location, the Radar item is disabled.
		assertFalse(radarEnabled());
	}

	@Test
	public void aGpsFixInMidtownMovesTheLookupThereAndOffersTheRadar() throws Exception {
		start();
		// A GPS fix with 20 m accuracy inside the city moves the lookup to it, with d=1.
		Map<String, String> asked = nextData(() -> TestSupport.simulate(TestSupport.fix(LocationManager.GPS_PROVIDER, 40.7527, -73.9772, 20)));
		assertEquals(40.7527, Double.parseDouble(asked.get("lat")), 1e-9);
		assertEquals("1", asked.get("d"));
		assertTrue(radarEnabled());
		// A network fix right after a GPS fix is not trusted.
		TestSupport.simulate(TestSupport.fix(LocationManager.NETWORK_PROVIDER, 40.7600, -73.9700, 100));
		// mostRecentLocation keeps the GPS latitude, which shows the 100 m network fix was
		// dropped.
		assertEquals(40.7527, TestSupport.<android.location.Location>field(map, "mostRecentLocation").getLatitude(), 1e-9);
	}

	@Test
	public void aFixOutsideTheCityShowsTheToastAndKeepsTheDefault() throws Exception {
		start();
		Map<String, String> asked = nextData(() -> TestSupport.simulate(TestSupport.fix(LocationManager.GPS_PROVIDER, 42.3601, -71.0589, 10)));
		// The fix's latitude of 42.3601 is above the box's 40.9176 limit. So the request keeps the
		// default latitude with d=0, yet Radar becomes enabled.
		assertEquals(40.758, Double.parseDouble(asked.get("lat")), 1e-9);
		assertEquals("0", asked.get("d"));
		assertEquals("You are outside of New York City.\nShowing you the default location.", ShadowToast.getTextOfLatestToast());
		assertTrue(radarEnabled());
		TestSupport.upload(server, MacrosenseApi.getInstance().getUserIdentifier().getUserId(), "/api/uploadLocation", "l0", "40.758");
	}

	@Test
	public void withLocationServicesOffTheMapAsksForThemAndShowsTheDefault() throws Exception {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Both providers are switched off before start, so the map starts with no location source.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		start();
		assertEquals("Please enable the location services of your device to enable BelraVik to help you find a cab.",
				ShadowToast.getTextOfLatestToast());
		// The lookup still runs, at the default latitude.
		assertEquals(40.758, Double.parseDouble(server.dataRequests.get(server.dataRequests.size() - 1).get("lat")), 1e-9);
	}

	@Test
	public void aDragReloadsForTheNewCentreMyLocationReturnsAndADoubleTapZooms() throws Exception {
		start();
		nextData(() -> TestSupport.simulate(TestSupport.fix(LocationManager.GPS_PROVIDER, 40.7527, -73.9772, 20)));
		// Dragging the finger from y 300 up to y 100 moves the map centre south, below 40.74. The
		// request marks it d=0 and sets dragCenter.
		Map<String, String> asked = nextData(() -> TestSupport.touch(map, SystemClock.uptimeMillis(), 160, 300, 160, 100));
		assertEquals("0", asked.get("d"));
		assertTrue(Double.parseDouble(asked.get("lat")) < 40.74);
		assertNotNull(CabMapView.dragCenter);
		// My Location goes back to the GPS fix with d=1 and clears the drag centre.
		asked = nextData(() -> shadowOf(activity).clickMenuItem(BelravikMenu.ITEM_MYLOCATION));
		assertEquals(40.7527, Double.parseDouble(asked.get("lat")), 1e-9);
		assertEquals("1", asked.get("d"));
		assertNull(CabMapView.dragCenter);

		int zoom = map.getZoomLevel();
		// The two taps fall 300 ms apart at the same point, which the map takes as a double tap
		// and zooms in by one level.
		long time = SystemClock.uptimeMillis() + 1000;
		TestSupport.touch(map, time, 50, 380, 50, 380);
		TestSupport.touch(map, time + 300, 50, 380, 50, 380);
		assertEquals(zoom + 1, map.getZoomLevel());
	}

	@Test
	public void changeTimeShowsAndAsksForTheChosenHourAndNowReturnsToLiveData() throws Exception {
		start();
		nextData(() -> TestSupport.simulate(TestSupport.fix(LocationManager.GPS_PROVIDER, 40.7527, -73.9772, 20)));
		shadowOf(activity).clickMenuItem(BelravikMenu.ITEM_TIMESELECT);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((Spinner) dialog.findViewById(R.id.timeselectDay)).setSelection(2);
		((Spinner) dialog.findViewById(R.id.timeselectHour)).setSelection(17);
		// Day position 2 is Tuesday (2 + Calendar.SUNDAY), and hour position 17 is 5 pm, as
		// onCreateDialog computes them.
		Map<String, String> asked = nextData(() -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(Long.parseLong(asked.get("t")));
		assertEquals(Calendar.TUESDAY, time.get(Calendar.DAY_OF_WEEK));
		assertEquals(17, time.get(Calendar.HOUR_OF_DAY));
		// The map draws a caption naming the chosen day and hour.
		assertTrue(TestSupport.drawnText(map).contains("Showing cabs for Tue 5 pm"));
		// With a chosen time the notes stay: an accurate fix adds the radar's.
		nextData(() -> TestSupport.simulate(TestSupport.fix(LocationManager.GPS_PROVIDER, 40.7530, -73.9770, 20)));
		assertTrue(TestSupport.drawnText(map).contains("Radar view is available"));

		shadowOf(activity).clickMenuItem(BelravikMenu.ITEM_TIMESELECT);
		// showDialog brings back the same dialog object, so its Now button can be clicked through
		// the saved reference.
		asked = nextData(() -> dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick());
		// Now leads to a request with a different t, and the caption disappears.
		assertNotEquals(time.getTimeInMillis(), Long.parseLong(asked.get("t")));
		assertFalse(TestSupport.drawnText(map).contains("Showing cabs for"));
	}

	@Test
	public void aShakeFlashesAndWhistlesUntilTheFlashlightIsTapped() throws Exception {
		start();
		shake();
		View flashlight = activity.findViewById(R.id.flashlight);
		assertEquals(View.VISIBLE, flashlight.getVisibility());
		// The map's MediaPlayer field mp is playing the whistle.
		assertTrue(TestSupport.<MediaPlayer>field(map, "mp").isPlaying());
		// Every other frame is the white one, with the torch on.
		shadowOf(Looper.getMainLooper()).idle();
		TestSupport.drawnText(flashlight);
		TestSupport.drawnText(flashlight);
		Camera camera = TestSupport.field(TestSupport.field(flashlight, "flash"), "camera");
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		// Tapping the flashlight turns the torch off and hides the view.
		flashlight.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
		assertEquals(View.GONE, flashlight.getVisibility());
		TestSupport.upload(server, MacrosenseApi.getInstance().getUserIdentifier().getUserId(), "/api/uploadEventData", "e", "whistle");
		// The flashlight's redraw thread ends with the flash and runs again with the next.
		Thread redraw = TestSupport.field(flashlight, "thread");
		// Waits for the redraw thread to end once the flash has stopped.
		TestSupport.waitFor(() -> !redraw.isAlive());
		shake();
		// A new shake starts a new redraw thread.
		assertTrue(TestSupport.<Thread>field(flashlight, "thread").isAlive());
		// Stops the second flash before teardown.
		flashlight.performClick();
	}

	private void shake() throws InterruptedException {
		AccelerometerReader reader = AccelerometerReader.getInstance(activity.getApplicationContext());
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// A resting reading, then 150 ms later a sharp reading of 30 on each axis, which the
		// reader treats as a shake.
		reader.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {0, 0, 9}).build());
		Thread.sleep(150);
		reader.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {30, 30, 30}).build());
	}

	@Test
	public void theSurveyReminderShowsAfterEightSecondsAndOpensTheSurvey() throws Exception {
		start();
		// Waits until the survey question's URI has arrived.
		TestSupport.waitFor(() -> TestSupport.field(map, "surveyQuestionUri") != null);
		TestSupport.drawnText(map);
		// On the first draw the reminder does not exist yet; the draw after 8 seconds of
		// main-looper time creates it.
		assertNull(TestSupport.field(map, "surveyReminder"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		TestSupport.drawnText(map);
		android.graphics.Rect bounds = TestSupport.<android.graphics.drawable.Drawable>field(map, "surveyReminder").getBounds();
		// Tapping the reminder's centre sends event 64, which opens SurveyActivity with the URI as
		// its "url" extra.
		TestSupport.tap(map, bounds.centerX(), bounds.centerY());
		Intent survey = shadowOf(activity).getNextStartedActivity();
		assertEquals(SurveyActivity.class.getName(), survey.getComponent().getClassName());
		assertEquals(StandInServer.SURVEY_URI, survey.getStringExtra("url"));
	}

	@Test
	public void settingsApplyWhenTheMapResumes() throws Exception {
		start();
		shadowOf(activity).clickMenuItem(BelravikMenu.ITEM_PREFS);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		BelravikPreferences settings = Robolectric.buildActivity(BelravikPreferences.class, intent).setup().get();
		((CheckBoxPreference) settings.findPreference("alwaysShowCompass")).setChecked(true);
		((CheckBoxPreference) settings.findPreference("alwaysShowCarService")).setChecked(false);
		((CheckBoxPreference) settings.findPreference("shakeEnabled")).setChecked(false);
		((ListPreference) settings.findPreference("shakeThreshold")).setValue("60");
		// Pausing and resuming rereads the settings, and the request that follows asks with cs=0.
		Map<String, String> asked = nextData(() -> controller.pause().resume());
		assertTrue(Belravik.alwaysShowCompass);
		assertTrue(radarEnabled());
		assertEquals("0", asked.get("cs"));
		AccelerometerReader reader = AccelerometerReader.getInstance(activity.getApplicationContext());
		assertFalse(reader.isShakeEnabled());
		// A sensitivity of 60 gives 2600 - 60 * 15 = 1700.
		assertEquals(2600 - 60 * 15, reader.getShakeThreshold());
	}

	@Test
	public void tellAFriendSharesATextAndAboutOpensItsScreen() throws Exception {
		start();
		shadowOf(activity).clickMenuItem(BelravikMenu.ITEM_TELL_FRIEND);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The send intent travels inside the chooser's EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(activity.getString(R.string.tellAFriendText), send.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(activity).clickMenuItem(BelravikMenu.ITEM_ABOUT);
		assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
