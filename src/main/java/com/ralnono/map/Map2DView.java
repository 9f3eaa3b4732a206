/*
 * Draws the 2D map onto a translucent surface from a background thread. surfaceCreated starts a
 * DrawThread. While rendering is on, that thread locks the holder's canvas, calls drawMap inside
 * synchronized(holder) and posts the canvas. drawMap shares rendererLock, mapDataManager,
 * renderers, mapSwitched and backgroundColor with MapView. It clears or fills the background,
 * refreshes the cached scale, sets the pivot, rotates the canvas and lets each renderer draw.
 * surfaceDestroyed stops and joins the thread before calling reset.
 */
package com.ralnono.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;

import com.ralnono.common.rendertouch.IRenderer;
import com.ralnono.common.utils.geom.PointD;
import com.ralnono.map.utils.CoordinateConverter;

/**
 * @opt attributes
 * @opt operations
 * @opt types
 * @stereotype widget 
 */
public class Map2DView extends MapView implements SurfaceHolder.Callback {

	private static final String TAG = "Map2DView";

	/**
	 * A new thread is created for each surface, so surfaceDestroyed must have joined the previous
	 * one before surfaceCreated overwrites this field.
	 */
	private DrawThread renderThread;
	
	public Map2DView(Context context) {
		super(context);
		initialize();
	}

	public Map2DView(Context context, AttributeSet attrs) { 
		super(context, attrs);
		initialize();
	}

	/**
	 * ZoomController.zoomOffset is static and Map3DView also sets it, so the view constructed last
	 * decides the offset for all of them. The translucent format lets a null background show
	 * through after drawMap clears to transparent.
	 */
	private void initialize() {
		Log.d(TAG, "Initializing Map2DView");
		ZoomController.zoomOffset = MapConstants.MAP_2D_VIRTUAL_ZOOM;
		SurfaceHolder holder = getHolder();
		holder.setFormat(PixelFormat.TRANSLUCENT);
		holder.addCallback(this);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		setViewSize(width, height);	
	}

	public void surfaceCreated(SurfaceHolder holder) {
		renderThread = new DrawThread(holder);
		renderThread.start();
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The draw thread is waited for, so that no frame it started runs while the map is reset.
		renderThread.stopRunning();
		try {
			renderThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		reset();
	}
	
	/**
	 * tryAcquire does not block. If another thread holds rendererLock, this pass draws nothing on
	 * the canvas and the thread moves on. The lock is released in finally only when it was taken.
	 * Exceptions are printed so one bad frame does not end the draw loop.
	 */
	private void drawMap(Canvas canvas) {
		boolean locked = false;
		try {
			locked = rendererLock.tryAcquire();
			if(locked) {
				// A null background clears pixels with PorterDuff CLEAR; any other value fills the
				// canvas with that color.
				if(backgroundColor == null) {
					canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				} else { 
					canvas.drawColor(backgroundColor);
				}

				PointD center = mapDataManager.getMapCenter();
				float zoom = mapDataManager.getZoomController().getZoom();
				
				// lastScale is recomputed only after a map switch or a zoom change, since a new
				// map can have a different scale at the same zoom. The first frame after a switch
				// resets mapSwitched.
				if (mapSwitched || zoom != mapDataManager.cachedZoom) {
					mapDataManager.lastScale = CoordinateConverter.getZoomScale(zoom, mapDataManager.getMapScale());
					mapSwitched = false;
					mapDataManager.cachedZoom = zoom;
				}

				// pivot is the map center in screen pixels at the current zoom, and each renderer
				// draws relative to it.
				Point screenCenterPoint = CoordinateConverter.mapToScreen(center, zoom);		        
				mapDataManager.pivot.set(screenCenterPoint.x, screenCenterPoint.y);

				final float rotationAngle = mapDataManager.getRotation();

				// The whole canvas is turned around the screen center (canvas.rotate takes
				// degrees). Every renderer below therefore draws in rotated space, and each still
				// receives the angle.
				if(rotationAngle != 0) {
					canvas.rotate(rotationAngle, CoordinateConverter.getScreenCenter().x, CoordinateConverter.getScreenCenter().y);
				} 

				// Renderers draw in list order, so later ones paint over earlier ones.
				for(IRenderer renderer : renderers) {
					renderer.setCurrentMap(mapDataManager.getMapData());
					renderer.draw(canvas, mapDataManager.lastScale, mapDataManager.pivot, rotationAngle);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if(locked) {
				rendererLock.release();
			}
		}		
	}
	
	/**
	 * running is volatile so that stopRunning, called from the surface callback, is seen by the
	 * loop.
	 */
	private class DrawThread extends Thread {
	    private SurfaceHolder holder;
		private volatile boolean running = true;

	    DrawThread(SurfaceHolder surfaceHolder) {
	        holder = surfaceHolder;
	    }
	    
	    public void stopRunning() {
		    running = false;  		
	    }
	    
	    @Override
	    public void run() {
	        Canvas c = null;
	        while(running) {
	        	// While rendering is off the thread polls every 300 ms without locking the canvas.
	        	// An interrupt during that sleep is printed and the loop goes on, so only
	        	// stopRunning ends it.
	        	if(isRendering()) {
		            try {
		                // A null canvas means the surface cannot be drawn now, and this pass is
		                // skipped.
		                c = holder.lockCanvas(null);
		                if(c != null) {
			            	synchronized (holder) {
			                    drawMap(c);
			                    // The 10 ms sleep comes before the canvas is posted and puts a
			                    // floor under the time per frame.
			                    Thread.sleep(10);
	                        }
		                }
		            } catch (Exception e) {
		     			com.ralnono.common.utils.Log.d("draw", "Error while drawing MapView", e);
		            }
		            finally {
		                // Posting in finally hands the canvas back to the holder even when drawing
		                // threw.
		                if (c != null && holder != null) {
		                    holder.unlockCanvasAndPost(c);
		                }
		            }	        	
	        	} 
	        	else {
	        		try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	        	}
	        }
	    }
	}
}
