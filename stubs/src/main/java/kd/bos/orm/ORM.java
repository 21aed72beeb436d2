package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Host stand-in: the object-relational access to the entity store.
 */
public interface ORM {

	static ORM create() {
		return new ORM() {
		};
	}

	/** The first whole object that matches, or null. */
	default DynamicObject queryOne(String entityName, QFilter[] filters) {
		return BusinessDataServiceHelper.loadSingle(entityName, null, filters);
	}
}
