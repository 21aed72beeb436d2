package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Host stand-in: the row type of an entry; its path is entity.entry.
 */
public class EntryType extends DynamicObjectType {

	public EntryType(String name, String path) {
		super(name, path);
	}
}
