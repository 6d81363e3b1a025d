/*
 * Checks DistanceUtil against known geodesics, its choice between the approximate and the accurate
 * formula by distance, and unit conversion, as well as CoordinateConverter's UTM conversion.
 */
package com.ralralio.api.location;

import static org.junit.Assert.*;

import com.ralralio.api.location.DistanceConstants.DISTANCEUNIT;

import org.junit.Test;

public class DistanceTest {
	private static final double[] TIMES_SQUARE = {40.758, -73.9855};
	private static final double[] EMPIRE_STATE = {40.7484, -73.9857};
	/** The geodesic between the two, in metres. */
	private static final double GEODESIC = 1066.2;

	@Test
	public void nearPointsTakeTheApproximateBranchFarOnesTheAccurateOne() {
		double near = DistanceUtil.getSpatialDistance(TIMES_SQUARE, EMPIRE_STATE, DISTANCEUNIT.METER);
		// A delta of 0 shows that for points about 1 km apart getSpatialDistance returns the
		// approximate result; for Albany, far north, it returns the accurate one.
		assertEquals(DistanceUtil.getApproximateSpatialDistance(TIMES_SQUARE, EMPIRE_STATE, DISTANCEUNIT.METER), near, 0);
		assertEquals(GEODESIC, near, GEODESIC * 0.005);
		assertEquals(GEODESIC, DistanceUtil.getAccurateSpatialDistance(TIMES_SQUARE, EMPIRE_STATE, DISTANCEUNIT.METER), GEODESIC * 0.005);
		// 1066.2 m is about 0.6625 miles, at 1609.344 m to the mile.
		assertEquals(GEODESIC / 1609.344, DistanceUtil.getSpatialDistance(TIMES_SQUARE, EMPIRE_STATE, DISTANCEUNIT.MILE), 0.005);

		double[] albany = {42.6526, -73.7562};
		assertEquals(DistanceUtil.getAccurateSpatialDistance(TIMES_SQUARE, albany, DISTANCEUNIT.KILOMETER),
				DistanceUtil.getSpatialDistance(TIMES_SQUARE, albany, DISTANCEUNIT.KILOMETER), 0);
		// A degree due north of Times Square: the geodesic is 111058.9 m.
		double north = DistanceUtil.getSpatialDistance(TIMES_SQUARE, new double[] {41.758, -73.9855}, DISTANCEUNIT.METER);
		assertEquals(111058.9, north, 111058.9 * 0.001);
		// Across the antimeridian the approximation takes the shorter arc.
		assertEquals(222.4, DistanceUtil.getApproximateSpatialDistance(new double[] {0, 179}, new double[] {0, -179}, DISTANCEUNIT.KILOMETER), 0.5);
		// 2 miles at 1.609344 km each.
		assertEquals(3.218688, DISTANCEUNIT.MILE.convertTo(2, DISTANCEUNIT.KILOMETER), 1e-9);
	}

	@Test
	public void utmGivesLatitudeAndLongitude() {
		// Zone 18 easting and northing for a point matching EMPIRE_STATE to four decimals.
		double[] latLon = CoordinateConverter.utm2LatLon(585628, 4511322, 18);
		assertEquals(40.748396, latLon[0], 1e-5);
		assertEquals(-73.985705, latLon[1], 1e-5);
	}

	@Test
	public void mainRuns() {
		// Passes as long as main runs without throwing.
		DistanceUtil.main(new String[0]);
	}
}
