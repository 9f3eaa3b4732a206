/*
 * Checks how a 2D map view draws, touches, orders and removes an app's own objects. Marker paints
 * a square, keeps the last square it drew and how often it drew, and hit-tests touches against
 * that square. The tests therefore wait for a frame that shows a marker before touching it. The
 * listener writes each click or release into heard as "clicked|released id zone", and the
 * assertions compare that list. drawnAgain tells whether an object still takes part in drawing
 * after an add, a remove, a disable or a priority change.
 */
package com.ralnono.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.ralnono.common.IMapData;
import com.ralnono.common.IZone;
import com.ralnono.common.rendertouch.ERenderMode;
import com.ralnono.common.rendertouch.ETouchObjectResult;
import com.ralnono.common.rendertouch.GenericRenderer;
import com.ralnono.common.rendertouch.IRTO;
import com.ralnono.common.rendertouch.IRTOListener;
import com.ralnono.common.rendertouch.ISObject3D;
import com.ralnono.common.rendertouch.Touch;
import com.ralnono.map.example.MapExample;
import com.threed.jpct.World;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * An app's own rendered objects (RTOs) on a 2D map. Map 20 opens centred on (512, 384) at zoom 1
 * (scale 4), so a map unit is half a pixel: unit (512, 384) is the screen centre (240, 400) and
 * zone 104 (centre 650, 650) is at (309, 533).
 */
@RunWith(RobolectricTestRunner.class)
public class MapViewRTOTest extends MapTestBase {

	/** An app's marker: a 20-pixel square of its colour at its map position, or at its zone. */
	public static class Marker implements IRTO {
		/**
		 * mapId, x and y are map units. The view draws the marker only while its map is the
		 * current one.
		 */
		final int id, mapId, x, y, color;
		PointF zoneOffset = new PointF();
		/**
		 * Written on the draw thread and read on the touch path, hence volatile. It stays null
		 * until the first draw, so a touch that comes earlier never hits.
		 */
		volatile Rect drawn;
		/**
		 * A running count that drawnAgain compares before and after letting frames post.
		 */
		volatile int draws;
		boolean pressed, freed;

		Marker(int id, int mapId, int x, int y, int color) {
			this.id = id; this.mapId = mapId; this.x = x; this.y = y; this.color = color;
		}

		@Override public int getMapID() { return mapId; }
		@Override public int getRtoID() { return id; }
		@Override public void setZoneOffset(PointF offset) { zoneOffset = offset; }
		@Override public PointF getZoneOffset() { return zoneOffset; }
		@Override public IRTO cloneRTO() { return null; }
		@Override public void setRenderMode(ERenderMode mode) { }
		@Override public void setResources(Resources resources) { }
		@Override public void draw3D(World world, IMapData map, double scale, float alpha) { }
		@Override public ISObject3D get3DObject() { return null; }
		@Override public void freeResources() { freed = true; }

		@Override
		public void draw(Canvas canvas, double scale, Point offset, float alpha) {
			// Converts map units to pixels. For a marker at unit (0, 0), only offset and
			// zoneOffset place it. For example, zone 104 shows at (309, 533), and with a (30, 0)
			// zone offset the first test finds the square at (339, 533).
			int cx = (int) (offset.x + x * scale + zoneOffset.x), cy = (int) (offset.y + y * scale + zoneOffset.y);
			// Rect.contains excludes the right and bottom edges, so a hit lands within cx-10..cx+9
			// and cy-10..cy+9.
			Rect r = new Rect(cx - 10, cy - 10, cx + 10, cy + 10);
			Paint paint = new Paint();
			paint.setColor(color);
			canvas.drawRect(r, paint);
			drawn = r;
			draws++;
		}

