package kd.occ.ocbase.common.util.pos;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The item-class tree: ocdbd_itemclass rows linked by parent.
 */
public class ItemClassNodeUtil {

	/** The ids of all classes below the given ones, in a set the caller may change. */
	public static Set<Object> queryChildItemClass(Set<Object> classIds) {
		Set<Object> children = new HashSet<>();
		Collection<Object> level = classIds;
		while (!level.isEmpty()) {
			List<Object> next = QueryServiceHelper.queryPrimaryKeys("ocdbd_itemclass",
					new QFilter("parent", "in", level).toArray(), null, -1);
			next.removeIf(id -> !children.add(id));
			level = next;
		}
		return children;
	}
}
