package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Host stand-in: the type of a main entity (a bill or base data).
 */
public class MainEntityType extends DynamicObjectType {

	public MainEntityType(String name) {
		super(name, name);
	}
}
