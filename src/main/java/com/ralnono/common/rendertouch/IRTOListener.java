/*
 * GenericRenderer calls these from dispatchTouchMove or dispatchTouchUp when an object answers
 * with a NOTIFY result.
 */
package com.ralnono.common.rendertouch;

import com.ralnono.common.IZone;

/**
 * Told when a rendered object is clicked, or released after a move. The zone is null for an object
 * that is not linked to a zone.
 */
public interface IRTOListener {
	public void onRTOClicked(IRTO rto, IZone zone);

	public void onRTOReleased(IRTO rto, IZone zone);
}
