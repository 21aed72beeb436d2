package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.EntityStore;
import kd.bos.standin.Metadata;
import kd.bos.standin.PropDef;

/**
 * Host stand-in: loads entity objects from the stand-in's entity store.
 */
public class BusinessDataServiceHelper {

	public static DynamicObject newDynamicObject(String entityName) {
		return new DynamicObject(Metadata.type(entityName));
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
		return load(entityName, selectProperties, filters, null);
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
		return load(entityName, selectProperties, filters, orderBy, -1);
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
			int top) {
		List<EntityStore.Match> matches = EntityStore.find(entityName, filters, new ArrayList<>(), orderBy);
		return objects(entityName, selectProperties, matches, 0, top < 0 ? matches.size() : top);
	}

	/** One page (pageIndex counts from 0) of the matching objects. */
	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
			int pageIndex, int pageSize) {
		List<EntityStore.Match> matches = EntityStore.find(entityName, filters, new ArrayList<>(), orderBy);
		return objects(entityName, selectProperties, matches, pageIndex * pageSize, pageSize);
	}

	private static DynamicObject[] objects(String entityName, String select, List<EntityStore.Match> matches, int from,
			int count) {
		EntityStore.Selection sel = EntityStore.Selection.parse(select);
		List<DynamicObject> result = new ArrayList<>();
		for (int i = Math.max(from, 0); i < matches.size() && result.size() < count; i++) {
			result.add(EntityStore.toObject(entityName, matches.get(i).record, sel));
		}
		return result.toArray(new DynamicObject[0]);
	}

	public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type) {
		List<DynamicObject> result = new ArrayList<>();
		for (Object pk : pkArray) {
			DynamicObject obj = EntityStore.loadFull(Metadata.mainEntity(type), pk);
			if (obj != null) {
				result.add(obj);
			}
		}
		return result.toArray(new DynamicObject[0]);
	}

	public static DynamicObject loadSingle(Object pk, String entityName) {
		DynamicObject obj = EntityStore.loadFull(entityName, pk);
		if (obj == null) {
			throw new KDBizException(String.format("数据不存在：%s %s", entityName, pk));
		}
		return obj;
	}

	public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
		DynamicObject full = loadSingle(pk, entityName);
		return EntityStore.toObject(entityName, EntityStore.record(entityName, full.getPkValue()),
				EntityStore.Selection.parse(selectProperties));
	}

	public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
		return loadSingle(pk, Metadata.mainEntity(type));
	}

	public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
		DynamicObject[] objs = load(entityName, selectProperties, filters, null, 1);
		return objs.length == 0 ? null : objs[0];
	}

	/**
	 * This stub has no cache. Each call reads the entity store directly, and a pk that is not
	 * stored gives null.
	 */
	public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
		return EntityStore.loadFull(entityName, pk);
	}

	public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
		return EntityStore.loadFull(Metadata.mainEntity(type), pk);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
		Map<Object, DynamicObject> result = new LinkedHashMap<>();
		for (DynamicObject obj : load(entityName, null, filters)) {
			result.put(obj.getPkValue(), obj);
		}
		return result;
	}

	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
		Map<Object, DynamicObject> result = new LinkedHashMap<>();
		for (DynamicObject obj : load(pks, Metadata.type(entityName))) {
			result.put(obj.getPkValue(), obj);
		}
		return result;
	}

	/** Replaces the references held as pks by the referenced stored objects. */
	public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
		for (Object entity : dataEntities) {
			resolveReferences((DynamicObject) entity);
		}
	}

	private static void resolveReferences(DynamicObject obj) {
		for (String key : new ArrayList<>(obj.rawValues().keySet())) {
			Object value = obj.rawValues().get(key);
			PropDef def = obj.getDataEntityType().prop(key);
			if (value instanceof DynamicObjectCollection) {
				for (DynamicObject row : (DynamicObjectCollection) value) {
					resolveReferences(row);
				}
			} else if (def != null && def.kind == PropDef.Kind.REF) {
				obj.get(key);
			}
		}
	}
}
