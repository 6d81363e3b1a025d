/*
 * Converts a UTM easting, northing and zone into latitude and longitude in degrees with the
 * inverse transverse Mercator series. It also converts angles between degrees and radians.
 * Ellipsoid terms that do not depend on the input are computed once as static constants, so each
 * call only evaluates the position-dependent series.
 */
package com.ralralio.api.location;

public final class CoordinateConverter implements DistanceConstants
{

	final private static double utm2LatLonEccSquared = 0.00669438; //e^2
    /**
     * e1 = (1 − √(1−e²)) / (1 + √(1−e²)); its powers weight the sine terms of the footprint series
     * in utm2LatLonPreVal4 to 6.
     */
    final private static double utm2LatLonPreVal1 = (1 - Math.sqrt(1-utm2LatLonEccSquared))/(1 + Math.sqrt(1 - utm2LatLonEccSquared));
    final private static double utm2LatLonPreVal2 = utm2LatLonEccSquared / (1-utm2LatLonEccSquared);
    final private static double utm2LatLonPreVal1pow3 = Math.pow(utm2LatLonPreVal1, 3);
    // 0.998324304309832 = 1 - e^2/4 - 3e^4/64
    final private static double utm2LatLonPreVal3 = EQUATORRADIUS * (0.998324304309832 - 5*Math.pow(utm2LatLonEccSquared, 3)/256);
    final private static double utm2LatLonPreVal4 = 3*utm2LatLonPreVal1/2 - 27*utm2LatLonPreVal1pow3/32;
    final private static double utm2LatLonPreVal5 = 21*utm2LatLonPreVal1*utm2LatLonPreVal1/16 - 55*Math.pow(utm2LatLonPreVal1, 4)/32;
    final private static double utm2LatLonPreVal6 = 151*utm2LatLonPreVal1pow3/96;
    // a * (1 - e^2)
    final private static double utm2LatLonPreVal7 = 6.33543932722994E06;
    final private static double utm2LatLonScaleFactor = 0.9996;


    /**
     * Degrees per radian, about 57.2958; degree2rad(180) returns π.
     */
    private static double RADDEGREEFACTOR = 180/Math.PI;


    /**
     * 
     * @param easting
     * @param northing
     * @param zone
     * @return { latitude, longitude } (in degree)
     * Gets the latitude and the longitude for a given utm position (in degree)

     */
    final public static double[] utm2LatLon(double easting, double northing, double zone)
    {
		
		double x = easting - 500000;
		double y = northing;
		// Central meridian of the zone in degrees, six degrees per zone: zone 32 gives 31·6 − 180
		// + 3 = 9.
		double longOrigin = (zone - 1) * 6 - 180 + 3;
		
		double m = y/ utm2LatLonScaleFactor;
		// Northing over the scale factor is the meridian arc length; dividing by utm2LatLonPreVal3
		// gives the rectifying latitude mu in radians.
		double mu = m /utm2LatLonPreVal3;
		
		double footprintLat = mu + utm2LatLonPreVal4*Math.sin(2*mu) + utm2LatLonPreVal5*Math.sin(4*mu) + utm2LatLonPreVal6*Math.sin(6*mu);
		
		double sinFootprint = Math.sin(footprintLat);
		double cosFootprint = Math.cos(footprintLat);
		// r1 and r0 are the radii of curvature across and along the meridian at the footprint
		// latitude; both scale the series below.
		double r1 = EQUATORRADIUS/Math.sqrt(1 - utm2LatLonEccSquared*sinFootprint*sinFootprint);
		double dInToFootPrint = Math.tan(footprintLat)*Math.tan(footprintLat);
		double c = utm2LatLonPreVal2*cosFootprint*cosFootprint;
		double d = utm2LatLonEccSquared*sinFootprint*sinFootprint;
		double r0 = utm2LatLonPreVal7/Math.pow((1 - d), 1.5);
		double dInBase = x / (r1 * utm2LatLonScaleFactor);
		
		
		double partOfCalcLat = Math.tan(footprintLat)*r1/r0*(
			dInBase*dInBase/2 - (5 + 3*dInToFootPrint + 10*c - 4*c*c - 9*utm2LatLonPreVal2)*Math.pow(dInBase, 4)/24
			+ (61 + 90*dInToFootPrint + 298*c + 45*dInToFootPrint*dInToFootPrint - 252*utm2LatLonPreVal2 - 3*c*c)*Math.pow(dInBase, 6)/720
		);

		// With x = 0, dInBase is 0, so both corrections vanish and the result is the footprint
		// latitude on the central meridian.
		double lat = footprintLat - partOfCalcLat;
		double latDeg = rad2degree(lat);
		
		double partOfLong = (dInBase - (1 + 2*dInToFootPrint + c)*Math.pow(dInBase, 3)/6
				+ (5 - 2*c + 28*dInToFootPrint - 3*c*c + 8*utm2LatLonPreVal2 + 24*dInToFootPrint*dInToFootPrint)*Math.pow(dInBase, 5)/120)/cosFootprint;
		
		// The longitude is not wrapped into −180..180.
		double lon = longOrigin + rad2degree(partOfLong);
		
		double latLong[] = {latDeg, lon};
		
		
		return latLong;
	}

    /**
     * @param degree
     * @return rad
     * Transforms an angle from degree to rad
     */
    final public static double degree2rad(double degree)
    {
		return degree/RADDEGREEFACTOR;
	}


    /**
     * @param rad
     * @return degree
     * Transforms an angle from rad to degree
     */
    final public static double rad2degree(double rad)
    {
		return rad*RADDEGREEFACTOR;
	}
}
