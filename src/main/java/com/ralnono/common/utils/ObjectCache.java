/*
 * Wraps an access-ordered LinkedHashMap, where every get or put moves the key to the newest end.
 * After each put, removeEldestEntry evicts the oldest entry once the size goes over capacity,
 * handing it to recycleEntry first. recycleAll empties the cache through the same hook, and all
 * public methods lock on the cache object.
 */
package com.ralnono.common.utils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache of at most a given number of entries that evicts the least recently used one. Each entry
 * that leaves is handed to recycleEntry.
 */
public class ObjectCache<K, V> {
	protected final LinkedHashMap<K, V> map;

	public ObjectCache(final int capacity) {
		map = new LinkedHashMap<K, V>(capacity + 1, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				// Example: with capacity 2 holding A and B, get(A) and then put(C) evicts B, the
				// least recently used key.
				if (size() > capacity) {
					recycleEntry(eldest);
					return true;
				}
				return false;
			}
		};
	}

	public synchronized V get(K key) {
		return map.get(key);
	}

	@SuppressWarnings("unchecked")
	public synchronized void put(Object key, Object value) {
		map.put((K) key, (V) value);
	}

	public synchronized int size() {
		return map.size();
	}

	public synchronized void recycleAll() {
		for (Iterator<Map.Entry<K, V>> it = map.entrySet().iterator(); it.hasNext();) {
			recycleEntry(it.next());
			it.remove();
		}
	}

	/**
	 * Frees what an entry holds when it leaves the cache.
	 */
	protected void recycleEntry(Map.Entry<K, V> entry) {
	}
}
