/*
 * Walks the given rows once, since iterator() returns this object; each Row reads its fields from
 * its DynamicObject, and close does nothing.
 */
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Host stand-in: a DataSet over query rows.
 */
public class RowsDataSet implements DataSet {

	private final Iterator<DynamicObject> rows;

	public RowsDataSet(List<DynamicObject> rows) {
		this.rows = rows.iterator();
	}

	@Override
	public boolean hasNext() {
		return rows.hasNext();
	}

	@Override
	public Row next() {
		DynamicObject row = rows.next();
		return new Row() {
			@Override
			public Object get(String field) {
				return row.get(field);
			}

			@Override
			public String getString(String field) {
				return row.getString(field);
			}

			@Override
			public Long getLong(String field) {
				return row.get(field) == null ? null : row.getLong(field);
			}

			@Override
			public BigDecimal getBigDecimal(String field) {
				return Values.toBigDecimal(row.get(field));
			}

			@Override
			public Boolean getBoolean(String field) {
				return row.get(field) == null ? null : row.getBoolean(field);
			}

			@Override
			public Date getDate(String field) {
				return row.getDate(field);
			}
		};
	}

	@Override
	public Iterator<Row> iterator() {
		return this;
	}

	@Override
	public void close() {
	}
}
