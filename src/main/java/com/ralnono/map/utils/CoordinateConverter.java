package com.ralnono.map.utils;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import com.ralnono.common.utils.Log;
import com.ralnono.common.utils.geom.PointD;

/**
 * Screen coordinates conversion utility class
 * <p/>
 * <p>Provides some methods that make it possible to convert coordinate representations into others</p>
 */
public class CoordinateConverter {

    private static final String LOG_TAG = "RALNONO_MAP_COORD_CONVERTER";

    /**
     * Null until setScreenDimension runs. Every method that reads it, except getScreenCenter,
     * throws NullPointerException before then.
     */
    private static Point screenCenter = null;

    // Disable empty constructor
    private CoordinateConverter() {
    }

    /**
     * Integer halving drops an odd pixel: a width of 1081 gives a center x of 540.
     */
    public static void setScreenDimension(final int screenWidth, final int screenHeight) {
        Log.d(LOG_TAG, "ScreenDimension(" + screenWidth / 2 + ", " + screenHeight / 2 + ")");

        CoordinateConverter.screenCenter = new Point(screenWidth / 2, screenHeight / 2);
    }

    /**
     * scale is a base 2 exponent: scale 3 with zoomFactor 2 gives 8 / 2 = 4.
     */
    public static double getZoomScale(final float scale, final float zoomFactor) {
        return Math.pow(2.0, scale) / zoomFactor;
    }

    /**
     * Converts screen coordinate into map coordinate
     *
     * @param point a point in screen coordinate
     * @param scale the scale in middle level Zoom
     * @return the point converted into map coordinate
     */
    public static PointD screenToMap(final PointD point, final float scale) {
        // The center is divided and the point is subtracted unscaled. Center (540, 960), scale 1
        // and point (100, 50) give (170, 430).
        final double dScale = Math.pow(2.0, scale);

        final double x = screenCenter.x / dScale - point.x;
        final double y = screenCenter.y / dScale - point.y;

        return new PointD(x, y);
    }

    /**
     * Converts map coordinate into screen coordinate
     *
     * @param point a point in scaled map coordinate
     * @param scale the scale in middle level Zoom
     * @return the point converted into screen coordinate
     */
    public static Point mapToScreen(final PointD point, final float scale) {
        // The point is read as level 0 and multiplied by 2^scale before being offset from the
        // center. The casts truncate toward zero.
        final PointD pointRescaled = rescalePoint(point, 0.0f, scale);

        final int x = (int) (screenCenter.x - pointRescaled.x);
        final int y = (int) (screenCenter.y - pointRescaled.y);

        return new Point(x, y);
    }

    /**
     * Rescale a point to the scale matching base scale
     *
     * @param point the point to rescale
     * @param from  the initial scale
     * @param to    the final scale
     * @return The rescaled point
     */
    public static PointD rescalePoint(final PointD point, final float from, final float to) {
        // The factor is 2^(to - from): going from 1 to 3 multiplies by 4, and going from 3 to 1
        // divides by 4.
        final double scale = Math.pow(2.0, to - from);

        final double x = point.x * scale;
        final double y = point.y * scale;

        return new PointD(x, y);
    }

    /**
     * Rescale a rect to the scale matching base scale
     *
     * @param rect the rect to rescale
     * @param from the initial scale
     * @param to   the final scale
     * @return The rescaled rect
     */
    public static Rect rescaleRect(final Rect rect, final float from, final float to) {
        final float scale = (float) Math.pow(2.0f, to - from);

        // Each edge is rounded on its own, so the result can be one pixel wider or taller than the
        // exact scaled size.
        final int left = Math.round(rect.left * scale);
        final int top = Math.round(rect.top * scale);
        final int right = Math.round(rect.right * scale);
        final int bottom = Math.round(rect.bottom * scale);

        return new Rect(left, top, right, bottom);
    }

    public static int scaleToInt(final float value, final float scale) {
        // The cast truncates toward zero: 2.7 gives 2 and -2.7 gives -2.
        return (int) (value * scale);
    }

    public static float divideByScale(final int value, final float scale) {
        return value / scale;
    }

    /**
     * Converts screen coordinate into map coordinate
     *
     * @param point      a point in screen coordinate
     * @param mapCenter  a point in in scaled map coordinate
     * @param scale      the scale in middle level Zoom
     * @param zoomFactor the scale in middle level Zoom
     * @return the point converted into map coordinate
     */
    public static PointD screenPointToMap(final Point point, final PointD mapCenter, final float scale,
                                          final float zoomFactor) {
        // Same center and zoom scale as mapPointToScreen, so the two undo each other apart from
        // float precision and int truncation.
        final float zoomScale = (float) getZoomScale(scale, zoomFactor);
        final PointD mapCenterOnScreen = screenToMap(mapCenter, scale);

        final double x = divide(point.x, zoomScale) - mapCenterOnScreen.x;
        final double y = divide(point.y, zoomScale) - mapCenterOnScreen.y;

        return new PointD(x, y);
    }

