package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.EntityStore;
import kd.bos.standin.Metadata;

/**
 * Host stand-in: direct deletes in the entity store; an entry type deletes entry rows.
 */
public class DeleteServiceHelper {

	public static int delete(DynamicObjectType type, Object[] pks) {
		return EntityStore.delete(type, pks);
	}

	public static int delete(String entityName, QFilter[] filters) {
		List<Object> pks = new ArrayList<>();
		for (EntityStore.Match match : EntityStore.find(entityName, filters, new ArrayList<>(), null)) {
			pks.add(match.record.get("id"));
		}
		return EntityStore.delete(Metadata.type(entityName), pks.toArray());
	}
}
