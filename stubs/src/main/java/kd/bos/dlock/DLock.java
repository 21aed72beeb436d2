package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Host stand-in: a named lock over in-process locks.
 */
public abstract class DLock implements AutoCloseable {

	private static final Map<String, ReentrantLock> LOCKS = new HashMap<>();
	private static final Map<String, String> HOLDERS = new HashMap<>();

	public static DLock create(String key, String description) {
		ReentrantLock lock;
		synchronized (LOCKS) {
			lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
		}
		return new DLock() {
			@Override
			public boolean tryLock(long waitMillis) {
				try {
					boolean locked = lock.tryLock(waitMillis, TimeUnit.MILLISECONDS);
					if (locked) {
						synchronized (LOCKS) {
							HOLDERS.put(key, Thread.currentThread().getName() + ": " + description);
						}
					}
					return locked;
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return false;
				}
			}

			@Override
			public void unlock() {
				if (lock.isHeldByCurrentThread()) {
					synchronized (LOCKS) {
						HOLDERS.remove(key);
					}
					lock.unlock();
				}
			}
		};
	}

	/** Who holds the lock, or null. */
	public static String getLockInfo(String key) {
		synchronized (LOCKS) {
			return HOLDERS.get(key);
		}
	}

	public abstract boolean tryLock(long waitMillis);

	public abstract void unlock();

	@Override
	public void close() {
		unlock();
	}
}
