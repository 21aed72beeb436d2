package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Host stand-in: one row of a DataSet.
 */
public interface Row {

	Object get(String field);

	String getString(String field);

	Long getLong(String field);

	BigDecimal getBigDecimal(String field);

	Boolean getBoolean(String field);

	Date getDate(String field);
}
