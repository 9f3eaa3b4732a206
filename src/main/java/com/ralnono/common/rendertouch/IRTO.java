/*
 * The contract for one drawable, touchable object. GenericRenderer draws it on the canvas or in
 * the 3D world of the current map, calls its five touch methods and acts on the ETouchObjectResult
 * each returns. A zone-linked object can carry an offset from its zone and a 3D object that the
 * zone positions. freeResources is called when the renderer is cleared.
 */
package com.ralnono.common.rendertouch;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;

import com.ralnono.common.IMapData;
import com.threed.jpct.World;

/**
 * A rendered touchable object, drawn on a map by a renderer.
 */
public interface IRTO {
	public int getMapID();

	public int getRtoID();

	public void setZoneOffset(PointF offset);

	public PointF getZoneOffset();

	public IRTO cloneRTO();

	public void setRenderMode(ERenderMode mode);

	public void setResources(Resources resources);

	public void draw(Canvas canvas, double scale, Point offset, float alpha);

	public void draw3D(World world, IMapData map, double scale, float alpha);

	public ISObject3D get3DObject();

	public void freeResources();

	public ETouchObjectResult onTouchDown(Touch touch);

	public ETouchObjectResult onTouchUp(Touch touch);

	public ETouchObjectResult onTouchMove(Touch touch);

	public ETouchObjectResult onTouchPointerDown(Touch touch);

	public ETouchObjectResult onTouchPointerUp(Touch touch);
}
