/*
 * Keeps values under keys in a HashMap, each wrapped in an Entry that counts reads; put accepts at
 * most 500 entries, while get, remove and clear work on the same map.
 */
package com.nordelor.google.android.mms.cache;

import java.util.HashMap;

/**
 * 对象缓存类，最多缓存500条
 */
public abstract class ObjectCache {
	private final HashMap map = new HashMap();

	/**
	 * 缓存结构，实际存值的对象，里面有一个命中数
	 */
	private static class Entry {
		int hits;
		Object value;
	}

	/**
	 * Instantiates a new object cache.
	 */
	protected ObjectCache() {
	}

	// 存值,存在一个key下
	public boolean put(Object key, Object value) {
		boolean result = false;
		// Once the map holds 500 entries every put fails, even one that would replace an existing
		// key; a null key is also refused.
		if (map.size() < 500 && key != null) {
			Entry e = new Entry();
			e.value = value;
			map.put(key, e);
			result = true;
		}
		return result;
	}

	// 取值
	public Object get(Object key) {
		Object obj = null;
		if (key != null) {
			Entry e = (Entry) map.get(key);
			if (e != null) {
				e.hits++;
				obj = e.value;
			}
		}
		return obj;
	}

	// 移除key下的value
	public Object remove(Object key) {
		Object obj = null;
		Entry e = (Entry) map.remove(key);
		if (e != null) {
			obj = e.value;
		}
		return obj;
	}

	// 清除所有缓存
	public void clear() {
		map.clear();
	}
}
