/*
 * Holds two sets of objects under one semaphore: free ones in mRTOs, and zone-linked ones in
 * mZoneRTOs keyed by zone id. draw and draw3D paint only the objects of the map given to
 * setCurrentMap. The five touch entry points all lead to dispatch, which offers the touch to each
 * object in turn. dispatchTouchMove and dispatchTouchUp turn NOTIFY results into listener calls,
 * and use mHasMoved to tell a click from a release after a drag.
 */
package com.ralnono.common.rendertouch;

import android.graphics.Canvas;
import android.graphics.Point;
import android.util.SparseArray;

import com.ralnono.common.IMapData;
import com.ralnono.common.IZone;
import com.ralnono.init.InitProvider;
import com.ralnono.map.render.GfxZone;
import com.threed.jpct.World;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Renders the app's objects (RTOs) of one class, each either free or linked to a zone. Only the
 * objects of the current map are drawn and touched; a zone-linked object is drawn at its zone.
 */
public class GenericRenderer implements IRenderer {

	protected Class<? extends IRTO> mRTOClass;
	protected int mPriority = 0;
	protected IMapData mCurrentMap = null;
	/**
	 * -1 stands for no map, and setCurrentMap(null) puts it back.
	 */
	protected int mCurrentMapID = -1;
	/** Guards the object lists. */
	protected Semaphore mRTOSema = new Semaphore(1);
	protected boolean mIsDisplayed = true;
	protected boolean mIsTouchable = true;
	/** Set when an object took part in a move since the last touch down. */
	protected boolean mHasMoved = false;
	protected IRTOListener mRTOListener = null;

	private ERenderMode mRenderMode;
	private List<IRTO> mRTOs = new ArrayList<IRTO>();
	/**
	 * Maps a zone id to the objects drawn at that zone. A zone's list is created by its first
	 * addRTOInZone.
	 */
	private SparseArray<List<IRTO>> mZoneRTOs = new SparseArray<List<IRTO>>();

	public GenericRenderer(Class<? extends IRTO> rtoClass) {
		mRTOClass = rtoClass;
	}

	@Override
	public void setPriority(int priority) {
		mPriority = priority;
	}

	@Override
	public int getPriority() {
		return mPriority;
	}

	@Override
	public void setCurrentMap(IMapData mapData) {
		mCurrentMap = mapData;
		mCurrentMapID = mapData != null ? mapData.getId() : -1;
	}

	@Override
	public Class<? extends IRTO> getRTOClass() {
		return mRTOClass;
	}

	@Override
	public void setRenderMode(ERenderMode mode) {
		mRenderMode = mode;
	}

	public ERenderMode getRenderMode() {
		return mRenderMode;
	}

	@Override
	public void setDisplayEnabled(boolean enabled) {
		mIsDisplayed = enabled;
	}

	@Override
	public void setTouchEnabled(boolean enabled) {
		mIsTouchable = enabled;
	}

	@Override
	public void setRTOListener(IRTOListener listener) {
		mRTOListener = listener;
	}

	@Override
	public boolean addRTO(IRTO rto) {
		mRTOSema.acquireUninterruptibly();
		try {
			// Duplicates are refused: adding an object that equals one already in the list returns
			// false and leaves the list unchanged.
			return !mRTOs.contains(rto) && mRTOs.add(rto);
		} finally {
			mRTOSema.release();
		}
	}

	@Override
	public void removeRTO(IRTO rto) {
		mRTOSema.acquireUninterruptibly();
		mRTOs.remove(rto);
		mRTOSema.release();
	}

	@Override
	public boolean addRTOInZone(int zoneId, IRTO rto) {
		mRTOSema.acquireUninterruptibly();
		try {
			List<IRTO> list = mZoneRTOs.get(zoneId);
			if (list == null) {
				list = new ArrayList<IRTO>();
				mZoneRTOs.put(zoneId, list);
			}
			// The same rule holds per zone: one object can sit in the lists of several zones, but
			// only once in each.
			return !list.contains(rto) && list.add(rto);
		} finally {
			mRTOSema.release();
		}
	}

