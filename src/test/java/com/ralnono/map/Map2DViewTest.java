/*
 * Checks the pixels the 2D map view draws for the sample root map. Each test calls open first,
 * which starts the example activity in 2D mode, gives the view a test surface and waits until the
 * view is ready. It then calls show, which polls frames until the given pixels carry the expected
 * colours. Expected colours come from tile(), which rebuilds each sample tile's colour from its
 * zoom and indices, or from the grey map background. stopDrawing destroys the surface after each
 * test so no drawing goes on into the next one.
 */
package com.ralnono.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.ralnono.common.utils.geom.Position;
import com.ralnono.map.example.MapExample;
import com.ralnono.map.example.MapExampleActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What the 2D view draws on its surface for the sample root map 20 (scale 4, opens at map
 * units (512, 384) on zoom 1, i.e. zoom-1 pixel (256, 192) on the screen centre (240, 400)).
 */
@RunWith(RobolectricTestRunner.class)
public class Map2DViewTest {
	private static final String NO_SERVER = "http://127.0.0.1:1/";
	/**
	 * The map background drawn outside the tiles; the last test clears the map colour in the
	 * database and expects transparent pixels there instead.
	 */
	private static final int GREY = Color.rgb(0xDD, 0xDD, 0xDD);

	private Map2DView view;
	private MapExample.Screen screen;

	/** The colour of sample tile (x, y) of map 20 at a zoom level, as README.md describes it. */
	static int tile(int zoom, int x, int y) {
		int[] rgb = new int[3];
		// One channel is the main one, chosen by (zoom + 20) mod 3; on zoom 1 that is 21 mod 3 =
		// 0, red.
		int main = (zoom + 20) % 3;
		int other = 0;
		for (int i = 0; i < 3; i++) {
			// The main channel takes 255 where x + y is even and 160 otherwise; the first other
			// channel takes 64 * x and the second 64 * y. Example: tile(1, 1, 0) is rgb(160, 64,
			// 0) and tile(1, 1, 1) is rgb(255, 64, 64).
			rgb[i] = i == main ? ((x + y) % 2 == 0 ? 255 : 160) : 64 * (other++ == 0 ? x : y);
		}
		return Color.rgb(rgb[0], rgb[1], rgb[2]);
	}

	private void open(String dataDir) throws Exception {
		// Blocks until the activity is created, then waits up to 20 seconds for isMapViewReady and
		// fails if it never comes.
		MapExampleActivity activity = MapExample.start(dataDir, NO_SERVER, "2d").get();
		view = (Map2DView) activity.getMapFragment().getMapView();
		screen = MapExample.showSurface(view);
		assertTrue(MapExample.idleUntil(view::isMapViewReady, 20000));
	}

	/** Waits for a frame showing each (x, y, colour) triple, then checks them on the last frame. */
	private void show(int... xyc) throws Exception {
		// The wait's result is ignored: on timeout the assertions below still run on the latest
		// frame and name the first wrong pixel, with colours in hex.
		MapExample.idleUntil(() -> {
			Bitmap frame = screen.frame();
			for (int i = 0; i < xyc.length; i += 3) {
				if (frame.getPixel(xyc[i], xyc[i + 1]) != xyc[i + 2]) {
					return false;
				}
			}
			return true;
		}, 20000);
		Bitmap frame = screen.frame();
		for (int i = 0; i < xyc.length; i += 3) {
			assertEquals("pixel (" + xyc[i] + ", " + xyc[i + 1] + ")",
					Integer.toHexString(xyc[i + 2]), Integer.toHexString(frame.getPixel(xyc[i], xyc[i + 1])));
		}
	}

	@After
	public void stopDrawing() {
		// Both may be null if the test failed inside open before they were set.
		if (view != null && screen != null) {
			view.surfaceDestroyed(screen);
		}
	}

