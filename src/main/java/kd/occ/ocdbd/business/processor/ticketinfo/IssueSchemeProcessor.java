/*
 * Handles one member's claim on an issue scheme: loads the scheme, rejects the claim when the
 * scheme's total or the member's quota is reached, creates and saves one ticket numbered by the
 * ticketinfo code rule, then saves a send flow row pointing back at the scheme. The ticket is
 * saved before the flow row, because the flow helper loads each ticket id and throws when it is
 * missing.
 */
package kd.occ.ocdbd.business.processor.ticketinfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.occ.ocbase.common.enums.CancelStatusEnum;
import kd.occ.ocbase.common.enums.OptionDirectEnum;
import kd.occ.ocbase.common.enums.TicketFlowOperTypeEnum;
import kd.occ.ocbase.common.enums.TicketStatusEnum;
import kd.occ.ocbase.common.pojo.TicketDistributeParamVo;
import kd.occ.ocbase.common.pojo.TicketFlowParamVO;
import kd.occ.ocbase.common.pojo.TicketParamVO;
import kd.occ.ocbase.common.pojo.TicketsInfoVO;
import kd.occ.ocbase.common.util.CodeRuleUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocdbd.business.helper.TicketActionFlowHelper;
import kd.occ.ocdbd.business.helper.ticket.TicketDistributeHelper;

/**
 * A member claims a ticket of an issue scheme, within the scheme's total and per-member quotas.
 */
class IssueSchemeProcessor {

	/**
	 * The builder has no fields, so one instance serves every call.
	 */
	private static final TicketInfoBuilderProcessor BUILDER = new TicketInfoBuilderProcessor();

	static List<TicketsInfoVO> process(TicketParamVO param) {
		// ProcessorContext sends only ocdbd_issuescheme requests here; any other parameter type
		// makes this cast throw ClassCastException.
		TicketDistributeParamVo claim = (TicketDistributeParamVo) param;
		DynamicObject scheme = TicketDistributeHelper.queryDetail(claim);
		// Either quota check stops the claim before anything is created or saved.
		if (TicketDistributeHelper.isExceedTotalQty(scheme, claim)
				|| TicketDistributeHelper.isExceedVipGetMaxQty(scheme, claim)) {
			throw new KDBizException(
					ResManager.loadKDString("已达到可领取数量", "IssueSchemeProcessor_0", "occ-ocdbd-business"));
		}
		Map<String, Object> ticket = new HashMap<>();
		ticket.put("tickettypeid", DynamicObjectUtils.getPkValue(scheme, "tickettypeid"));
		ticket.put("vipid", claim.getVipId());
		ticket.put("ticketstatus", TicketStatusEnum.SEND.getName());
		ticket.put("cancelstatus", CancelStatusEnum.NOCANCEL.toString());
		ticket.put("status", "C");
		ticket.put("enable", "1");
		// A singleton map with the code-rule number as key makes the builder create exactly one
		// ticket, so tickets.get(0) at the next step is that ticket.
		List<TicketsInfoVO> tickets = BUILDER.buildTicketInfo(
				Collections.singletonMap(CodeRuleUtil.getCodeRule("ocdbd_ticketinfo"), ticket));

		TicketFlowParamVO flow = new TicketFlowParamVO();
		flow.setBillIdList(Collections.singletonList(tickets.get(0).getId()));
		flow.setOperType(TicketFlowOperTypeEnum.TICKET_SEND);
		flow.setOption(OptionDirectEnum.OPTIONDIRECT_RIGHT);
		flow.setBillFormId("ocdbd_issuescheme");
		flow.setSourceBillNo(scheme.getString("number"));
		// The flow row's source bill fields hold the scheme's number and id, so the ticket's
		// history leads back to the scheme.
		flow.setSourceBillId(scheme.getString("id"));
		flow.setBranchId(claim.getBranchId());
		TicketActionFlowHelper.saveTicketActionFLow(flow);
		return tickets;
	}
}
