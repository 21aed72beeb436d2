package kd.bos.data;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Host stand-in: the data reader; fills references held as pks.
 */
public class BusinessDataReader {

	public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
		BusinessDataServiceHelper.loadRefence(dataEntities, type);
	}
}
