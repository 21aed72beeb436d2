package kd.bos.dataentity.metadata;

/**
 * Host stand-in: a property of a data entity type.
 */
public interface IDataEntityProperty {

	String getName();
}
