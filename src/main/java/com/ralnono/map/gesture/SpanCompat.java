/*
 * Reads a ScaleGestureDetector's current span for each axis. On API levels below 11 it falls back
 * to the single overall span.
 */
package com.ralnono.map.gesture;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.ScaleGestureDetector;

public class SpanCompat {
	private SpanCompat() {

	}
	
	@TargetApi(11)
	public static float getSpanX(ScaleGestureDetector detector) {
		if (Build.VERSION.SDK_INT >= 11) {
			return detector.getCurrentSpanX();
		}
		// Before API 11 there is no span for each axis, so X and Y both return the same overall
		// span.
		return detector.getCurrentSpan();
	}
	
	@TargetApi(11)
	public static float getSpanY(ScaleGestureDetector detector) {
		if (Build.VERSION.SDK_INT >= 11) {
			return detector.getCurrentSpanY();
		}
		return detector.getCurrentSpan();
	}
}
