package kd.bos.algo;

import java.util.Iterator;

/**
 * Host stand-in: a forward-only set of rows.
 */
public interface DataSet extends Iterator<Row>, Iterable<Row>, AutoCloseable {

	@Override
	void close();
}