		@Override
		public ETouchObjectResult onTouchDown(Touch touch) {
			Rect r = drawn;
			// Tests the touch against the square of the last frame, not against the map position.
			pressed = r != null && r.contains(touch.getPosition().x, touch.getPosition().y);
			return pressed ? ETouchObjectResult.RESULT_CONSUME : ETouchObjectResult.RESULT_NOTHING;
		}

		@Override
		public ETouchObjectResult onTouchMove(Touch touch) {
			// Moves are consumed only for a press that began on the square.
			return pressed ? ETouchObjectResult.RESULT_CONSUME : ETouchObjectResult.RESULT_NOTHING;
		}

		@Override
		public ETouchObjectResult onTouchUp(Touch touch) {
			// Clearing pressed means an up without a matching down on the square returns
			// RESULT_NOTHING.
			boolean was = pressed;
			pressed = false;
			return was ? ETouchObjectResult.RESULT_NOTIFY_CONSUME : ETouchObjectResult.RESULT_NOTHING;
		}

		@Override public ETouchObjectResult onTouchPointerDown(Touch touch) { return ETouchObjectResult.RESULT_NOTHING; }
		@Override public ETouchObjectResult onTouchPointerUp(Touch touch) { return ETouchObjectResult.RESULT_NOTHING; }
	}

	/** Another app class: it gets its own renderer. */
	public static class Badge extends Marker {
		Badge(int id, int mapId, int x, int y, int color) { super(id, mapId, x, y, color); }
	}

	/**
	 * Entries use "-" when the object was added without a zone.
	 */
	private final List<String> heard = new ArrayList<String>();
	private final IRTOListener listener = new IRTOListener() {
		@Override public void onRTOClicked(IRTO rto, IZone zone) { heard.add("clicked " + rto.getRtoID() + " " + (zone == null ? "-" : zone.getID())); }
		@Override public void onRTOReleased(IRTO rto, IZone zone) { heard.add("released " + rto.getRtoID() + " " + (zone == null ? "-" : zone.getID())); }
	};

	private boolean frameShows(int x, int y, int color) throws InterruptedException {
		// Polls copies of the latest frame for up to 10 s while idling the main looper.
		return MapExample.idleUntil(() -> screen.frame().getPixel(x, y) == color, 10000);
	}

	/** Lets some frames draw and tells whether the marker was drawn in them. */
	private boolean drawnAgain(Marker m) throws InterruptedException {
		// drawFrames waits for five more posted frames. If the count stays the same, the marker
		// was skipped in all of them.
		int before = m.draws;
		MapExample.drawFrames(view, screen, 5);
		return m.draws > before;
	}

	@Test
	public void zoneObjectIsDrawnAtItsZoneAndTapped() throws Exception {
		// At unit (0, 0), the marker's drawn place comes only from zone 104 and the (30, 0)
		// offset.
		Marker marker = new Marker(1, 20, 0, 0, Color.MAGENTA);
		assertTrue(view.addRTOInZone(104, marker, new PointF(30, 0)));
		view.setRTOListener(listener, Marker.class);

		// 309 + 30 = 339, the centre of the square drawn beside zone 104.
		assertTrue(frameShows(309 + 30, 533, Color.MAGENTA));
		tap(309 + 30, 533);
		assertEquals("[clicked 1 104]", heard.toString());
	}

