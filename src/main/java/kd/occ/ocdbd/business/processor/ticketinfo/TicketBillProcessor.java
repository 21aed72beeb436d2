/*
 * Loads the requested bills with only their entry ticket and member columns, loads each row's
 * ticket, sets the instance's status and, where the row names one, the member, then saves all
 * tickets in one call and returns their ids and numbers.
 */
package kd.occ.ocdbd.business.processor.ticketinfo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.enums.TicketStatusEnum;
import kd.occ.ocbase.common.pojo.TicketInfoParamVO;
import kd.occ.ocbase.common.pojo.TicketParamVO;
import kd.occ.ocbase.common.pojo.TicketsInfoVO;

/**
 * Gives the tickets on the entry rows of the requested bills one status, held by the row's member where the row
 * names one.
 */
class TicketBillProcessor {

	private final String billEntity;
	private final TicketStatusEnum status;

	/**
	 * ProcessorContext fixes the status per bill source: SEND for publish bills, RECOVERED for
	 * return bills.
	 */
	TicketBillProcessor(String billEntity, TicketStatusEnum status) {
		this.billEntity = billEntity;
		this.status = status;
	}

	List<TicketsInfoVO> process(TicketParamVO param) {
		DynamicObject[] bills = BusinessDataServiceHelper.load(billEntity, "entryentity.ticketid,entryentity.vipid",
				new QFilter("id", "in", ((TicketInfoParamVO) param).getBillIdList()).toArray());
		List<DynamicObject> tickets = new ArrayList<>();
		for (DynamicObject bill : bills) {
			for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
				// One load per entry row; a ticket listed on two rows is loaded twice and appears
				// twice in both the save and the result.
				DynamicObject ticket = BusinessDataServiceHelper.loadSingle(row.getLong("ticketid_id"),
						"ocdbd_ticketinfo", "number,ticketstatus,vipid");
				ticket.set("ticketstatus", status.getName());
				// A row member id of 0 leaves the ticket's current holder unchanged; a positive id
				// replaces it.
				if (row.getLong("vipid_id") > 0) {
					ticket.set("vipid", row.getLong("vipid_id"));
				}
				tickets.add(ticket);
			}
		}
		SaveServiceHelper.save(tickets.toArray(new DynamicObject[0]));
		return TicketInfoBuilderProcessor.toVOs(tickets);
	}
}
