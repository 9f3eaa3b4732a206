/*
 * Process-wide settings that other classes read directly, plus an easing table filled once when
 * the class loads; the non-final fields can be changed at run time.
 */
package com.ralnono.common;

/**
 * Settings shared by the libraries.
 */
public class CommonConstants {
	/** When false, maps flagged as debug maps stay hidden. */
	public static boolean DEBUG = false;

	/** Easing weights cos^2 over -PI/2..PI/2: a bell, low at both ends and high in the middle. */
	public static final double[] COS_SQUARE_THETA = new double[20];
	/** The sum of the weights. */
	public static final double COS_SQUARE_THETA_SUM;

	static {
		double sum = 0;
		for (int i = 0; i < COS_SQUARE_THETA.length; i++) {
			// Spreads theta evenly from -PI/2 to PI/2 with both ends included, in steps of PI/19
			// for 20 entries. Entries 0 and 19 are about 0, and entries 9 and 10, at ±PI/38, are
			// about 0.993.
			double theta = -Math.PI / 2 + Math.PI * i / (COS_SQUARE_THETA.length - 1);
			COS_SQUARE_THETA[i] = Math.cos(theta) * Math.cos(theta);
			sum += COS_SQUARE_THETA[i];
		}
		COS_SQUARE_THETA_SUM = sum;
	}

	/** Pixels a press may move on either axis and still be a click. */
	public static int CLICKABLE_ZONE_SIZE = 20;
}
