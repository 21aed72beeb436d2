package kd.bos.entity.botp.runtime;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Host stand-in: fills the references of loaded target bills (e.g. {@code BusinessDataReader::loadRefence}).
 */
@FunctionalInterface
public interface RefDataProvider {

	void fillReferenceData(Object[] dataEntities, IDataEntityType type);
}
