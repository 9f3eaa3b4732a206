/*
 * GenericRenderer stops dispatching on either CONSUME value and calls its listener on either
 * NOTIFY value.
 */
package com.ralnono.common.rendertouch;

/**
 * What a rendered object did with a touch: nothing, consumed it, asks for a notification, or both.
 */
public enum ETouchObjectResult {
	RESULT_NOTHING,
	RESULT_CONSUME,
	RESULT_NOTIFY,
	RESULT_NOTIFY_CONSUME
}
