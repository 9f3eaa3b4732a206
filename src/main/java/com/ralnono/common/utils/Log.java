/*
 * Thin wrappers that pass debug messages, with or without a throwable, unchanged to the platform
 * log.
 */
package com.ralnono.common.utils;

/**
 * Debug logging, handed on to android.util.Log.
 */
public class Log {
	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void d(String tag, String msg, Throwable tr) {
		android.util.Log.d(tag, msg, tr);
	}
}
