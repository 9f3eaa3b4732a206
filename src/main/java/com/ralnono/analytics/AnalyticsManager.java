/*
 * Collects usage events in memory for the whole process. getInstance hands out one shared manager,
 * and addGenericEvent appends each event and writes it to the debug log. getEvents returns a copy,
 * so callers can walk it without holding the lock.
 */
package com.ralnono.analytics;

import com.ralnono.analytics.entities.AnalyticsGenericEvent;
import com.ralnono.common.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps and logs the usage events. Nothing is sent anywhere.
 */
public class AnalyticsManager {
	private static AnalyticsManager instance = null;

	private final List<AnalyticsGenericEvent> events = new ArrayList<AnalyticsGenericEvent>();

	public static synchronized AnalyticsManager getInstance() {
		if (instance == null) {
			instance = new AnalyticsManager();
		}
		return instance;
	}

	public synchronized void addGenericEvent(AnalyticsGenericEvent event) {
		events.add(event);
		Log.d("ANALYTICS", event.toString());
	}

	public synchronized List<AnalyticsGenericEvent> getEvents() {
		return new ArrayList<AnalyticsGenericEvent>(events);
	}
}
