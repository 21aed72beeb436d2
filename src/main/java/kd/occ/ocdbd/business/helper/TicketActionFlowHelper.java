/*
 * Writes one ocgcm_ticketactionflow row for each ticket id in the parameter, taking the operation
 * type, direction, source bill, org, branch and operator from the parameter and the member from
 * the loaded ticket. All rows are built first and saved in a single call, so a failure while
 * building leaves nothing saved.
 */
package kd.occ.ocdbd.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.OperationException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.pojo.TicketFlowParamVO;

/**
 * Records ticket operations: one ocgcm_ticketactionflow row per ticket.
 */
public class TicketActionFlowHelper {

	/** Saves the flow rows; throws OperationException for a ticket that does not exist. */
	public static void saveTicketActionFLow(TicketFlowParamVO param) {
		// Tickets are read through the cache in one call and looked up by id inside the loop.
		Map<Object, DynamicObject> tickets = BusinessDataServiceHelper
				.loadFromCache(param.getBillIdList().toArray(), "ocdbd_ticketinfo");
		List<DynamicObject> flows = new ArrayList<>();
		for (Long ticketId : param.getBillIdList()) {
			DynamicObject ticket = tickets.get(ticketId);
			// Throwing here, before the save, means one missing ticket stops the whole batch and
			// no flow row is written.
			if (ticket == null) {
				throw new OperationException(
						ResManager.loadKDString("礼券不存在：", "TicketActionFlowHelper_0", "occ-ocdbd-business") + ticketId);
			}
			DynamicObject flow = BusinessDataServiceHelper.newDynamicObject("ocgcm_ticketactionflow");
			flow.set("ticketid", ticketId);
			// "vipid_id" reads the referenced member's pk without loading the member.
			flow.set("vipid", ticket.getLong("vipid_id"));
			flow.set("opertype", param.getOperType().toString());
			flow.set("optiondirect", param.getOption().toString());
			flow.set("billformid", param.getBillFormId());
			flow.set("billno", param.getSourceBillNo());
			flow.set("billid", param.getSourceBillId());
			flow.set("org", param.getOrgId());
			flow.set("branch", param.getBranchId());
			flow.set("operator", param.getOperatorId());
			// Each row gets the current time from TimeServiceHelper at the moment it is built.
			flow.set("createtime", TimeServiceHelper.now());
			flows.add(flow);
		}
		SaveServiceHelper.save(flows.toArray(new DynamicObject[0]));
	}
}
