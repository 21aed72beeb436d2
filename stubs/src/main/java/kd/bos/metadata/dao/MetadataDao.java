package kd.bos.metadata.dao;

import kd.bos.standin.Metadata;

/**
 * Host stand-in: clears the metadata caches, so that entity metadata is read again on next use.
 */
public class MetadataDao {

	public static void cleanAllAppMetadataCache() {
		Metadata.clear();
	}

	public static void cleanPreinsdataCache() {
		Metadata.clear();
	}

	public static void cleanAllPortalAppCache() {
		Metadata.clear();
	}
}
