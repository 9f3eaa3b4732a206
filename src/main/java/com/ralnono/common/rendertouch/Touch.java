/*
 * Copies the pointer positions of a MotionEvent into whole-pixel points. Renderers may rotate
 * those points in place and add one 3D ray per pointer; the event itself is kept for callers that
 * need more.
 */
package com.ralnono.common.rendertouch;

import android.graphics.Point;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * A touch event with one screen point per pointer and, in 3D, one ray per pointer.
 */
public class Touch {
	private MotionEvent event;
	private List<Point> positions;
	private List<TouchRay> rays = new ArrayList<TouchRay>();

	public Touch(MotionEvent event) {
		this.event = event;
		positions = new ArrayList<Point>(event.getPointerCount());
		for (int i = 0; i < event.getPointerCount(); i++) {
			// The cast truncates toward zero, so 10.7 becomes 10.
			positions.add(new Point((int) event.getX(i), (int) event.getY(i)));
		}
	}

	public MotionEvent getEvent() {
		return event;
	}

	public List<Point> getPositions() {
		return positions;
	}

	public Point getPosition(int index) {
		return positions.get(index);
	}

	public Point getPosition() {
		return positions.get(0);
	}

	public boolean isMultiTouch() {
		return positions.size() > 1;
	}

	/**
	 * Turns every point by angleDeg degrees about (cx, cy).
	 */
	public void rotate(float angleDeg, float cx, float cy) {
		double rad = Math.toRadians(angleDeg);
		double cos = Math.cos(rad);
		double sin = Math.sin(rad);
		for (Point p : positions) {
			double dx = p.x - cx;
			double dy = p.y - cy;
			// Changes the points in place, rounding after the rotation. Example: (10, 0) about (0,
			// 0) by 90 degrees becomes (0, 10). Positive angles therefore turn from +x toward +y,
			// which is clockwise on a screen whose y axis points down.
			p.set((int) Math.round(cx + dx * cos - dy * sin), (int) Math.round(cy + dx * sin + dy * cos));
		}
	}

	public void addRay(TouchRay ray) {
		rays.add(ray);
	}

	public List<TouchRay> getTouchedRays() {
		return rays;
	}
}
