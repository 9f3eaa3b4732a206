package com.ralnono.map.gesture;

import android.view.MotionEvent;

import com.ralnono.common.utils.Log;
import com.ralnono.common.utils.geom.GeomUtils;

/**
 * Tracks two fingers and reports how far they have turned since the previous two-finger move. A
 * rotation begins only on a move where the finger distance, as a whole number of pixels, is
 * unchanged from the move before. Once begun, it lasts until the last finger lifts or a finger is
 * put down again.
 */
public class RotationGestureHandler
{
	/**
	 * RotateListeners interface.  
	 *
	 */
	public interface RotationListener {

		/*
		 * onRotateBegin will be call once
		 * if this message return false, stop the
		 * event process.
		 * else onRotate will be call each time as rotating.
		 */
		boolean onRotateBegin();

		/*
		 * this listener is call each time you are rotating gesture.
		 */
		boolean onRotate(RotationGestureHandler handler);
	}


	/**
	 * Log
	 */
	public static final String TAG = RotationGestureHandler.class.getSimpleName();

	private static final int ZERO_VALUE = 0;
	private static final int MAX_DISTANCE_CHANGE = 0;
	private static final int NO_POINTER = -1;


	/* rotation */
	private boolean rotating = false;
	private float firstX;
	private float firstY;
	private float secondX;
	private float secondY;
	private int pointer1Id;
	private int pointer2Id;
	private boolean listenerAccepted;
	private float angle = 0;
	private float lastAngle = 0;
	private int lastDistance = 0;

	/* listeners */
	private RotationListener listener;

	/**
	 * Change in degrees since the previous move, with the sign inverted. For example, if the angle
	 * goes from 10 to 14, this returns -4. It is meaningful inside onRotate because lastAngle is
	 * updated only after that callback.
	 */
	public float getAngleDelta(){
		return -(this.angle - this.lastAngle);
	}

	/**
	 * Getter for the rotation state
	 * @return true if the rotation gesture is started, false elsewhere. 
	 */
	public boolean isRotating()
	{
		return rotating;
	}




	public RotationGestureHandler(RotationListener listener)
	{
		super();
		this.listener = listener;
		this.pointer1Id = NO_POINTER;
		this.pointer2Id = NO_POINTER;
	}

	/**
	 * Processes a touch event.
	 * @param event The event
	 * @return always true.
	 */

	public boolean onTouchEvent(MotionEvent event){		
		// Every event is consumed, whatever its action.
		boolean result = true;
		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
		{
			//===== ACTION_DOWN =====
			Log.d(TAG, "ACTION_DOWN");
			//on garde l'id du premier doigt posé
			if(pointer1Id == NO_POINTER){
				pointer1Id = event.getPointerId(event.getActionIndex());
			}
			// on réinitialise l'angle et la distance précédents
			lastAngle = ZERO_VALUE;
			lastDistance = ZERO_VALUE;
			break;
		}
		case MotionEvent.ACTION_UP:
		{
			Log.d(TAG, "ACTION_UP");
			// reinitializing the pointers indexes
			pointer1Id = NO_POINTER;
			pointer2Id = NO_POINTER;

			// Only the final up ends a rotation. Lifting one of two fingers leaves rotating set.
			this.rotating = false;
			break;
		}
		case MotionEvent.ACTION_POINTER_DOWN:
		{
			Log.d(TAG, "ACTION_POINTER_DOWN");
			//===== ACTION_POINTER_DOWN =====
			//on garde l'id du second doigt
			if(pointer2Id == NO_POINTER){
				pointer2Id = event.getPointerId(event.getActionIndex());
			}
			if(pointer1Id == NO_POINTER){
				pointer1Id = event.getPointerId(event.getActionIndex());
			}
			// on réinitialise l'angle et la distance précédents, et la paire de référence
			lastAngle = ZERO_VALUE;
			lastDistance = ZERO_VALUE;
			this.rotating = false;
			break;
		}
		case MotionEvent.ACTION_POINTER_UP:
		{
			//===== ACTION_POINTER_UP =====
			Log.d(TAG, "ACTION_POINTER_UP");
			if(event.getPointerId(event.getActionIndex()) == pointer2Id){
				pointer2Id = NO_POINTER;
			}
			if(event.getPointerId(event.getActionIndex()) == pointer1Id){
				pointer1Id = NO_POINTER;
			}
			break;
		}
		case MotionEvent.ACTION_MOVE:
		{
			if(event.getPointerCount() == 2)
			{
				// On every two-pointer move the ids are taken from indices 0 and 1, replacing
				// those recorded on the down events.
				pointer1Id = event.getPointerId(0);
				pointer2Id = event.getPointerId(1);
				if(pointer1Id != NO_POINTER && pointer2Id != NO_POINTER)
				{
					float x1 = event.getX(event.findPointerIndex(pointer1Id));
					float y1 = event.getY(event.findPointerIndex(pointer1Id));
					float x2 = event.getX(event.findPointerIndex(pointer2Id));
					float y2 = event.getY(event.findPointerIndex(pointer2Id));
					// The fingers are passed swapped (x2 before x1). computeAngle stores the
					// starting pair in the same swapped order, so the result stays consistent.
					angle = computeAngle(firstX, firstY, secondX, secondY, x2, y2, x1, y1);
					// onRotate fires only after a rotation has begun and onRotateBegin returned
					// true. Its return value is ignored.
					if (this.listener != null && this.rotating && this.listenerAccepted) {
						this.listener.onRotate(this);
					}
					// This must stay after the listener call, or getAngleDelta would read zero
					// inside onRotate.
					lastAngle = angle; 
				}
			}


			break;
		}
		}

		return result;
	}

	/**
	 * 
	 * @param x1 Last first touch point (x)
	 * @param y1 Last first touch point (y)
	 * @param x2 Last second touch point (x)
	 * @param y2 Last second touch point (y)
	 * @param new_x1 New first touch point (x)
	 * @param new_y1 New first touch point (y)
	 * @param new_x2 New second touch point (x)
	 * @param new_y2 New second touch point (y)
	 * @return The angle between the two last positions and the two new positions
	 */
	private float computeAngle(float x1, float y1, float x2, float y2, float new_x1, float new_y1, float new_x2, float new_y2){
		// angle 
		float angle = (float) Math.toDegrees((float) Math.atan2(y1-y2,x1-x2) - (float) Math.atan2(new_y1-new_y2,new_x1-new_x2))%360 ;
		// Folds the difference into -180..180. For example, 350 becomes -10.
		if (angle < -180.f) angle += 360.0f;
		if (angle > 180.f) angle -= 360.0f;
		// distance
		float x = new_x1 - new_x2;
		float y = new_y1 - new_y2;
		int distance = (int)GeomUtils.sqrt(x * x + y * y);
		int diff = Math.abs(distance - lastDistance);
		lastDistance = distance;
		if (!this.rotating && (Math.abs(angle) < ZERO_VALUE)){
			angle = ZERO_VALUE;
		}else if(!this.rotating && diff > MAX_DISTANCE_CHANGE){
			angle = ZERO_VALUE;
		}else{
			// The pair recorded here is the reference for every later angle until rotating is
			// cleared.
			if(!this.rotating){
				secondX = new_x2;
				secondY = new_y2;
				firstX = new_x1;
				firstY = new_y1;
				this.rotating = true;
				if (this.listener != null){
					this.listenerAccepted = this.listener.onRotateBegin();
				}
				angle = ZERO_VALUE;
			}
		}
		return angle;
	}

}
