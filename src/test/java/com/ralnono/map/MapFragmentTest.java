/*
 * Checks MapFragment as the link between a map view and its host activity. Every notify call on
 * the view ends up as a callback recorded by the example activity. A host without the listener
 * interface still gets a working map. removeListener and setListener change where callbacks go.
 * Pausing and resuming the activity stops and restarts drawing and drops the loaded tiles. Each
 * test that shows a surface destroys it at the end so no drawing runs on afterwards.
 */
package com.ralnono.map;

import static com.ralnono.map.MapStartTest.received;
import static com.ralnono.map.MapStartTest.showReady;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.ralnono.init.InitProvider;
import com.ralnono.map.example.MapExample;
import com.ralnono.map.example.MapExampleActivity;
import com.ralnono.map.render.EZoneAction;
import com.ralnono.map.tile.MapTile;
import com.ralnono.map.tile.TileCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.ref.Reference;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** MapFragment relays the map callbacks, and it starts and stops rendering with its lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {

	/** A host that does not implement IMapListener. */
	public static class PlainActivity extends FragmentActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// commitNow adds the fragment at once, so the test can find it by its tag right after
			// setup.
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MapFragment(), "2d").commitNow();
		}
	}

	@Test
	public void everyCallbackReachesTheActivity() throws Exception {
		MapExampleActivity activity = MapExample.start(MapExample.copySample(), null, "2d").get();
		MapExample.Screen screen = showReady(activity);
		MapView view = activity.getMapFragment().getMapView();

		// This zoom is what produces the expected onZoomEnd(2).
		view.zoom(2, false);
		view.notifyMapInitFailed("failed");
		view.notifyMapChanged(20, "Sample site");
		view.notifyMapMoved();
		view.notifyMapClicked();
		view.notifyZoneClicked(101, EZoneAction.DISPLAY_CHILD_MAP, "21");
		view.notifyMapReleased();
		String[] expected = { "onZoomEnd(2)", "onMapInitFailed(failed)", "onMapChanged(20, Sample site)", "onMapMoved()",
				"onMapClicked()", "onZoneClicked(101, DISPLAY_CHILD_MAP, 21)", "onMapReleased()" };
		for (String callback : expected) {
			// Callbacks may arrive asynchronously, so each one is waited for in turn.
			assertTrue(callback, MapExample.idleUntil(() -> received(activity, callback), 10000));
		}
		((Map2DView) view).surfaceDestroyed(screen);
	}

	@Test
	public void hostWithoutListenerStillGetsItsMap() throws Exception {
		// No example activity loads the data here, so the sample is initialised through
		// InitProvider before the plain activity is built.
		InitProvider.getInstance().init(MapExample.copySample(), null);
		PlainActivity activity = Robolectric.buildActivity(PlainActivity.class).setup().get();
		MapFragment fragment = (MapFragment) activity.getSupportFragmentManager().findFragmentByTag("2d");
		MapView view = fragment.getMapView();
		MapExample.Screen screen = MapExample.showSurface(view);
		assertTrue(MapExample.idleUntil(view::isMapViewReady, 20000));

		// With no listener behind the fragment, these calls must not throw, and onMapChanged(21)
		// does not switch the view: it is still on map 20 after more frames.
		fragment.onMapInitFailed("failed");
		fragment.onMapChanged(21, "Sample building");
		fragment.onMapMoved();
		fragment.onMapClicked();
		fragment.onZoneClicked(101, EZoneAction.DISPLAY_CHILD_MAP, "21");
		fragment.onZoomEnd(2);
		fragment.onMapReleased();
		MapExample.drawFrames(view, screen, 3);
		assertEquals(20, view.getMapId());
		((Map2DView) view).surfaceDestroyed(screen);
	}

	@Test
	public void removeListenerStopsAndSetListenerRedirects() throws Exception {
		MapExampleActivity activity = MapExample.start(MapExample.copySample(), null, "2d").get();
		MapExample.Screen screen = showReady(activity);
		MapView view = activity.getMapFragment().getMapView();

		view.removeListener();
		view.notifyMapInitFailed("removed");
		assertFalse(received(activity, "onMapInitFailed(removed)"));

		final List<String> other = new ArrayList<String>();
		// A dynamic proxy implements IMapListener by recording each call as its method name and
		// arguments, such as onZoomEnd[2]; the list is locked because calls may come from another
		// thread.
		IMapListener listener = (IMapListener) Proxy.newProxyInstance(IMapListener.class.getClassLoader(),
				new Class<?>[] { IMapListener.class }, (proxy, method, args) -> {
					synchronized (other) {
						other.add(method.getName() + Arrays.toString(args));
					}
					return null;
				});
		view.setListener(listener);
		view.notifyMapInitFailed("redirected");
		view.zoom(2, false);
		// The zoom's onZoomEnd arrives asynchronously, so the test waits for it before reading the
		// list without waiting.
		assertTrue(MapExample.idleUntil(() -> { synchronized (other) { return other.contains("onZoomEnd[2]"); } }, 10000));
		assertTrue(other.contains("onMapInitFailed[redirected]"));
		assertFalse(received(activity, "onMapInitFailed(redirected)"));
		assertFalse(received(activity, "onZoomEnd(2)"));
		// the view holds its listener weakly
		Reference.reachabilityFence(listener);
		((Map2DView) view).surfaceDestroyed(screen);
	}

	@Test
	public void renderingFollowsReadyPauseAndResume() throws Exception {
		ActivityController<MapExampleActivity> controller = MapExample.start(MapExample.copySample(), null, "2d");
		MapView view = controller.get().getMapFragment().getMapView();
		// Before a surface is shown, rendering has not started even after 300 ms.
		MapExample.idleUntil(() -> false, 300);
		assertFalse(view.isRendering());

		MapExample.Screen screen = MapExample.showSurface(view);
		assertTrue(MapExample.idleUntil(() -> view.isMapViewReady() && view.isRendering(), 20000));
		assertTrue(MapExample.idleUntil(() -> {
			// The key matches the tile getTile(20, 1, 0, 0, true) is asked for below.
			MapTile t = TileCache.getInstance().get("20_1_0_0");
			return t != null && t.hasBitmap();
		}, 10000));
		MapTile tile = TileCache.getInstance().get("20_1_0_0");

		// Pausing stops rendering, empties the tile cache and drops the tile's bitmap, so the
		// repository no longer returns it.
		controller.pause();
		assertFalse(view.isRendering());
		assertEquals(0, TileCache.getInstance().size());
		assertNull(tile.getBitmap());
		assertNull(view.tileRepository.getTile(20, 1, 0, 0, true));

		MapExample.idleUntil(() -> false, 400);
		int posted = screen.posted();
		MapExample.idleUntil(() -> false, 400);
		// While paused, nothing is posted to the surface over 400 ms.
		assertEquals(posted, screen.posted());

		controller.resume();
		assertTrue(view.isRendering());
		assertTrue(MapExample.idleUntil(() -> screen.posted() > posted + 2, 10000));
		// Screen (100, 300) lies in zoom-1 tile (0, 0), whose sample colour is rgb(255, 0, 0), so
		// red there shows the tile was loaded again.
		assertTrue(MapExample.idleUntil(() -> screen.frame().getPixel(100, 300) == Color.RED, 10000));
		((Map2DView) view).surfaceDestroyed(screen);
	}
}
