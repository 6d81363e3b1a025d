/*
 * Tests taps on CabMapView against the StandInServer, with the Belravik activity started fresh
 * before each test and torn down after it. The tests read private fields of the view, such as
 * topCab, topCarservice and hoverData, to find what to tap and to check the selection. They centre
 * the map on an item, so its pixel position is known. They cover a car-service bubble's dial icon,
 * the ringed top car service shown when no cab is near, and bubbles for a corner and a group ride,
 * kept across a reload.
 */
package com.belravik.view.maps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;

import com.belravik.Belravik;
import com.belravik.R;
import com.belravik.TestSupport;
import com.belravik.data.CarServiceData;
import com.belravik.data.Data;
import com.belravik.standin.StandInServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CabMapViewTest {
	private StandInServer server;
	private ActivityController<Belravik> controller;
	private CabMapView map;

	@Before
	public void start() throws Exception {
		server = TestSupport.server();
		controller = TestSupport.startMap();
		map = controller.get().findViewById(R.id.cabmapview);
	}

	@After
	public void stop() {
		controller.pause().stop().destroy();
	}

	@Test
	public void aCarServiceBubbleDialsItsNumber() throws Exception {
		CarServiceData service = TestSupport.field(map, "topCarservice");
		map.getController().setZoom(17);
		map.getController().animateTo(service.getGeoPoint());
		// toPixels is read after the zoom and the move, so point is where the service now sits on
		// screen.
		Point point = map.getProjection().toPixels(service.getGeoPoint(), null);
		TestSupport.tap(map, point.x, point.y);
		assertEquals(service, TestSupport.field(map, "hoverData"));
		TestSupport.drawnText(map);

		CarServiceInfoBubble bubble = new CarServiceInfoBubble();
		bubble.setDataObject(service);
		bubble.setParentWidth(map.getWidth());
		bubble.setDisplayDensity(map.getResources().getDisplayMetrics().densityDpi);
		// Rebuilds the bubble with the same data, parent width and density, to learn where its
		// phone icon sits. The tap aims at the icon's centre, 12 px in from the bubble's top left
		// corner.
		RectF bounds = bubble.calcBubbleBounds(service, point, service.getInfo(), service.getSubInfo());
		Drawable phone = service.getPhoneIcon(null);
		TestSupport.tap(map, bounds.left + 12 + phone.getIntrinsicWidth() / 2f, bounds.top + 12 + phone.getIntrinsicHeight() / 2f);
		// The tap on the icon must start a dial intent for tel: plus the service's number, and
		// must leave the service selected.
		Intent dial = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:" + service.getPhone()), dial.getData());
		assertEquals(service, TestSupport.field(map, "hoverData"));
	}

	@Test
	public void withoutCabsTheRingedTopCarServiceMovesTheMapToItAndOpensItsBubble() throws Exception {
		// A fix at 40.86, -73.928 gets data with no cab, so the view warns with a toast and topCab
		// stays null.
		TestSupport.nextData(server, map, () -> TestSupport.simulate(TestSupport.fix(LocationManager.GPS_PROVIDER, 40.8600, -73.9280, 15)));
		assertEquals("Low cab activity for this location.\nDrag the map to view other locations.", ShadowToast.getTextOfLatestToast());
		assertNull(TestSupport.field(map, "topCab"));
		CarServiceData service = TestSupport.field(map, "topCarservice");
		TestSupport.drawnText(map);
		// specialTopCarservice holds the screen rectangle of the ringed top car service. A tap at
		// its centre must bring the map to that service and select it.
		Rect ring = TestSupport.field(map, "specialTopCarservice");
		TestSupport.tap(map, ring.centerX(), ring.centerY());
		// The reload for the new centre truncates its microdegrees.
		assertEquals(service.getGeoPoint().getLatitudeE6(), map.getMapCenter().getLatitudeE6(), 1);
		assertEquals(service.getGeoPoint().getLongitudeE6(), map.getMapCenter().getLongitudeE6(), 1);
		assertEquals(service, TestSupport.field(map, "hoverData"));
	}

	@Test
	public void aTapOnACornerOrAGroupRideOpensItsBubbleAndAReloadKeepsTheSelection() throws Exception {
		Data cab = TestSupport.field(map, "topCab");
		map.getController().setZoom(18);
		map.getController().animateTo(cab.getGeoPoint());
		// With the map centred on the cab, its marker sits at the centre of the view.
		TestSupport.tap(map, map.getWidth() / 2, map.getHeight() / 2);
		assertEquals(cab, TestSupport.field(map, "hoverData"));
		assertTrue(TestSupport.drawnText(map).contains(cab.getSubInfo()));
		// Reloads the data for a fix on the cab's own spot, and hoverData must still be the same
		// cab after the reload.
		TestSupport.nextData(server, map, () -> TestSupport.simulate(TestSupport.fix(LocationManager.GPS_PROVIDER, cab.getLat(), cab.getLon(), 10)));
		assertEquals(cab, TestSupport.field(map, "hoverData"));

		Data ride = TestSupport.<List<Data>>field(map, "mostRecentGroupRideData").get(0);
		map.getController().animateTo(ride.getGeoPoint());
		TestSupport.tap(map, map.getWidth() / 2, map.getHeight() / 2 - 16);
		assertEquals(ride, TestSupport.field(map, "hoverData"));
		assertTrue(TestSupport.drawnText(map).contains(ride.getSubInfo()));

		// In a map too narrow for any text, the bubble shows "..." for each line.
		CabInfoBubble bubble = new CabInfoBubble();
		bubble.setDataObject(cab);
		bubble.setParentWidth(60);
		// Bounds of zero size, inside a parent 60 px wide, leave no width for text, and the first
		// two drawn text events are the bubble's lines.
		bubble.setBounds(30, 300, 30, 300);
		Canvas canvas = new Canvas(Bitmap.createBitmap(60, 400, Bitmap.Config.ARGB_8888));
		bubble.draw(canvas);
		assertEquals("...", shadowOf(canvas).getDrawnTextEvent(0).text);
		assertEquals("...", shadowOf(canvas).getDrawnTextEvent(1).text);
	}
}
