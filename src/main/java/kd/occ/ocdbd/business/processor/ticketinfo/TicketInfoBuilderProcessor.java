/*
 * Creates one new ocdbd_ticketinfo object per map entry, using the key as its number and each
 * inner pair as a field value, saves them all in one call, and turns them into id-and-number VOs,
 * which TicketBillProcessor also uses for the tickets it changes.
 */
package kd.occ.ocdbd.business.processor.ticketinfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.pojo.TicketsInfoVO;

/**
 * Builds and saves tickets: one ocdbd_ticketinfo per map entry, keyed by its number, holding the entry's values.
 */
public class TicketInfoBuilderProcessor {

	public List<TicketsInfoVO> buildTicketInfo(Map<String, Map<String, Object>> map) {
		List<DynamicObject> tickets = new ArrayList<>();
		for (Map.Entry<String, Map<String, Object>> entry : map.entrySet()) {
			DynamicObject ticket = BusinessDataServiceHelper.newDynamicObject("ocdbd_ticketinfo");
			ticket.set("number", entry.getKey());
			// Inner pairs are set after the number, so an inner "number" entry would replace the
			// key; every inner key must be a field of ocdbd_ticketinfo.
			entry.getValue().forEach(ticket::set);
			tickets.add(ticket);
		}
		// An empty map leads to an empty save and an empty result list.
		SaveServiceHelper.save(tickets.toArray(new DynamicObject[0]));
		return toVOs(tickets);
	}

	static List<TicketsInfoVO> toVOs(List<DynamicObject> tickets) {
		List<TicketsInfoVO> result = new ArrayList<>();
		for (DynamicObject ticket : tickets) {
			TicketsInfoVO vo = new TicketsInfoVO();
			// The pk is read after the save; the cast requires a Long pk.
			vo.setId((Long) ticket.getPkValue());
			vo.setNumber(ticket.getString("number"));
			result.add(vo);
		}
		return result;
	}
}