	@Test
	public void onlyObjectsOfTheCurrentMapAreDrawnWhileEnabled() throws Exception {
		Marker here = new Marker(1, 20, 512, 384, Color.MAGENTA);
		Marker elsewhere = new Marker(2, 21, 512, 384, Color.CYAN);
		view.addRTO(here);
		view.addRTO(elsewhere);
		view.setRTOListener(listener, Marker.class);
		// Both markers sit at unit (512, 384), the screen centre (240, 400). Only the one on map
		// 20 shows.
		assertTrue(frameShows(240, 400, Color.MAGENTA));
		assertFalse(drawnAgain(elsewhere));

		// a move between down and up releases the object instead of clicking it
		touch(MotionEvent.ACTION_DOWN, 0, 240, 400);
		// Moves 20 pixels on each axis while the marker holds the press.
		touch(MotionEvent.ACTION_MOVE, 20, 260, 420);
		touch(MotionEvent.ACTION_UP, 40, 260, 420);
		// Only a release is heard, with "-" because the marker was not added to a zone.
		assertEquals("[released 1 -]", heard.toString());

		// With touch disabled, the next tap on the marker adds nothing to heard.
		view.setTouchEnabled(Marker.class, false);
		tap(240, 400);
		assertEquals("[released 1 -]", heard.toString());
		// With display disabled, the marker stops drawing too.
		view.setDisplayEnabled(Marker.class, false);
		assertFalse(drawnAgain(here));
	}

	@Test
	public void priorityOrdersDrawingAndTouch() throws Exception {
		view.addRTO(new Marker(1, 20, 512, 384, Color.MAGENTA));
		view.addRTO(new Badge(2, 20, 512, 384, Color.CYAN));
		view.setRTOListener(listener, Marker.class);
		view.setRTOListener(listener, Badge.class);
		// the later class got the higher priority: drawn on top, offered the touch first
		assertTrue(frameShows(240, 400, Color.CYAN));
		tap(240, 400);
		// A priority of 100 lifts Marker above Badge, for drawing and for the next tap.
		view.setPriority(Marker.class, 100);
		assertTrue(frameShows(240, 400, Color.MAGENTA));
		tap(240, 400);
		// The first tap reached Badge 2 and the second reached Marker 1. A consumed touch is not
		// passed on to the object below.
		assertEquals("[clicked 2 -, clicked 1 -]", heard.toString());
	}

	@Test
	public void removalsTakeObjectsOff() throws Exception {
		Marker free = new Marker(1, 20, 512, 384, Color.MAGENTA);
		Marker inZone = new Marker(2, 20, 0, 0, Color.MAGENTA);
		Marker inCleared = new Marker(3, 20, 0, 0, Color.MAGENTA);
		Marker kept = new Marker(4, 20, 0, 0, Color.MAGENTA);
		Badge badge = new Badge(5, 20, 512, 384, Color.CYAN);
		view.addRTO(free);
		view.addRTOInZone(104, inZone);
		view.addRTOInZone(101, inCleared);
		view.addRTOInZone(104, kept);
		view.addRTO(badge);
		view.setRTOListener(listener, Badge.class);
		view.removeRTO(free);
		view.removeRTOFromZone(104, inZone);
		view.clearZone(101);
		// Returns false because setRTOListener already gave Badge a renderer.
		assertFalse(view.addRenderer(new GenericRenderer(Badge.class)));
		view.clearRenderer(Badge.class);
		// Clearing a renderer frees the objects it holds.
		assertTrue(badge.freed);
		for (Marker m : new Marker[] {free, inZone, inCleared, badge}) {
			assertFalse(drawnAgain(m));
		}
		// Removing inZone from zone 104 leaves kept in that zone, still drawing.
		assertTrue(drawnAgain(kept));
		// Drops every renderer, so zone objects stop drawing as well.
		view.clearRenderers();
		assertFalse(drawnAgain(kept));

		// a dropped renderer neither draws nor hears touches, and its class may get a new one
		Badge other = new Badge(6, 20, 512, 384, Color.CYAN);
		view.addRTO(other);
		// Adding an object after clearRenderers has it drawing again.
		assertTrue(drawnAgain(other));
		view.removeRenderer(Badge.class);
		assertFalse(drawnAgain(other));
		// The tap lands on where other was drawn, yet nothing is heard, since its renderer and the
		// listener set on it are gone.
		tap(240, 400);
		assertEquals("[]", heard.toString());
		// With Badge's renderer removed, a new one for the class is accepted.
		assertTrue(view.addRenderer(new GenericRenderer(Badge.class)));
	}
}
