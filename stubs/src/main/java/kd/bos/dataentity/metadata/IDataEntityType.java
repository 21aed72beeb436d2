package kd.bos.dataentity.metadata;

/**
 * Host stand-in: the type of a data entity.
 */
public interface IDataEntityType {

	String getName();
}
