/*
 * Drives the map library as a device would, for the map tests and as a runnable test that renders
 * a frame. start launches MapExampleActivity with the data dir, maps URL and mode in its intent.
 * showSurface hands the created view a Screen, or makes the GL calls for a 3D view. drawFrames and
 * idleUntil then keep the main looper running while background threads draw. event and touch build
 * and dispatch finger MotionEvents. copySample gives each run its own writable data directory. run
 * chains these steps, writes the last 2D frame to a PNG and destroys the surface.
 */
package com.ralnono.map.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.ralnono.map.Map2DView;
import com.ralnono.map.Map3DView;
import com.ralnono.map.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Runs the example as a device would: it starts MapExampleActivity, hands the map view its surface,
 * lets frames draw and writes the last 2D frame to a PNG.
 * <pre>mvn test -Dtest=MapExample [-Dexample.dataDir=DIR] [-Dexample.mapsUrl=URL] [-Dexample.mode=2d|3d] [-Dexample.out=FILE]</pre>
 * Without a data dir, the sample data is copied to a temporary directory and used.
 */
@RunWith(RobolectricTestRunner.class)
public class MapExample {
	/**
	 * A 480 x 800 screen, so its centre pixel is (240, 400).
	 */
	public static final int WIDTH = 480;
	public static final int HEIGHT = 800;

	/**
	 * The surface a device gives a 2D view: a canvas over a screen-sized bitmap.
	 */
	public static class Screen implements SurfaceHolder {
		/**
		 * One bitmap serves every frame. Each lockCanvas wraps it in a new Canvas, so a new frame
		 * paints over the last.
		 */
		private final Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		/**
		 * Incremented by unlockCanvasAndPost and read from the test thread by drawFrames.
		 */
		private volatile int posted = 0;

		/** The frames posted so far. */
		public int posted() {
			return posted;
		}

		/** A copy of the last frame; the draw thread holds this holder while it draws. */
		public Bitmap frame() {
			synchronized (this) {
				// Copying while holding the holder's lock waits for a frame being drawn to finish.
				return bitmap.copy(Bitmap.Config.ARGB_8888, false);
			}
		}

		@Override public Canvas lockCanvas() { return new Canvas(bitmap); }
		@Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
		@Override public void unlockCanvasAndPost(Canvas canvas) { posted++; }
		@Override public Rect getSurfaceFrame() { return new Rect(0, 0, WIDTH, HEIGHT); }
		@Override public Surface getSurface() { return null; }
		@Override public void addCallback(Callback callback) { }
		@Override public void removeCallback(Callback callback) { }
		@Override public boolean isCreating() { return false; }
		@Override public void setType(int type) { }
		@Override public void setFixedSize(int width, int height) { }
		@Override public void setSizeFromLayout() { }
		@Override public void setFormat(int format) { }
		@Override public void setKeepScreenOn(boolean screenOn) { }
	}

	/** Starts the activity on the given data, as an app's launcher would. */
	public static ActivityController<MapExampleActivity> start(String dataDir, String mapsUrl, String mode) {
		// Robolectric's native runtime sets up its JNI class table on first use with a JNIEnv kept
		// in a global, so tile loader threads doing it at once can swap envs and abort the JVM
		// ("Class not found: java/nio/FloatBuffer"). One decode on this thread sets it up first.
		BitmapFactory.decodeFile("src/test/resources/sample/tiles/low/20/map20_0_0_0.3cm");
		Intent intent = new Intent()
				.putExtra(MapExampleActivity.EXTRA_DATA_DIR, dataDir)
				.putExtra(MapExampleActivity.EXTRA_MAPS_URL, mapsUrl)
				.putExtra(MapExampleActivity.EXTRA_MODE, mode);
		// setup() takes the activity through create, start, postCreate, resume and visible.
		return Robolectric.buildActivity(MapExampleActivity.class, intent).setup();
	}

