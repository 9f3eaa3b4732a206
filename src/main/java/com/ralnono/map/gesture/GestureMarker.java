/*
 * Declares an empty package-private interface with no methods or constants.
 */
package com.ralnono.map.gesture;

interface GestureMarker {
}
