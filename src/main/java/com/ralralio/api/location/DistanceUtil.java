package com.ralralio.api.location;

/**
 *
 * Class for conducting approximate and accurate distance computations
 *
 */
public final class DistanceUtil implements DistanceConstants
{

	/**
	 * The approximate distance is used while both coordinate differences (in degree) stay within this threshold
	 */
	private final static double distanceThreshold = 0.449657934005;


	/**
	 * Both arrays are {latitude, longitude} in degrees. The flat approximation is used only while
	 * both differences are at most about 0.45 degrees; otherwise the spherical formula is used.
	 */
	public final static double getSpatialDistance(double[] latLongA, double[] latLongB, DISTANCEUNIT unit)
	{
        // the approximate approach is more efficient 
        // but only gives good results for short distances below ...
        // this_distance_threshold in degree latitude/longitude
        
        if (Math.abs(latLongA[0] - latLongB[0]) > distanceThreshold || Math.abs(latLongA[1] - latLongB[1]) > distanceThreshold)
        {
        	return getAccurateSpatialDistance(latLongA, latLongB, unit);
        }
        
        return getApproximateSpatialDistance(latLongA, latLongB, unit);
	}

	
	/**
	 * Approximate distance calculation using the pythagorean theorem
	 * 
	 * @param latLongA
	 * @param latLongB
	 * @return distance in given unit
	 */
	public static final double getApproximateSpatialDistance(double[] latLongA, double[] latLongB, DISTANCEUNIT unit)
	{
		
		// Midpoint latitude; 40 and 42 give 41.
		double reflat = Math.min(latLongA[0], latLongB[0]) + Math.abs(latLongA[0] - latLongB[0]) / 2.0;

		// one degree latitude is taken as 69.1 miles
		double d1 = (latLongA[0] - latLongB[0]) * 69.1;

		// one degree longitude is 69.1 miles scaled by the cosine of the reference latitude
		double d2 = latLongA[1] - latLongB[1];

		// A difference over 180 degrees crosses the antimeridian. 179 and -179 differ by 358,
		// which is replaced by 2. The sign is lost, but d2 is only squared.
		if (Math.abs(d2) > 180)
		{
			// we have to take the smaller arc
			d2 = 360 - Math.abs(d2);
		}

		// Longitude degrees shrink toward the poles: at 60 degrees, one degree is about 34.55
		// miles.
		d2 = d2 * 69.1 * Math.cos(CoordinateConverter.degree2rad(reflat));

		double distanceMiles = Math.sqrt(d1 * d1 + d2 * d2);
		
		// The distance is computed in miles and converted to the requested unit once, at the end.
		return DISTANCEUNIT.MILE.convertTo(distanceMiles, unit);
	}

	
	/**
	 * Calculates the distance betweeen two array of coordinates (Latitude,Longitude)
	 * 
	 * @param latLongA
	 *      coordinate of first location (Latitude,Longitude)
	 * @param latLongB
	 *      coordinate of second location (Latitude,Longitude)
	 * @return distance in given unit
	 */
	public final static double getAccurateSpatialDistance(double[] latLongA, double[] latLongB, DISTANCEUNIT unit)
	{
		
		// Spherical law of cosines: the central angle comes from acos(sin A sin B + cos A cos B
		// cos dLon), the sum capped at 1 so that rounding gives 0 for equal points.
		double radlatA = CoordinateConverter.degree2rad(latLongA[0]);

		double radlongA = CoordinateConverter.degree2rad(latLongA[1]);

		double radlatB = CoordinateConverter.degree2rad(latLongB[0]);

		double radlongB = CoordinateConverter.degree2rad(latLongB[1]);
		
		double p = Math.sin(radlatA) * Math.sin(radlatB);
		double q = Math.cos(radlatA) * Math.cos(radlatB) * Math.cos(radlongB - radlongA);
		
		double angle = Math.acos(Math.min(1.0, p + q));
		
		double reflat = Math.min(latLongA[0], latLongB[0]) + Math.abs(latLongA[0] - latLongB[0]) / 2.0;
		
		// The radius is already in the requested unit, so angle * radius needs no further
		// conversion.
		double radius = getEarthRadius(CoordinateConverter.degree2rad(reflat), unit);
		
		return angle * radius;
	}


	
	/**
	 * Function calculates the earth radius
	 * 
	 * @param unit Return radius in given unit
	 * @return the earth radius in given unit
	 */
	public final static double getEarthRadius(DISTANCEUNIT unit)
	{
		// Uses the fixed mean radius of 6371000 m; KILOMETER gives 6371.
		return DISTANCEUNIT.METER.convertTo(MEANRADIUS, unit);
	}

	
	/**
	 * Calculates the radius of the earth (=the ellipsoid) without influence of surface/elevation.
	 * 
	 * @param latitudeRad the reference latitude (latitude of the given position in radian)
	 * @param unit Return radius in given unit
	 * @return the radius of the earth in given unit
	 */
	public static final double getEarthRadius(double latitudeRad, DISTANCEUNIT unit)
	{
		// radius of the ellipsoid: sqrt(((a^2 cos)^2 + (b^2 sin)^2) / ((a cos)^2 + (b sin)^2))

		double a2 = EQUATORRADIUS_POW2;
		double b2 = POLARRADIUS_POW2;

		// At latitude 0 the formula reduces to the equator radius a. At pi/2 it reduces to the
		// polar radius b.
		double topbracket1 = a2 * Math.cos(latitudeRad);
		double topbracket2 = b2 * Math.sin(latitudeRad);

		double top = topbracket1 * topbracket1 + topbracket2 * topbracket2;

		double bottombracket1 = EQUATORRADIUS * Math.cos(latitudeRad);
		double bottombracket2 = Math.sin(latitudeRad) * POLARRADIUS;

		bottombracket1 *= bottombracket1;
		bottombracket2 *= bottombracket2;
		
		double bottom = bottombracket2 + bottombracket1;

		double radius = Math.sqrt(top / bottom);

		return DISTANCEUNIT.METER.convertTo(radius, unit);
	}

	/**
	 * @param miles
	 * @return kilometer
	 */
	public static final double milesToKilometer(double miles)
	{
		return DISTANCEUNIT.MILE.convertTo(miles, DISTANCEUNIT.KILOMETER);
	}

	/**
	 * @param miles
	 * @return meter
	 */
	public static final double milesToMeter(double miles)
	{
		return DISTANCEUNIT.MILE.convertTo(miles, DISTANCEUNIT.METER);
	}

	/**
	 * @param kilometer
	 * @return miles
	 */
	public static final double kilometerToMiles(double kilometer)
	{
		return DISTANCEUNIT.KILOMETER.convertTo(kilometer, DISTANCEUNIT.MILE);
	}

	/**
	 * @param meter
	 * @return miles
	 */
	public static final double meterToMiles(double meter)
	{
		return DISTANCEUNIT.METER.convertTo(meter, DISTANCEUNIT.MILE);
	}

	/**
	 * for testing purposes only
	 */
	public static final void main(String[] args)
	{
		System.out.println(milesToKilometer(1));
		System.out.println(kilometerToMiles(1));
		System.out.println(meterToMiles(100));
		System.out.println(getEarthRadius(90, DistanceConstants.DISTANCEUNIT.METER));

		double start[] = new double[] { 40.722291, -73.997115 };

		double end[] = new double[] { 40.722291, -72.997115 };
				
        double distance = getAccurateSpatialDistance(start, end, DistanceConstants.DISTANCEUNIT.METER);

		System.out.println(distance);
	}
}