	/** Hands the view its surface: the holder callbacks in 2D, the GL thread's first calls in 3D. */
	public static Screen showSurface(MapView view) {
		Screen screen = new Screen();
		// A 3D view receives null for the GL interface and config.
		if (view instanceof Map3DView) {
			((Map3DView) view).onSurfaceCreated(null, null);
			((Map3DView) view).onSurfaceChanged(null, WIDTH, HEIGHT);
		} else {
			((Map2DView) view).surfaceCreated(screen);
			((Map2DView) view).surfaceChanged(screen, 0, WIDTH, HEIGHT);
		}
		return screen;
	}

	/** Runs the main looper until the condition holds; false after the timeout. */
	public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		// Uses the wall clock, not the looper's. Each pass idles the main looper, then sleeps 10
		// ms so background threads can run.
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(10);
		}
		return false;
	}

	/** Lets the 2D draw thread post some frames, or makes the GL thread's frame calls in 3D. */
	public static void drawFrames(MapView view, Screen screen, int count) throws InterruptedException {
		if (view instanceof Map3DView) {
			for (int i = 0; i < count; i++) {
				((Map3DView) view).onDrawFrame(null);
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
		} else {
			// The target is fixed before waiting. The result of idleUntil is ignored, so after 10
			// s the method returns even if the frames never posted.
			final int target = screen.posted() + count;
			idleUntil(() -> screen.posted() >= target, 10000);
		}
	}

	/**
	 * The MotionEvent fingers make: xy holds x, y of each pointer, pointer i having id i. A
	 * pointer action takes its index in the action bits.
	 */
	public static MotionEvent event(int action, long downTime, long eventTime, float... xy) {
		// An odd-length xy drops its last value.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// After the coords come metaState 0, buttonState 0, precision 1 by 1, deviceId 0,
		// edgeFlags 0, a touchscreen source and flags 0.
		return MotionEvent.obtain(downTime, eventTime, action, count, properties, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	/** Gives the view that event through its touch listener. */
	public static boolean touch(View view, int action, long downTime, long eventTime, float... xy) {
		// Returns whether the view handled the event.
		return view.dispatchTouchEvent(event(action, downTime, eventTime, xy));
	}

	/** A fresh copy of the sample data dir. */
	public static String copySample() throws IOException {
		final Path from = Paths.get("src/test/resources/sample");
		final Path to = Files.createTempDirectory("ralnono-map");
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				// Resolves by string so paths from the source tree map into the temporary
				// directory.
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		return to.toString();
	}

	@Test
	public void run() throws Exception {
		String dataDir = System.getProperty("example.dataDir");
		// Defaults are a local maps URL, 2D mode and a PNG under target.
		String mapsUrl = System.getProperty("example.mapsUrl", "http://127.0.0.1:8000/");
		String mode = System.getProperty("example.mode", "2d");
		String out = System.getProperty("example.out", "target/map-example.png");

		MapExampleActivity activity = start(dataDir != null ? dataDir : copySample(), mapsUrl, mode).get();
		MapView view = activity.getMapFragment().getMapView();
		Screen screen = showSurface(view);
		if (!idleUntil(view::isMapViewReady, 20000)) {
			System.out.println("MapExample: the map did not get ready");
		}
		drawFrames(view, screen, 30);
		// The pause, then five more frames, give tiles loaded late a chance to appear in the saved
		// frame.
		Thread.sleep(500);
		drawFrames(view, screen, 5);
		if (!(view instanceof Map3DView)) {
			try (FileOutputStream png = new FileOutputStream(out)) {
				screen.frame().compress(Bitmap.CompressFormat.PNG, 100, png);
			}
			System.out.println("MapExample: last frame written to " + new File(out).getAbsolutePath());
		}
		// A condition that is never true just idles the main looper for 300 ms, so pending
		// callbacks land before printing.
		idleUntil(() -> false, 300);
		synchronized (activity.callbacks) {
			System.out.println("MapExample: callbacks " + activity.callbacks);
		}
		if (!(view instanceof Map3DView)) {
			// A draw thread left running would go on drawing tiles that later tests recycle.
			((Map2DView) view).surfaceDestroyed(screen);
		}
	}
}
