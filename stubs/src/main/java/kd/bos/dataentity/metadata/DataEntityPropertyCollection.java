package kd.bos.dataentity.metadata;

import java.util.ArrayList;

/**
 * Host stand-in: the properties of a type, looked up by name.
 */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

	private static final long serialVersionUID = 1L;

	public IDataEntityProperty get(String name) {
		for (IDataEntityProperty property : this) {
			if (property.getName().equalsIgnoreCase(name)) {
				return property;
			}
		}
		return null;
	}
}
