package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.standin.Metadata;
import kd.bos.standin.PropDef;

/**
 * Host stand-in: the type of a DynamicObject, carrying its entity (or entry) name and its declared properties.
 * A type without a path (a flat query row) declares nothing.
 */
public class DynamicObjectType implements IDataEntityType {

	private final String name;
	private final String path;

	public DynamicObjectType(String name) {
		this(name, null);
	}

	protected DynamicObjectType(String name, String path) {
		this.name = name;
		this.path = path;
	}

	@Override
	public String getName() {
		return name;
	}

	/** The metadata path: the entity name, or entity.entry for an entry row. */
	public String getPath() {
		return path;
	}

	public PropDef prop(String property) {
		return path == null ? null : Metadata.prop(path, property);
	}

	public DataEntityPropertyCollection getProperties() {
		DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
		if (path != null) {
			for (PropDef def : Metadata.props(path)) {
				properties.add(def.kind == PropDef.Kind.ENTRY ? new EntryProp(def.name, def.itemType)
						: new DynamicProperty(def.name));
			}
		}
		return properties;
	}

	@Override
	public String toString() {
		return name;
	}
}
