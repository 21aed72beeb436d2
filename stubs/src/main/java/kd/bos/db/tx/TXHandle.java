package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.standin.Database;
import kd.bos.standin.EntityStore;

/**
 * Host stand-in: an open transaction. On close after {@link #markRollback()} it undoes what was written to the
 * entity store and the database since it opened; the outermost handle commits.
 */
public class TXHandle implements AutoCloseable {

	private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

	static {
		kd.bos.standin.StandIn.onReset(() -> OPEN.get().clear());
	}

	private final Object snapshot;
	private final Savepoint savepoint;
	private final boolean outermost;
	private boolean rollback;
	private boolean closed;

	TXHandle() {
		Deque<TXHandle> open = OPEN.get();
		outermost = open.isEmpty();
		snapshot = EntityStore.snapshot();
		Connection connection = Database.connection();
		synchronized (Database.class) {
			try {
				if (outermost) {
					connection.setAutoCommit(false);
				}
				savepoint = connection.setSavepoint();
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
		}
		open.push(this);
	}

	public void markRollback() {
		rollback = true;
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		OPEN.get().remove(this);
		Connection connection = Database.connection();
		synchronized (Database.class) {
			try {
				if (rollback) {
					EntityStore.restore(snapshot);
					connection.rollback(savepoint);
				}
				if (outermost) {
					connection.commit();
					connection.setAutoCommit(true);
				}
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