    /**
     * Converts a point in scaled map coordinate into screen coordinate
     *
     * @param mapPoint   a point in scaled map (base scale) coordinate
     * @param mapCenter  a point in in scaled map (base scale) coordinate
     * @param scale      the scale in middle level Zoom
     * @param zoomFactor the scale in middle level Zoom
     * @return the point converted into screen coordinate
     */
    public static Point mapPointToScreen(final PointD mapPoint, final PointD mapCenter, final float scale,
                                         final float zoomFactor) {
        final float zoomScale = (float) getZoomScale(scale, zoomFactor);
        final PointD mapCenterOnScreen = screenToMap(mapCenter, scale);

        final int screenX = (int) ((mapPoint.x + mapCenterOnScreen.x) * zoomScale);
        final int screenY = (int) ((mapPoint.y + mapCenterOnScreen.y) * zoomScale);

        return new Point(screenX, screenY);
    }

    public static PointD scaleDown(final double x, final double y, final float scale) {
        return new PointD(x / scale, y / scale);
    }

    public static PointD scaleUp(final double x, final double y, final float scale) {
        return new PointD(x * scale, y * scale);
    }

    /**
     * A size of 64 at level 2 gives 16, and toZoomScale with level 2 turns 16 back into 64.
     */
    public static float toBaseScale(final float sizeToConvert, final float currentLevel) {
        return (float) (sizeToConvert / Math.pow(2.0, currentLevel));
    }

    public static float toZoomScale(final float sizeToConvert, final float baseLevel) {
        return sizeToConvert * (float) Math.pow(2.0, baseLevel);
    }

    public static float divide(final float value, final float divisor) {
        return value / divisor;
    }

    public static float multiply(final float value1, final float value2) {
        return value1 * value2;
    }

    /**
     * The rect is centered on the point rescaled to this level and spans one screen, less any odd
     * pixel dropped by setScreenDimension.
     */
    public static Rect toScreenRect(final PointD point, final float scale) {
        final PointD mapPoint = rescalePoint(point, 0.0f, scale);
        final int x = (int) mapPoint.x;
        final int y = (int) mapPoint.y;

        return new Rect(x - screenCenter.x, y - screenCenter.y, x + screenCenter.x, y + screenCenter.y);
    }

    public static PointF pointToPointFDivided(final Point point, final float scale) {
        final float zoomScale = (float) Math.pow(2.0, scale);

        return new PointF(point.x / zoomScale, point.y / zoomScale);
    }

    public static PointF pointToPointFMultiplied(final Point point, final float scale) {
        final float zoomScale = (float) Math.pow(2.0, scale);

        return new PointF(point.x * zoomScale, point.y * zoomScale);
    }

    /**
     * Convert a point from map to screen coordinates
     *
     * @param x         the point x in map coordinates
     * @param y         the point y in map coordinates
     * @param mapCenter the map's center in map coordinates
     * @param zoomLevel the coordinate level
     * @return the corresponding point in screen coordinates
     */
    public static Point mapToScreenPoint(final double x, final double y, final PointD mapCenter,
                                         final float zoomLevel) {
        // The point is offset at level 0, then scaled by 2^zoomLevel. With center (540, 960),
        // mapCenter (100, 50) and level 1, x = 0 gives 340.
        final PointD onScreen = screenToMap(mapCenter, zoomLevel);
        final PointD rescaled = rescalePoint(new PointD(x + onScreen.x, y + onScreen.y), 0.0f, zoomLevel);

        return new Point(Math.round((int) rescaled.x), Math.round((int) rescaled.y));
    }

    /**
     * Convert the offset between current offset position and target one from screen to map coordinates
     *
     * @param x          the point x in screen coordinates
     * @param y          the point y in screen coordinates
     * @param mapCenter  the map's center in map coordinates
     * @param scale      the scale in middle level Zoom
     * @return the corresponding point in map coordinates
     */
    public static PointD screenToMapOffset(final int x, final int y, final PointD mapCenter, final float scale) {
        final PointD mapCenterOnScreen = screenToMap(mapCenter, scale);

        // The screen offset is brought down to level 0 before the center is subtracted.
        final PointD subMapPoint = rescalePoint(new PointD(x, y), scale, 0);

        return new PointD(subMapPoint.x - mapCenterOnScreen.x, subMapPoint.y - mapCenterOnScreen.y);
    }

    public static Rect copyOrRescaleRect(final Rect rect, final float from, final float to) {
        // Exact float equality. The result is always a new Rect, so changing it never touches the
        // input.
        if (from == to) {
            return new Rect(rect);
        }

        return rescaleRect(rect, from, to);
    }

    /**
     * Compute the base 2 logarithm of the screen width times the scale, divided by the map width
     *
     * @param scale    the scale
     * @param mapWidth the map width
     * @return the zoom level
     */
    public static double getZoomLevel(final float scale, final double mapWidth) {
        // A screen 1080 wide with scale 2 and mapWidth 540 gives a ratio of 4, which is level 2. A
        // zero ratio gives negative infinity, and a negative ratio gives NaN.
        final double ratio = screenCenter.x * 2 * scale / mapWidth;

        return Math.log(ratio) / Math.log(2);
    }

    /**
     * Returns a copy so callers cannot move the shared center. Null before setScreenDimension.
     */
    public static Point getScreenCenter() {
        final Point result;

        if (CoordinateConverter.screenCenter != null) {
            result = new Point(CoordinateConverter.screenCenter);
        }
        else {
            result = null;
        }

        return result;
    }
}
