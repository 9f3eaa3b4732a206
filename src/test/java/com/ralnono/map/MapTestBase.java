/*
 * Gives each map test a running 2D example activity. Before each test it starts the activity on a
 * fresh temporary copy of the sample data, hands the view a Screen, waits for the map to be ready
 * and lets five frames post. After each test it destroys the surface, which stops the draw thread.
 * Subclasses drive gestures through touch and tap, which share downTime so that every event of one
 * gesture carries the same down time. They read the callbacks the activity recorded through
 * received and await.
 */
package com.ralnono.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.ralnono.common.utils.geom.Position;
import com.ralnono.map.example.MapExample;
import com.ralnono.map.example.MapExampleActivity;

import org.junit.After;
import org.junit.Before;

import java.time.Duration;

/**
 * Starts the example on a fresh copy of the sample (map 20 at (512, 384), zoom 1) with frames
 * drawing, as a device does, and stops the draw thread afterwards.
 */
public abstract class MapTestBase {
	protected MapExampleActivity activity;
	protected MapView view;
	protected MapExample.Screen screen;
	/**
	 * Set only by an ACTION_DOWN, so events sent before any DOWN carry a down time of 0.
	 */
	private long downTime;

	@Before
	public void startMap() throws Exception {
		// Mode "2d" makes the fragment's view a Map2DView, which stopMap relies on when it casts.
		activity = MapExample.start(MapExample.copySample(), "http://127.0.0.1:9/", "2d").get();
		view = activity.getMapFragment().getMapView();
		screen = MapExample.showSurface(view);
		// Fails the test if the view is not ready within 20 s of running the main looper.
		assertTrue("map ready", MapExample.idleUntil(view::isMapViewReady, 20000));
		MapExample.drawFrames(view, screen, 5);
	}

	@After
	public void stopMap() {
		((Map2DView) view).surfaceDestroyed(screen);
	}

	/** A finger event dt ms after the gesture's down; a DOWN starts a new gesture. */
	protected void touch(int action, long dt, float... xy) {
		if (action == MotionEvent.ACTION_DOWN) {
			downTime = SystemClock.uptimeMillis();
		}
		MapExample.touch(view, action, downTime, downTime + dt, xy);
	}

	/** A 50 ms tap, then 100 ms pass on the main looper's clock. */
	protected void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, 0, x, y);
		touch(MotionEvent.ACTION_UP, 50, x, y);
		// Advances the main looper's clock by 100 ms, so tasks the up delays for up to that long
		// have run before the next step.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	protected boolean received(String callback) {
		// Asks MapStartTest whether the activity recorded this callback string.
		return MapStartTest.received(activity, callback);
	}

	/** Waits, frames drawing, for the callback. */
	protected void await(String callback) throws InterruptedException {
		boolean arrived = MapExample.idleUntil(() -> received(callback), 15000);
		// The message turns the list into a string, so it takes the same lock that
		// MapExampleActivity.print holds while it appends.
		synchronized (activity.callbacks) {
			assertTrue(callback + " in " + activity.callbacks, arrived);
		}
	}

	protected void assertCenter(int mapId, double x, double y, double delta) {
		Position center = view.getScreenCenter();
		assertEquals(mapId, center.getMapID());
		assertEquals(x, center.getX(), delta);
		assertEquals(y, center.getY(), delta);
	}
}
