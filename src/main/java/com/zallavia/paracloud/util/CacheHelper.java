/*
 * Wraps one memcached client that every instance shares; the first constructor call creates it
 * from the cache.host and cache.port settings. Reads and writes go through that client, and
 * runtime, interruption and execution failures are rethrown as IOException.
 */
package com.zallavia.paracloud.util;

import com.zallavia.paracloud.constant.PCHelperConstant;

import java.io.IOException;
import java.net.InetSocketAddress;

import net.spy.memcached.MemcachedClient;

/**
 * Values kept in memcached, at cache.host and cache.port. Every failure reaches the caller as an
 * IOException.
 */
public class CacheHelper {

	private static MemcachedClient client;

	public CacheHelper() throws IOException {
		// Locking on the class ensures that concurrent first constructions build one client, not
		// several.
		synchronized (CacheHelper.class) {
			if (client == null) {
				client = new MemcachedClient(new InetSocketAddress(PCHelperConstant.getPropertyFileValueCacheHost(),
						PCHelperConstant.getPropertyFileValueCachePort()));
			}
		}
	}

	public String getValueFromCache(String key) throws IOException {
		try {
			// The cast expects a String under the key; any other stored type fails with
			// ClassCastException, which is rethrown as IOException.
			return (String) client.get(key);
		} catch (RuntimeException e) {
			throw new IOException(e);
		}
	}

	/**
	 * @param expiry in seconds
	 */
	public void addValueToCache(String key, String value, int expiry) throws IOException {
		try {
			// Calling get() waits for the server's answer, so the write is synchronous, and a
			// false answer means the value was not stored.
			if (!client.set(key, expiry, value).get()) {
				throw new IOException("not stored: " + key);
			}
		} catch (InterruptedException | java.util.concurrent.ExecutionException | RuntimeException e) {
			throw new IOException(e);
		}
	}
}
