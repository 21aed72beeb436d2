package kd.bos.entity.datamodel;

/**
 * Host stand-in: a row selected in a list, identified by the pk of its bill.
 */
public class ListSelectedRow {

	private final Object primaryKeyValue;

	public ListSelectedRow(Object primaryKeyValue) {
		this.primaryKeyValue = primaryKeyValue;
	}

	public Object getPrimaryKeyValue() {
		return primaryKeyValue;
	}
}