	@Test
	public void drawsTheLevelTilesAroundTheCentreOnTheMapColour() throws Exception {
		open(MapExample.copySample());
		// Zoom-1 tile (0, 0) spans screen x -16..239, y 208..463; the map ends at y 719.
		show(400, 600, tile(1, 1, 1), 100, 300, tile(1, 0, 0), 239, 208, tile(1, 0, 0), 240, 300, tile(1, 1, 0),
				100, 463, tile(1, 0, 0), 100, 464, tile(1, 0, 1), 100, 207, GREY, 240, 720, GREY);
	}

	@Test
	public void rotateAngleTurnsThePictureAboutTheScreenCentre() throws Exception {
		open(MapExample.copySample());
		show(400, 600, tile(1, 1, 1));
		view.rotateAngle(90, false);
		// A quarter turn clockwise about (240, 400): screen (300, 250) shows what (90, 340) showed.
		show(300, 250, tile(1, 0, 0), 150, 300, tile(1, 0, 1), 420, 300, tile(1, 0, 0), 240, 700, GREY);
	}

	@Test
	public void zoomAndCenterMapBringOtherTiles() throws Exception {
		open(MapExample.copySample());
		show(400, 600, tile(1, 1, 1));
		// Map units (200, 100) on the centre: zoom-1 pixel (100, 50).
		view.centerMap(new Position(20, 200, 100), false);
		// Zoom-1 pixel (100, 50) is now at screen (240, 400), so screen (400, 400) is pixel (260,
		// 50), in tile (1, 0), and (240, 700) is pixel (100, 350), in tile (0, 1).
		show(240, 700, tile(1, 0, 1), 240, 400, tile(1, 0, 0), 400, 400, tile(1, 1, 0));
		// Zoom 2 shows zoom-2 tiles (0..1, 0..1): the same tile numbers as on zoom 1.
		view.zoom(2, false);
		// The centre becomes zoom-2 pixel (200, 100): screen (300, 500) is pixel (260, 200), in
		// tile (1, 0), and (100, 100) is pixel (60, -200), above the map.
		show(300, 500, tile(2, 1, 0), 100, 500, tile(2, 0, 0), 100, 100, GREY);
		// Zoom 4 is past the data (2 + virtual 2): zoom-2 tiles drawn four times as large.
		view.zoom(4, false);
		// Each zoom-2 pixel now covers four screen pixels: screen (470, 400) is zoom-2 x 200 + 230
		// / 4 = 257.5, in tile 1, and (240, 10) is y 100 - 97.5 = 2.5, still in tile row 0.
		show(470, 400, tile(2, 1, 0), 200, 400, tile(2, 0, 0), 240, 10, tile(2, 0, 0));
		// Back on zoom 2 about map units (900, 900): tile (3, 3) in the middle, the map edge at x 364.
		view.zoom(2, false);
		view.centerMap(new Position(20, 900, 900), false);
		// At scale 4 and zoom 2 a map unit is one pixel, so screen (100, 200) is unit (760, 700),
		// in tile (2, 2), and the 1024-unit edge falls at screen x 240 + 124 = 364.
		show(240, 400, tile(2, 3, 3), 100, 200, tile(2, 2, 2), 400, 400, GREY);
	}

	@Test
	public void noMapColourLeavesTheRestTransparent() throws Exception {
		String dataDir = MapExample.copySample();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(dataDir + "/mapdata/ralnono.db", null, SQLiteDatabase.OPEN_READWRITE);
		// Editing the copied database before open makes the view start with no map colour.
		db.execSQL("UPDATE Map SET backgroundColor = NULL WHERE id = ?", new Object[] { 20 });
		db.close();
		open(dataDir);
		show(400, 600, tile(1, 1, 1));
		// Paint the surface over, as a previous frame could have: the next frame clears it.
		synchronized (screen) {
			// After this black fill, only a frame that clears the canvas can make (240, 100)
			// transparent again.
			screen.lockCanvas().drawColor(Color.BLACK);
		}
		show(240, 100, Color.TRANSPARENT, 100, 300, tile(1, 0, 0), 240, 760, Color.TRANSPARENT);
	}
}
