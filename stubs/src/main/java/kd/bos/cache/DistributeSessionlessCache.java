package kd.bos.cache;

/**
 * Host stand-in: a shared text cache; a value put with a timeout (seconds) is gone after it.
 */
public interface DistributeSessionlessCache {

	String get(String key);

	void put(String key, String value);

	void put(String key, String value, int timeoutSeconds);

	boolean contains(String key);
}
