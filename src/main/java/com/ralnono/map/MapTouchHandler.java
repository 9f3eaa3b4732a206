/*
 * Takes Android touch events for a map view and offers each one to a priority-sorted list of
 * renderers until one of them consumes it. Each event is first turned into a Touch whose positions
 * are rotated back by the view's rotation; in 3D mode it also carries a world-space ray per
 * pointer. A single-permit semaphore keeps registration, sorting and dispatch from touching the
 * renderer list at the same time. attach() must be called before touches arrive.
 */
package com.ralnono.map;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.ralnono.common.rendertouch.IRenderer;
import com.ralnono.common.rendertouch.Touch;
import com.ralnono.common.rendertouch.TouchRay;
import com.ralnono.map.render.PriorityComparator;
import com.ralnono.map.utils.CoordinateConverter;
import com.threed.jpct.Interact2D;
import com.threed.jpct.SimpleVector;

import java.util.Collections;
import java.util.LinkedList;
import java.util.concurrent.Semaphore;

public class MapTouchHandler implements View.OnTouchListener {

    private final static String TAG = MapTouchHandler.class.getSimpleName();

    /**
     * The map view to handle touch events
     */
    private MapView mapView;
    /**
     * One permit, so it acts as a mutex around the renderers list.
     */
    private Semaphore lock = new Semaphore(1);
    
    // Keep track of drawables
    LinkedList<IRenderer> renderers = new LinkedList<IRenderer>();
    PriorityComparator rendererComparator = new PriorityComparator();
	/**
	 * First-pointer position from the previous event; move events are dispatched only once it has
	 * been set.
	 */
	Point lastTouchPoint;

    /**
     * Needed before the first touch, since onTouch and buildTouch dereference mapView.
     */
    public void attach(Context context, MapView map) {
        mapView = map;
    }

    @SuppressWarnings({"unchecked"})
    public void addRenderer(IRenderer toAdd) {
       try {
    	   lock .acquire();
			if(!renderers.contains(toAdd)) {
				renderers.add(toAdd);
				Collections.sort(renderers,rendererComparator);
			}
       } catch (InterruptedException e) {
           e.printStackTrace();
       } finally {
           lock.release();
       }
    }
    
    /**
     * Re-sorts under the lock, for when renderer priorities change after they were added.
     */
    public void sortRenderers(){
    	try {
    		lock .acquire();
			Collections.sort(renderers,rendererComparator);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			lock.release();
		}
    }

    /**
     * In 3D, one normalized ray per pointer runs from the camera position through that pointer's
     * screen point. The rays use the unrotated coordinates, because the positions are rotated
     * afterwards. The positions are then turned by the negative view rotation about the screen
     * center; a view rotated 30° has its touch points turned by -30°.
     */
    private Touch buildTouch(MotionEvent event) {
        Touch touch = new Touch(event);
        float rotation = mapView.getRotationAngle();
        if(mapView.isMap3D()) {
            Map3DView map3D = (Map3DView)mapView;
            for(int i=0; i<touch.getPositions().size(); i++) {
                Point position = touch.getPosition(i);
                com.threed.jpct.SimpleVector vector = Interact2D.reproject2D3DWS(map3D.getCamera(), map3D.getFrameBuffer(), position.x, position.y).normalize();
                touch.addRay(new TouchRay(map3D.getCamera().getPosition(), vector));
            }
        }
        if(rotation != 0) {
            touch.rotate(-rotation, CoordinateConverter.getScreenCenter().x, CoordinateConverter.getScreenCenter().y);
        }
        return touch;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
		//First check if map is loaded
		if(!mapView.isRendering()){ return false; }

        if(mapView.isMap3D()) {
            Map3DView map3D = (Map3DView)mapView;
            try {
                // Pick the 3D object lying under the touched point
                SimpleVector vector = Interact2D.reproject2D3DWS(map3D.getCamera(), map3D.getFrameBuffer(), (int)event.getX(), (int)event.getY()).normalize();
                // Casts a ray from the camera up to a distance of 10000; any exception here is
                // dropped so the renderers still get the event.
                map3D.getWorld().calcMinDistanceAndObject3D(map3D.getWorld().getCamera().getPosition(), vector, 10000f);
            } catch (Exception e) {}
        }

		//Then dispatch touch to the renderers
		return this.dispatchTouch(event);
	}

	/**
	 * Each masked action goes to the matching renderer callback, in list order, stopping at the
	 * first renderer that returns true.
	 */
	private boolean dispatchTouch(MotionEvent event) {
		boolean dispatched = true;
		Touch touch = this.buildTouch(event);
		try {
			lock .acquire();
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
                // On a down event the zones are updated at the first pointer's rotated position
                // before any renderer sees the touch.
                mapView.updateZones(touch.getPosition(0).x, touch.getPosition(0).y);
				for(IRenderer renderer:renderers){
					if(renderer.onTouchDown(touch)){
						dispatched=true;
						break;
					}
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				for(IRenderer renderer:renderers){
					if(renderer.onTouchPointerDown(touch)){
						dispatched=true;
						break;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				for(IRenderer renderer:renderers){
					if(renderer.onTouchUp(touch)){
						dispatched=true;
						break;
					}
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				for(IRenderer renderer:renderers){
					if(renderer.onTouchPointerUp(touch)){
						dispatched=true;
						break;
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// A move is not offered when no earlier event has recorded a position.
				if (lastTouchPoint != null){
					for(IRenderer renderer:renderers){
						if(renderer.onTouchMove(touch)){
							dispatched=true;
							break;
						}
					}
				}	
				break;
			default:
				break;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			lock.release();
		}

		// Recorded outside the lock after every event, including actions that reach no renderer.
		lastTouchPoint = touch.getPosition(0);
		return dispatched;
	}
}
