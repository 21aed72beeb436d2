package kd.bos.list;

import kd.bos.orm.query.QFilter;

/**
 * Host stand-in: the filter a list is opened with.
 */
public class ListFilterParameter {

	private QFilter filter;

	public QFilter getFilter() {
		return filter;
	}

	public void setFilter(QFilter filter) {
		this.filter = filter;
	}
}
