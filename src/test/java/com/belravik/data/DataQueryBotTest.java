/*
 * Tests the data query bot against the server started by TestSupport.server before each test. The
 * request helper turns an hour of one New York day into epoch milliseconds, calls requestData with
 * a callback that collects its answers, and idles the main looper until the first answer arrives.
 * The tests check that corners come back ranked by score and differ by hour, which typed items
 * appear with and without car services, that a point outside coverage gets nothing, and that
 * address lookup answers with a status code.
 */
package com.belravik.data;

import static org.junit.Assert.*;

import android.location.Location;

import com.belravik.TestSupport;
import com.ralralio.api.MacrosenseApi;
import com.ralralio.api.UserIdentifier;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataQueryBotTest {
	private UserIdentifier user;

	@Before
	public void setUp() throws Exception {
		TestSupport.server();
		// The user identifier comes from the MacrosenseApi instance for the application and is
		// passed to every request.
		user = MacrosenseApi.getInstance(RuntimeEnvironment.getApplication(), "YOUR_MACROSENSE_API_KEY", "1.0").getUserIdentifier();
	}

	private List<Data> request(double lat, double lon, int hour, boolean carServices) throws Exception {
		List<List<Data>> answer = new ArrayList<>();
		// Pinning the zone means hour 8 is 8 a.m. in New York whatever the JVM's default zone is.
		long time = ZonedDateTime.of(2026, 12, 15, hour, 0, 0, 0, ZoneId.of("America/New_York")).toInstant().toEpochMilli();
		// The callback only appends, so a second answer would be collected but ignored;
		// carServices is passed straight through.
		DataQueryBot.getInstance().requestData(answer::add, user, lat, lon, 10f, time, true, carServices);
		// If the callback never runs, waitFor fails after its 500 rounds, about 10 s.
		TestSupport.waitFor(() -> !answer.isEmpty());
		return answer.get(0);
	}

	private static List<BelravikData> corners(List<Data> data) {
		List<BelravikData> corners = new ArrayList<>();
		for (Data item : data) {
			// Items of type 1 are cast to BelravikData; a type 1 item of another class would throw
			// ClassCastException here.
			if (item.getType() == 1) {
				corners.add((BelravikData) item);
			}
		}
		return corners;
	}

	@Test
	public void midtownAtTwoHoursGivesTypedItemsRankedForEachHour() throws Exception {
		List<Data> morning = request(40.7549, -73.9843, 8, true);
		List<Data> night = request(40.7549, -73.9843, 23, false);
		List<BelravikData> morningCorners = corners(morning);
		List<BelravikData> nightCorners = corners(night);
		for (List<BelravikData> corners : List.of(morningCorners, nightCorners)) {
			// Scores must not decrease, so the last corner is the top one; an empty list passes
			// this check but then fails at get(size - 1) below.
			for (int i = 1; i < corners.size(); i++) {
				assertTrue(corners.get(i - 1).getScore() <= corners.get(i).getScore());
			}
		}
		BelravikData morningTop = morningCorners.get(morningCorners.size() - 1);
		BelravikData nightTop = nightCorners.get(nightCorners.size() - 1);
		assertNotEquals(morningTop, nightTop);
		// The same corner in both answers is the same item, whatever its score.
		assertTrue(nightCorners.contains(morningTop));
		// Only the morning request asks for car services, and it expects one with a 212-555-
		// number.
		assertTrue(morning.stream().anyMatch(d -> d instanceof CarServiceData && ((CarServiceData) d).getPhone().startsWith("212-555-")));
		assertTrue(morning.stream().anyMatch(d -> d.getType() == 3));
		assertFalse(night.stream().anyMatch(d -> d.getType() == 2));
	}

	@Test
	public void aPointInNewJerseyGetsNothing() throws Exception {
		// The empty answer must still reach the callback, or waitFor would time out instead.
		assertTrue(request(40.7357, -74.1724, 12, true).isEmpty());
	}

	@Test
	public void theAddressIsTheNearestCornersAndFarAwayThereIsNone() throws Exception {
		Location near = TestSupport.fix("gps", 40.7549, -73.9843, 10);
		// getAddress returns a JSON string; a Status code of 200 goes with a Placemark array whose
		// first address names the nearest corner.
		JSONObject answer = new JSONObject(DataQueryBot.getInstance().getAddress(near));
		assertEquals(200, answer.getJSONObject("Status").getInt("code"));
		assertEquals("6th Ave & W 42nd St, New York, NY", answer.getJSONArray("Placemark").getJSONObject(0).getString("address"));
		Location far = TestSupport.fix("gps", 40.7357, -74.1724, 10);
		// Far away, only the status is read: any code but 200 passes.
		assertNotEquals(200, new JSONObject(DataQueryBot.getInstance().getAddress(far)).getJSONObject("Status").getInt("code"));
	}
}
