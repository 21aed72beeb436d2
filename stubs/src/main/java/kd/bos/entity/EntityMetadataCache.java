package kd.bos.entity;

import kd.bos.standin.Metadata;

/**
 * Host stand-in: entity types by name, from the stand-in's metadata.
 */
public class EntityMetadataCache {

	public static MainEntityType getDataEntityType(String entityName) {
		return Metadata.type(entityName);
	}
}
