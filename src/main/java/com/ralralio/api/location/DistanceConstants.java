package com.ralralio.api.location;

/**
 * Earth radii in meters, shared by the classes that implement this interface.
 */
public interface DistanceConstants
{
  /**  Approximate radius of the earth in meters */
  public static final double MEANRADIUS = 6371000;
  /** Radius of the equator earth (high sea level) in meters */
  public static final double EQUATORRADIUS = 6378137;
  
  public static final double EQUATORRADIUS_POW2 = EQUATORRADIUS*EQUATORRADIUS;
  
  /** Radius of the poles (high sea level) in meters */
  public static final double POLARRADIUS = 6356752.3;
  
  public static final double POLARRADIUS_POW2 = POLARRADIUS*POLARRADIUS;
  
  
    public static enum DISTANCEUNIT 
    {
    		/** 1 10^-6 m*/
    		MICROMETER (1e-6),
    		/** 1 10^-3 m*/
    		MILLIMETER (1e-3),
    		/** 1 10^-2 m*/
    		CENTIMETER (1e-2),
    		/** 1 10^-1 m*/
    		DECIMETER (1e-1),
    		/** 1 m*/
    		METER (1),
    		/** 1 10^3 m*/
    		KILOMETER (1e3),
    		/** 1 10^6 m*/
    		MEGAMETER (1e6),
    		/** 1 10^9 m*/
    		GIGAMETER (1e9),
    		/** 1 10^12 m*/
    		TERAMETER (1e12),
    		/** 1 mile = 1609.344 meters*/
    		MILE (1.609344e3),
    		/** 1 nautic mile = 1852 meters*/
    		NAUTICMILE (1.852e3),
    		/** 1 yard = 3 foot = 0.9144 meter */
    		YARD (0.9144),
    		/** 1 foot = 0.3048 meter */
    		FOOT (0.3048),
    		/** 1 inch = 1/12 feet = 0.0254 meter */
    		INCH (0.0254);
    	
    		/**
    		 * Factor that turns one unit of this kind into meters. Every conversion goes through
    		 * meters.
    		 */
    		private double toMeterFactor = 1;

    		private DISTANCEUNIT(double aMeterFactor)
    		{
    		    // A zero factor is replaced by 1e-64, so convertTo never divides by zero when this
    		    // unit is the target.
    		    if (aMeterFactor == 0)
    	    	    this.toMeterFactor = Math.pow(10, -64);
    		    else
    			    this.toMeterFactor = aMeterFactor;
    		}

    
    	
    		/**
    		 * Converts from this unit to targetUnit. For example, MILE.convertTo(2, KILOMETER) =
    		 * 1609.344 * 2 / 1000 = 3.218688.
    		 */
    		public double convertTo(double sourceDistance, DISTANCEUNIT targetUnit)
    		{
    		    return this.toMeterFactor*sourceDistance/targetUnit.toMeterFactor;
    		}
    }
  
}
