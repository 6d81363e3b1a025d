package com.belravik;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.belravik.standin.StandInServer;
import com.belravik.view.maps.CabMapView;
import com.ralralio.api.location.LocationService;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The tests' shared helper: the stand-in server (which sets the proxy), waiting, fixes and touches. */
public final class TestSupport {
	private TestSupport() {
	}

	/**
	 * The server, with the whistle known to the media player, and the map's statics and the location
	 * service as at a new start.
	 */
	public static StandInServer server() throws Exception {
		CabMapView.currentAccuracy = -1;
		CabMapView.dragCenter = null;
		LocationService left = LocationService.getInstance(null, 0, 0);
		if (left != null) {
			left.kill(true);
		}
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.belravik/" + R.raw.whistle),
				new ShadowMediaPlayer.MediaInfo(600, 0));
		return StandInServer.start();
	}

	/** Idles the main looper until the condition holds, for up to 10 s. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** Launches the map, as Android would, and waits for its first data. */
	public static ActivityController<Belravik> startMap() throws InterruptedException {
		ActivityController<Belravik> controller = Robolectric.buildActivity(Belravik.class).setup();
		CabMapView map = controller.get().findViewById(R.id.cabmapview);
		waitFor(() -> field(map, "mostRecentData") != null);
		return controller;
	}

	/** Runs the action, waits for the map's next data and returns what the map asked for. */
	public static Map<String, String> nextData(StandInServer server, CabMapView map, Runnable action) throws InterruptedException {
		Object before = field(map, "mostRecentData");
		action.run();
		waitFor(() -> field(map, "mostRecentData") != before);
		return server.dataRequests.get(server.dataRequests.size() - 1);
	}

	/** Waits for the user's upload to the path whose key has the value, and returns it. */
	@SuppressWarnings("unchecked")
	public static Map<String, String> upload(StandInServer server, String user, String path, String key, String value)
			throws InterruptedException {
		Map<String, String>[] found = new Map[1];
		waitFor(() -> {
			for (Map<String, String> u : server.uploads.getOrDefault(user, List.of())) {
				if (u.get("path").equals(path) && value.equals(u.get(key))) {
					found[0] = u;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** A private field's value, for what a view keeps to itself. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object object, String name) {
		try {
			Field field = object.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(object);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public static Location fix(String provider, double lat, double lon, float accuracy) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/** Hands the fix to the location manager's listeners, as the device would after an update interval. */
	public static void simulate(Location fix) {
		SystemClock.sleep(Belravik.LOCATION_FREQUENCY * 1000L);
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger down at one point and up at another, at the given time. */
	public static void touch(View view, long time, float x, float y, float toX, float toY) {
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		if (x != toX || y != toY) {
			view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	public static void tap(View view, float x, float y) {
		touch(view, SystemClock.uptimeMillis(), x, y, x, y);
		SystemClock.sleep(1000);
	}

	/** Draws the view and returns the texts that it drew, one a line. */
	public static String drawnText(View view) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		ShadowCanvas shadow = shadowOf(canvas);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
			text.append(shadow.getDrawnTextEvent(i).text).append('\n');
		}
		return text.toString();
	}
}
