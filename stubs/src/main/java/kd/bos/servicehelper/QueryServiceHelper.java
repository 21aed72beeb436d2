package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.EntityStore;
import kd.bos.standin.RowsDataSet;
import kd.bos.standin.Values;

/**
 * Host stand-in: flat queries on the entity store. Rows are keyed by the select strings ({@code a.b} stays
 * {@code "a.b"}, {@code x as y} becomes {@code y}); selecting entry fields gives one row per entry row.
 */
public class QueryServiceHelper {

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		return query(entityName, selectFields, filters, null, -1);
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
			String orderBys) {
		return query(entityName, selectFields, filters, orderBys, -1);
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
			String orderBys, int top) {
		String path = entityName.toLowerCase(Locale.ROOT);
		List<String[]> items = new ArrayList<>();
		Set<String> rowEntries = new LinkedHashSet<>();
		List<java.util.Map<String, Object>> recs = EntityStore.records(entityName);
		for (String item : selectFields.split(",")) {
			String[] parts = item.trim().split("(?i)\\s+as\\s+");
			if (parts[0].isEmpty()) {
				continue;
			}
			String field = parts[0].trim();
			String alias = parts.length > 1 ? parts[1].trim() : field;
			items.add(new String[] { field, alias });
			String head = field.toLowerCase(Locale.ROOT).split("\\.")[0];
			if (EntityStore.isRows(path, head, recs)) {
				rowEntries.add(head);
			}
		}
		DynamicObjectType rowType = new DynamicObjectType(entityName);
		DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
		for (EntityStore.Match match : EntityStore.find(entityName, filters, rowEntries, orderBys)) {
			if (top >= 0 && rows.size() >= top) {
				break;
			}
			DynamicObject row = new DynamicObject(rowType);
			for (String[] item : items) {
				Object value = EntityStore.resolve(path, match.record, match.binding, item[0]);
				if (value instanceof QFilter.AnyOf) {
					List<Object> any = ((QFilter.AnyOf) value).values();
					value = any.isEmpty() ? null : any.get(0);
				}
				row.rawValues().put(item[1].toLowerCase(Locale.ROOT), Values.plain(value));
			}
			rows.add(row);
		}
		return rows;
	}

	public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static boolean exists(String entityName, QFilter[] filters) {
		return !EntityStore.find(entityName, filters, new ArrayList<>(), null).isEmpty();
	}

	public static boolean exists(String entityName, Object pk) {
		return !Values.isEmptyPk(pk) && EntityStore.record(entityName, pk) != null;
	}

	public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
		List<Object> pks = new ArrayList<>();
		for (EntityStore.Match match : EntityStore.find(entityName, filters, new ArrayList<>(), orderBys)) {
			if (top >= 0 && pks.size() >= top) {
				break;
			}
			pks.add(match.record.get("id"));
		}
		return pks;
	}

	/**
	 * The algoKey argument is ignored in this stub.
	 */
	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBys) {
		return new RowsDataSet(query(entityName, selectFields, filters, orderBys, -1));
	}

	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBys, int top) {
		return new RowsDataSet(query(entityName, selectFields, filters, orderBys, top));
	}
}
