/*
 * Tests the location helpers: the LocationObserver singleton, the one-shot LocationQuery, listener
 * removal inside a LocationService callback, and the accelerometer reader's filtering. Fixes reach
 * listeners through TestSupport.simulate, which advances the clock by one update interval, hands
 * the fix to the shadow LocationManager and idles the main looper. JUnit makes a new instance for
 * each test, so the received list starts empty in every test; the shared listener only appends to
 * it.
 */
package com.belravik.spatiotemporal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.belravik.TestSupport;
import com.ralralio.api.location.LocationService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class LocationHelpersTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Location> received = new ArrayList<>();
	private final LocationListener listener = new LocationObservable() {
		@Override
		public void onLocationChanged(Location location) {
			received.add(location);
		}
	};

	@Test
	public void theObserverKeepsTheLatestFixStoresItAndNeedsAProvider() throws Exception {
		// Before any fix arrives, the observer reports its location as old.
		LocationObserver observer = LocationObserver.getInstance(context, 1, 0);
		assertTrue(observer.isOldLocation());
		Location fix = TestSupport.fix(LocationManager.GPS_PROVIDER, 40.7527, -73.9772, 12);
		TestSupport.simulate(fix);
		assertEquals(fix, observer.getCurrentLocation());
		// Old after one update interval, 1 s here.
		assertFalse(observer.isOldLocation());
		Location old = TestSupport.fix(LocationManager.GPS_PROVIDER, 40.7527, -73.9772, 12);
		// Moving the time 1500 ms back puts it past the 1 s interval; calling onLocationChanged
		// directly skips the location manager.
		old.setTime(old.getTime() - 1500);
		observer.onLocationChanged(old);
		assertTrue(observer.isOldLocation());
		observer.kill();

		// After kill, a new instance still starts from the last fix, which it must have stored;
		// the tolerance allows for coordinates that no longer equal the stored values exactly.
		Location restored = LocationObserver.getInstance(context, 1, 0).getCurrentLocation();
		assertEquals(LocationManager.GPS_PROVIDER, restored.getProvider());
		assertEquals(40.7527, restored.getLatitude(), 1e-5);
		assertEquals(-73.9772, restored.getLongitude(), 1e-5);
		// Killed while another listener stays, it is handed out again and keeps up.
		observer = LocationObserver.getInstance(context, 1, 0);
		// With the extra listener attached, the following kill leaves an instance that getInstance
		// returns again.
		observer.addListener(listener);
		observer.kill();
		observer = LocationObserver.getInstance(context, 1, 0);
		fix = TestSupport.fix(LocationManager.GPS_PROVIDER, 40.7600, -73.9700, 12);
		TestSupport.simulate(fix);
		assertEquals(fix, observer.getCurrentLocation());
		observer.removeListener(listener);
		observer.kill();

		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// With both GPS and network off, getInstance throws instead of returning an observer.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		assertThrows(LocationServicesDisabledException.class, () -> LocationObserver.getInstance(context, 1, 0));
	}

	@Test
	public void aQueryHandsOnTheFirstFixOnly() throws Exception {
		// Of the two fixes that follow, only the first reaches the listener; the exact latitude
		// match shows which one.
		new LocationQuery(listener, context).requestCurrentLocation();
		TestSupport.simulate(TestSupport.fix(LocationManager.GPS_PROVIDER, 40.7527, -73.9772, 12));
		TestSupport.simulate(TestSupport.fix(LocationManager.GPS_PROVIDER, 40.7600, -73.9700, 12));
		assertEquals(1, received.size());
		assertEquals(40.7527, received.get(0).getLatitude(), 0);

		// Stopped before its fix, the query no longer asks for GPS.
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		LocationQuery query = new LocationQuery(listener, context);
		query.requestCurrentLocation();
		query.stop(listener);
		// Stopping removes the query's GPS registration from the shadow manager, so no fix can
		// reach it later.
		assertTrue(shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

		// A listener may stop the query from its own callback.
		LocationQuery[] stopped = new LocationQuery[1];
		// The one-element array lets the callback reach the query, which is created only after the
		// listener.
		LocationListener stopper = new LocationObservable() {
			@Override
			public void onLocationChanged(Location location) {
				received.add(location);
				stopped[0].stop(this);
			}
		};
		stopped[0] = new LocationQuery(stopper, context);
		stopped[0].requestCurrentLocation();
		TestSupport.simulate(TestSupport.fix(LocationManager.GPS_PROVIDER, 40.7550, -73.9800, 12));
		// Two in all: one from the first query plus one from this stopper, with no error from
		// stopping inside the callback.
		assertEquals(2, received.size());
	}

	@Test
	public void aListenerThatLeavesTheLocationServiceInItsCallbackLeavesTheOthersTheirFix() throws Exception {
		// server() kills any leftover LocationService, so getInstance here builds a fresh one.
		TestSupport.server();
		LocationService service = LocationService.getInstance(context, 1, 0);
		LocationListener leaver = new LocationObservable() {
			@Override
			public void onLocationChanged(Location location) {
				received.add(location);
				// The listener removes itself while the fix is being handed out; the count of two
				// below expects the next listener still to receive it.
				service.removeListener(this);
			}
		};
		service.addListener(leaver, LocationManager.GPS_PROVIDER);
		service.addListener(listener, LocationManager.GPS_PROVIDER);
		TestSupport.simulate(TestSupport.fix(LocationManager.GPS_PROVIDER, 40.7527, -73.9772, 12));
		assertEquals(2, received.size());
		// Killing the service matches the cleanup that server() does at the next start.
		service.kill(true);
	}

	@Test
	public void onlyAFastEnoughChangeAtLeast100MsAfterTheLastReadingReachesTheEars() throws Exception {
		AccelerometerReader reader = AccelerometerReader.getInstance(context);
		int[] shakes = {0};
		// Only onAccelUp is counted; onAccelDown calls are ignored.
		AccelerometerEar ear = new AccelerometerEar() {
			public void onAccelUp() {
				shakes[0]++;
			}

			public void onAccelDown() {
			}
		};
		reader.addAccelerometerEar(ear);
		// Events are built by hand and given straight to onSensorChanged, with no sensor manager
		// involved.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// Each reading comes 150 ms after the previous pair, past the 100 ms gap the test name
		// calls for, and is followed at once by a strong opposite reading. Across the three, the
		// test expects exactly one onAccelUp.
		float[][] readings = {{0, 0, 9}, {0, 0, 9.5f}, {30, 30, 30}};
		for (float[] values : readings) {
			Thread.sleep(150);
			reader.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(values).build());
			// The same shake again at once is dropped.
			reader.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {-30, -30, -30}).build());
		}
		assertEquals(1, shakes[0]);
		// The reader comes from getInstance, so the ear is removed to leave it as it was found.
		reader.removeAccelerometerEar(ear);
	}
}
