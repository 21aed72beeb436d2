package kd.occ.ocbase.common.strategy;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.enums.ControlStrategy;

/**
 * Control strategies of base data.
 */
public class CtrlStrategyUtils {

	/**
	 * The control strategy set for the base data entity and create org (bd_ctrlstrategy), shared in the whole group
	 * when none is set; remembered per org in the cache the caller keeps for a batch.
	 */
	public static String getDefaultCtrlStrategy(String entityName, long createOrgId, Map<Long, String> cache) {
		return cache.computeIfAbsent(createOrgId, orgId -> {
			DynamicObject setting = QueryServiceHelper.queryOne("bd_ctrlstrategy", "ctrlstrategy",
					new QFilter("entitynumber", QCP.equals, entityName).and("createorg", QCP.equals, orgId).toArray());
			return setting == null ? ControlStrategy.SHARE_IN_GLOBAL.toString() : setting.getString("ctrlstrategy");
		});
	}
}