	@Override
	public void removeRTOFromZone(int zoneId, IRTO rto) {
		mRTOSema.acquireUninterruptibly();
		List<IRTO> list = mZoneRTOs.get(zoneId);
		if (list != null) {
			list.remove(rto);
		}
		mRTOSema.release();
	}

	@Override
	public void clearZone(int zoneId) {
		mRTOSema.acquireUninterruptibly();
		// Drops the whole list without calling freeResources on its objects, unlike clear.
		mZoneRTOs.remove(zoneId);
		mRTOSema.release();
	}

	@Override
	public void clear() {
		// Frees the resources of every object, free and zone-linked, before emptying both
		// collections. Holding the lock keeps draw and dispatch from reaching half-freed objects.
		mRTOSema.acquireUninterruptibly();
		for (IRTO rto : mRTOs) {
			rto.freeResources();
		}
		for (int i = 0; i < mZoneRTOs.size(); i++) {
			for (IRTO rto : mZoneRTOs.valueAt(i)) {
				rto.freeResources();
			}
		}
		mRTOs.clear();
		mZoneRTOs.clear();
		mRTOSema.release();
	}

	/**
	 * The zone of a zone-linked object, or null when it is unknown or not on the current map.
	 */
	private GfxZone currentZone(int zoneId) {
		GfxZone zone = (GfxZone) InitProvider.getInstance().getZone(zoneId);
		// The zone comes from InitProvider and is cast to GfxZone. A zone on another map hides its
		// objects just as an unknown zone id does.
		return zone != null && zone.getMapID() == mCurrentMapID ? zone : null;
	}

	@Override
	public void draw(Canvas canvas, double scale, Point offset, float alpha) {
		// tryAcquire rather than acquire: while a list change or a touch holds the lock, this
		// frame draws nothing instead of blocking the drawing thread.
		if (mIsDisplayed && mRTOSema.tryAcquire()) {
			try {
				for (IRTO rto : mRTOs) {
					if (rto.getMapID() == mCurrentMapID) {
						rto.draw(canvas, scale, offset, alpha);
					}
				}
				for (int i = 0; i < mZoneRTOs.size(); i++) {
					GfxZone zone = currentZone(mZoneRTOs.keyAt(i));
					if (zone != null) {
						for (IRTO rto : mZoneRTOs.valueAt(i)) {
							// The zone draws the object, so the object appears at its zone rather
							// than placing itself.
							zone.draw(canvas, scale, offset, alpha, rto);
						}
					}
				}
			} finally {
				mRTOSema.release();
			}
		}
	}

	@Override
	public void draw3D(World world, double scale, float alpha) {
		if (mIsDisplayed && mRTOSema.tryAcquire()) {
			try {
				for (IRTO rto : mRTOs) {
					if (rto.getMapID() == mCurrentMapID) {
						rto.draw3D(world, mCurrentMap, scale, alpha);
					}
				}
				for (int i = 0; i < mZoneRTOs.size(); i++) {
					GfxZone zone = currentZone(mZoneRTOs.keyAt(i));
					if (zone != null) {
						for (IRTO rto : mZoneRTOs.valueAt(i)) {
							zone.draw3D(world, mCurrentMap, scale, alpha, rto);
						}
					}
				}
			} finally {
				mRTOSema.release();
			}
		}
	}

	/**
	 * Internal codes for the five touch entry points; only dispatch reads them.
	 */
	private static final int DOWN = 0, POINTER_DOWN = 1, MOVE = 2, POINTER_UP = 3, UP = 4;

