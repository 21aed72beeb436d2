package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Host stand-in: the one id sequence of the stand-in and the reset hook that tests call between tests.
 */
public final class StandIn {

	private static final AtomicLong SEQUENCE = new AtomicLong(1_000_000_000L);

	private static final List<Runnable> RESETS = new ArrayList<>();

	private StandIn() {
	}

	public static long nextId() {
		return SEQUENCE.incrementAndGet();
	}

	/** Registers what a part of the stand-in clears on {@link #reset()}. */
	public static synchronized void onReset(Runnable action) {
		RESETS.add(action);
	}

	/** Empties the entity store, the database, caches, locks, counters and the request context. */
	public static synchronized void reset() {
		for (Runnable action : new ArrayList<>(RESETS)) {
			action.run();
		}
	}
}
