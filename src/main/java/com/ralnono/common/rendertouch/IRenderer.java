/*
 * The contract for one layer of objects of one class. Objects are added free or per zone, and the
 * current map decides which of them are drawn and touched. The display and touch switches each
 * turn off one side without the other. Each draw call paints one frame, and setPriority only
 * stores an integer for the caller.
 */
package com.ralnono.common.rendertouch;

import android.graphics.Canvas;
import android.graphics.Point;

import com.ralnono.common.IMapData;
import com.threed.jpct.World;

/**
 * Draws the rendered objects of one class and offers them the touches. A touch method returns true
 * when the touch is consumed.
 */
public interface IRenderer {
	public void setPriority(int priority);

	public int getPriority();

	public void setCurrentMap(IMapData mapData);

	public Class<? extends IRTO> getRTOClass();

	public void clear();

	public void clearZone(int zoneId);

	public boolean addRTO(IRTO rto);

	public void removeRTO(IRTO rto);

	public boolean addRTOInZone(int zoneId, IRTO rto);

	public void removeRTOFromZone(int zoneId, IRTO rto);

	public void setDisplayEnabled(boolean enabled);

	public void setTouchEnabled(boolean enabled);

	public void setRenderMode(ERenderMode mode);

	public void setRTOListener(IRTOListener listener);

	public void draw(Canvas canvas, double scale, Point offset, float alpha);

	public void draw3D(World world, double scale, float alpha);

	public boolean onTouchDown(Touch touch);

	public boolean onTouchPointerDown(Touch touch);

	public boolean onTouchMove(Touch touch);

	public boolean onTouchPointerUp(Touch touch);

	public boolean onTouchUp(Touch touch);
}
