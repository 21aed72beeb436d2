package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.standin.EntityStore;
import kd.bos.standin.Values;

/**
 * Host stand-in: the org structure, read from the stored {@code bos_org} objects and their {@code parent}.
 */
public class OrgUnitServiceHelper {

	/** Each org's direct parent in the view; orgs without a stored parent are absent. */
	public static Map<Long, Long> getDirectSuperiorOrg(String viewNumber, List<Long> orgIds) {
		Map<Long, Long> parents = new HashMap<>();
		for (Long orgId : orgIds) {
			Map<String, Object> org = EntityStore.record("bos_org", orgId);
			Object parent = org == null ? null : org.get("parent");
			if (!Values.isEmptyPk(parent)) {
				parents.put(orgId, Values.toLong(parent));
			}
		}
		return parents;
	}
}
