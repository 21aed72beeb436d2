package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.Bizpartner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.StandIn;

/**
 * Host stand-in: the permission service; creates business partners and keeps the role assignments it is asked
 * to make, where a caller can read them back.
 */
public class PermissionServiceHelper {

	/** Each role assignment made: role id, user to orgs, whether it was added to the existing ones. */
	private static final List<Object[]> ROLE_ASSIGNMENTS = new ArrayList<>();

	static {
		StandIn.onReset(ROLE_ASSIGNMENTS::clear);
	}

	/** Saves a {@code bd_bizpartner}; false, with the reason appended, when the number is taken. */
	public static boolean createBizpartner(Bizpartner bizpartner, StringBuilder errorInfo) {
		if (QueryServiceHelper.exists("bd_bizpartner",
				new QFilter("number", "=", bizpartner.getNumber()).toArray())) {
			errorInfo.append(String.format("商务伙伴编码%s已存在。", bizpartner.getNumber()));
			return false;
		}
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bd_bizpartner");
		obj.set("name", bizpartner.getName());
		obj.set("number", bizpartner.getNumber());
		obj.set("type", bizpartner.getType());
		obj.set("internal_company", bizpartner.getInternal_company_id());
		obj.set("status", bizpartner.getStatus());
		obj.set("enable", bizpartner.getEnable());
		obj.set("partnerrole", bizpartner.getPartnerrole());
		SaveServiceHelper.save(new DynamicObject[] { obj });
		return true;
	}

	public static void roleAssignUserOrg(String roleId, Map<Long, List<Long>> userOrgIds,
			Map<Long, Boolean> orgIncludeSub, boolean isAdd) {
		synchronized (ROLE_ASSIGNMENTS) {
			ROLE_ASSIGNMENTS.add(new Object[] { roleId, userOrgIds, isAdd });
		}
	}

	public static List<Object[]> getRoleAssignments() {
		synchronized (ROLE_ASSIGNMENTS) {
			return new ArrayList<>(ROLE_ASSIGNMENTS);
		}
	}
}
