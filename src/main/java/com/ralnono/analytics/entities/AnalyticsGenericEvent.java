/*
 * A mutable event record. The type is fixed at construction, and both integers stay 0 until their
 * setters run. toString gives "type(int1, int2)", the form AnalyticsManager logs.
 */
package com.ralnono.analytics.entities;

/**
 * A usage event of a given type with two integer values.
 */
public class AnalyticsGenericEvent {
	private String type;
	private int int1;
	private int int2;

	public AnalyticsGenericEvent(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public int getInt1() {
		return int1;
	}

	public void setInt1(int int1) {
		this.int1 = int1;
	}

	public int getInt2() {
		return int2;
	}

	public void setInt2(int int2) {
		this.int2 = int2;
	}

	@Override
	public String toString() {
		return type + "(" + int1 + ", " + int2 + ")";
	}
}
