/*
 * SI prefix multipliers as double constants. As interface fields they are implicitly public static
 * final, so an implementing class can use them unqualified. The five smallest are computed with
 * Math.pow when the interface is initialized; the rest are literals.
 */
package com.ralralio.api.location;

public interface SI {

	/** 1 10^-18 */
	double ATTO = Math.pow(10, -18);

	/** 1 10^9 */
	double GIGA = 1e9;

	/** 1 10^3 */
	double KILO = 1e3;

	/** 1 10^-9 */
	double NANO = 1e-9;

	/** 1 10^-12 */
	double PICO = Math.pow(10, -12);

	/** 1 10^-6 */
	double MICRO = 1e-6;

	/** 1 10^6 */
	double MEGA = 1e6;

	/** 1 10^-3 */
	double MILLI = 1e-3;

	/** 1 10^-15 */
	double FEMTO = Math.pow(10, -15);

	/** 1 10^-21 */
	double ZEPTO = Math.pow(10, -21);

	/** 1 10^-24 */
	double YOCTO = Math.pow(10, -24);

	/** 1 10^12 */
	double TERA = 1e12;

	/** 1 10^-2 */
	double CENTI = 1e-2;

	/** 1 10^-1 */
	double DECI = 1e-1;

	/** 1 10^15 */
	double PETA = 1e15;

	/** 1 10^21 */
	double ZETTA = 1e21;

	/** 1 10^24 */
	double YOTTA = 1e24;

	/** 1 10^2 */
	double HECTO = 1e2;

	/** 1 10^18 */
	double EXA = 1e18;

	/** 1 10^1 */
	double DECA = 1e1;
}