	/**
	 * Offers the touch to each object of the current map, free ones first, and stops at the first
	 * that consumes it.
	 */
	private boolean dispatch(int action, Touch touch) {
		if (!mIsTouchable) {
			return false;
		}
		// A new gesture clears the flag before any object sees the down, so the up that ends the
		// gesture can tell a click from a drag.
		if (action == DOWN) {
			mHasMoved = false;
		}
		// Unlike drawing, touch dispatch waits for the lock, so no touch event is skipped.
		mRTOSema.acquireUninterruptibly();
		try {
			for (IRTO rto : mRTOs) {
				// Free objects are offered the touch in insertion order. Zone-linked ones follow
				// zone by zone, in the ascending key order of the SparseArray.
				if (rto.getMapID() == mCurrentMapID && dispatch(action, rto, touch, null)) {
					return true;
				}
			}
			for (int i = 0; i < mZoneRTOs.size(); i++) {
				GfxZone zone = currentZone(mZoneRTOs.keyAt(i));
				if (zone != null) {
					for (IRTO rto : mZoneRTOs.valueAt(i)) {
						if (dispatch(action, rto, touch, zone)) {
							return true;
						}
					}
				}
			}
			return false;
		} finally {
			mRTOSema.release();
		}
	}

	private boolean dispatch(int action, IRTO rto, Touch touch, IZone zone) {
		switch (action) {
			case DOWN:
				return dispatchTouchDown(rto, touch, zone);
			case MOVE:
				return dispatchTouchMove(rto, touch, zone);
			case UP:
				return dispatchTouchUp(rto, touch, zone);
			case POINTER_DOWN:
				return isConsumed(rto.onTouchPointerDown(touch));
			// Covers POINTER_UP, the only code left.
			default:
				return isConsumed(rto.onTouchPointerUp(touch));
		}
	}

	private static boolean isConsumed(ETouchObjectResult result) {
		// RESULT_NOTIFY alone does not stop dispatch, so the next object still gets the touch.
		return result == ETouchObjectResult.RESULT_CONSUME || result == ETouchObjectResult.RESULT_NOTIFY_CONSUME;
	}

	@Override
	public boolean onTouchDown(Touch touch) {
		return dispatch(DOWN, touch);
	}

	@Override
	public boolean onTouchPointerDown(Touch touch) {
		return dispatch(POINTER_DOWN, touch);
	}

	@Override
	public boolean onTouchMove(Touch touch) {
		return dispatch(MOVE, touch);
	}

	@Override
	public boolean onTouchPointerUp(Touch touch) {
		return dispatch(POINTER_UP, touch);
	}

	@Override
	public boolean onTouchUp(Touch touch) {
		return dispatch(UP, touch);
	}

	/**
	 * A hook that subclasses can override. The base version only reports whether the down was
	 * consumed and makes no listener call.
	 */
	protected boolean dispatchTouchDown(IRTO rto, Touch touch, IZone targetZone) {
		return isConsumed(rto.onTouchDown(touch));
	}

	/**
	 * An object that answers a move marks the touch as moved; a notification releases it.
	 */
	protected boolean dispatchTouchMove(IRTO rto, Touch touch, IZone targetZone) {
		ETouchObjectResult result = rto.onTouchMove(touch);
		// Any result other than RESULT_NOTHING counts as a move, even one that is neither consumed
		// nor notified.
		if (result != ETouchObjectResult.RESULT_NOTHING) {
			mHasMoved = true;
		}
		// Read once into a local, so a concurrent setRTOListener cannot swap the listener between
		// the null test and the call.
		final IRTOListener listener = mRTOListener;
		if (listener != null && (result == ETouchObjectResult.RESULT_NOTIFY || result == ETouchObjectResult.RESULT_NOTIFY_CONSUME)) {
			listener.onRTOReleased(rto, targetZone);
		}
		return isConsumed(result);
	}

	/**
	 * A notification clicks the object when the touch has not moved, and releases it otherwise.
	 */
	protected boolean dispatchTouchUp(IRTO rto, Touch touch, IZone targetZone) {
		ETouchObjectResult result = rto.onTouchUp(touch);
		final IRTOListener listener = mRTOListener;
		if (listener != null && (result == ETouchObjectResult.RESULT_NOTIFY || result == ETouchObjectResult.RESULT_NOTIFY_CONSUME)) {
			// Example: a down, then a move answered RESULT_CONSUME, then an up answered
			// RESULT_NOTIFY gives onRTOReleased. A down and an up with no answered move in between
			// gives onRTOClicked.
			if (mHasMoved) {
				listener.onRTOReleased(rto, targetZone);
			} else {
				listener.onRTOClicked(rto, targetZone);
			}
		}
		return isConsumed(result);
	}
}
