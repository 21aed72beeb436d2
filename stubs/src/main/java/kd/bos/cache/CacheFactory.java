/*
 * Keeps one in-memory cache per region in a static map; an entry stores its value and expiry time,
 * and an expired entry is removed when read.
 */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.standin.StandIn;

/**
 * Host stand-in: in-process caches, one per region, with timeouts.
 */
public abstract class CacheFactory {

	private static final Map<String, DistributeSessionlessCache> REGIONS = new HashMap<>();

	private static final CacheFactory COMMON = new CacheFactory() {
	};

	static {
		// Regions stay, as classes hold them; their entries go.
		StandIn.onReset(() -> REGIONS.values().forEach(cache -> ((MemoryCache) cache).entries.clear()));
	}

	public static CacheFactory getCommonCacheFactory() {
		return COMMON;
	}

	public DistributeSessionlessCache getDistributeSessionlessCache() {
		return getDistributeSessionlessCache("default");
	}

	public synchronized DistributeSessionlessCache getDistributeSessionlessCache(String region) {
		return REGIONS.computeIfAbsent(region, r -> new MemoryCache());
	}

	private static final class MemoryCache implements DistributeSessionlessCache {
		private final Map<String, Object[]> entries = new HashMap<>();

		@Override
		public synchronized String get(String key) {
			Object[] entry = entries.get(key);
			if (entry == null) {
				return null;
			}
			if ((Long) entry[1] < System.currentTimeMillis()) {
				entries.remove(key);
				return null;
			}
			return (String) entry[0];
		}

		@Override
		public void put(String key, String value) {
			put(key, value, -1);
		}

		@Override
		public synchronized void put(String key, String value, int timeoutSeconds) {
			long expires = timeoutSeconds < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeoutSeconds * 1000L;
			entries.put(key, new Object[] { value, expires });
		}

		@Override
		public boolean contains(String key) {
			return get(key) != null;
		}
	}
}
