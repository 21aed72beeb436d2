package kd.bos.orm.sequence;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;
import kd.bos.standin.StandIn;
import kd.bos.standin.Values;

/**
 * Host stand-in: gives objects (and their entry rows) that have no pk one from the sequence.
 */
public class SequenceReader {

	/**
	 * The route is ignored here: ids come from StandIn.nextId, not from a sequence in the database
	 * that the route names.
	 */
	public SequenceReader(DBRoute route) {
	}

	/**
	 * The type argument is ignored in this stub.
	 */
	public void autoSetPrimaryKey(Object[] dataEntities, IDataEntityType type) {
		for (Object entity : dataEntities) {
			setPrimaryKey((DynamicObject) entity);
		}
	}

	private static void setPrimaryKey(DynamicObject obj) {
		if (Values.isEmptyPk(obj.rawValues().get("id"))) {
			obj.rawValues().put("id", StandIn.nextId());
		}
		for (Object value : obj.rawValues().values()) {
			if (value instanceof DynamicObjectCollection) {
				for (DynamicObject row : (DynamicObjectCollection) value) {
					setPrimaryKey(row);
				}
			}
		}
	}
}
