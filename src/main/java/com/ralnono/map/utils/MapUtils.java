package com.ralnono.map.utils;

import android.graphics.RectF;

import com.ralnono.common.utils.geom.GeoMatrix;
import com.ralnono.common.utils.geom.PointD;
import com.ralnono.map.MapConstants;
import com.ralnono.map.entities.MapData;

import java.util.Collection;

/**
 * Map data miscellaneous services
 * <p/>
 * This utility class gathers some methods that makes it possible to get a data to work with from another one.
 */
public class MapUtils {

    /**
     * Returns the id of the first georeferenced map whose bounds strictly contain the point, or -1
     * when none does, including for an empty list. Bounds are map pixels (0, 0) to (256 * scale,
     * 256 * scale) projected to lat/long.
     */
    public static int getMapIdForLatLong(final double latitude, final double longitude, final Collection<MapData> mapList) {
        for (final MapData map : mapList) {
            if (!map.isGeoreferenced()) {
                continue;
            }

            final GeoMatrix geoMatrix = map.getGeoMatrix();
            final float scale = map.getScale();

            final PointD topLeft = geoMatrix.toLatLong(0.0, 0.0);
            final PointD bottomRight = geoMatrix.toLatLong(MapConstants.TILE_WIDTH * scale, MapConstants.TILE_WIDTH * scale);

            // Comparisons are strict, so a point exactly on an edge is outside. Latitude must fall
            // from the top corner to the bottom one and longitude must grow left to right.
            if ((latitude < topLeft.y) && (latitude > bottomRight.y) && (longitude < bottomRight.x) && (longitude > topLeft.x)) {
                return map.getId();
            }
        }

        return -1;
    }

    /**
     * Get the map id corresponding to this region (x, y are in lat/long)
     *
     * @param region The region in geographic coordinate
     * @return The corresponding map id
     */
    public static int getMapIdForRegion(final RectF region, final Collection<MapData> mapList) {
        for (final MapData map : mapList) {
            if (isRegionInMapBounds(region, map)) {
                return map.getId();
            }
        }

        return -1;
    }

    private static final boolean isRegionInMapBounds(final RectF region, final MapData map) {
        boolean isIn = false;

        // Maps without georeferencing never match.
        if (map.isGeoreferenced()) {
            final GeoMatrix geoMatrix = map.getGeoMatrix();
            final float scale = map.getScale();

            final PointD topLeft = geoMatrix.toLatLong(0.0, 0.0);
            final PointD bottomRight = geoMatrix.toLatLong(MapConstants.TILE_WIDTH * scale, MapConstants.TILE_WIDTH * scale);

            // The lower latitude goes in top so that top is not greater than bottom, as
            // RectF.intersects expects.
            final RectF mapBounds = new RectF((float) topLeft.x, (float) bottomRight.y, (float) bottomRight.x, (float) topLeft.y);

            // Make sure top is lesser than bottom (bottom-left and not top-left origin)
            if (region.top > region.bottom) {
                // The swap writes into the caller's region, which stays reordered after the call.
                final float top = region.top;

                region.top = region.bottom;
                region.bottom = top;
            }

            // Any overlap counts, not only full containment; rects that only share an edge do not
            // overlap.
            if (RectF.intersects(mapBounds, region)) {
                isIn = true;
            }
        }

        return isIn;
    }
}
