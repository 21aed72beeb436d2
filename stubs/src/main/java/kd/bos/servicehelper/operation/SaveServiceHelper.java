package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.EntityStore;

/**
 * Host stand-in: plain persistence into the entity store (no operation plug-ins). New objects get their ids in
 * place; objects loaded with a select list write only the properties they hold.
 */
public class SaveServiceHelper {

	public static Object[] save(DynamicObject[] dataEntities) {
		EntityStore.save(dataEntities);
		return dataEntities;
	}

	public static void update(DynamicObject[] dataEntities) {
		EntityStore.update(dataEntities);
	}
}
