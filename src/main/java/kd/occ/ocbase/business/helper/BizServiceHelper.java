package kd.occ.ocbase.business.helper;

import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * Business services on the base data that channels share with customers.
 */
public class BizServiceHelper {

	/** Deletes the customer addresses (bd_address) with these ids; the number deleted. */
	public static Object deleteCustomerAddress(List<Long> bdAddressIds) {
		return DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bd_address"), bdAddressIds.toArray());
	}
}
