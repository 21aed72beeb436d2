/*
 * Checks TicketsInfoHelper and TicketHelper on issuing tickets, paging bills, looking up goods and
 * gifts, activating tickets and handling payment callbacks. Tests seed data with Seed and with
 * local builders: item for goods, giftTicket for a ticket whose invitation lists gifts,
 * waitingTicket for a ticket awaiting activation, paidOrder for a POS sale and paymentFlow for a
 * payment record. Results are checked by querying the stored tickets, bills, orders and action
 * flows back, not only the returned objects.
 */
package kd.occ.ocdbd.business.helper.ticket;

import static kd.occ.ocdbd.business.helper.ticket.Seed.load;
import static kd.occ.ocdbd.business.helper.ticket.Seed.obj;
import static kd.occ.ocdbd.business.helper.ticket.Seed.publishBill;
import static kd.occ.ocdbd.business.helper.ticket.Seed.row;
import static kd.occ.ocdbd.business.helper.ticket.Seed.save;
import static kd.occ.ocdbd.business.helper.ticket.Seed.ticket;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.StandIn;
import kd.occ.ocbase.common.enums.CancelStatusEnum;
import kd.occ.ocbase.common.enums.TicketStatusEnum;
import kd.occ.ocbase.common.enums.ticket.TicketUsageModeEnum;
import kd.occ.ocbase.common.pojo.TicketInfoParamVO;
import kd.occ.ocbase.common.pojo.TicketsInfoVO;

class TicketsInfoHelperTest {

	/**
	 * Name of the issued-ticket status, compared with stored ticketstatus strings.
	 */
	private static final String SEND = TicketStatusEnum.SEND.getName();

	private DynamicObject member;

	@BeforeEach
	void reset() {
		StandIn.reset();
		member = save("ocdbd_user", "name", "M1");
	}

	/**
	 * All ticket action flows, with the fields the activation and payment tests assert on.
	 */
	private static DynamicObjectCollection flows() {
		return QueryServiceHelper.query("ocgcm_ticketactionflow",
				"ticketid,vipid,opertype,billformid,billno,billid,org,branch", null);
	}

	/**
	 * Page 0 of the lists for one ticket. The id must be a Long primary key.
	 */
	private static TicketInfoParamVO page(Object ticketId) {
		TicketInfoParamVO param = new TicketInfoParamVO();
		param.setId((Long) ticketId);
		param.setPageIndex(0);
		return param;
	}

	private static List<Long> itemIds(JSONObject answer) {
		JSONArray rows = answer.getJSONArray("data");
		// Item ids are sorted, so the comparison does not depend on the helper's row order.
		return rows.stream().map(row -> ((JSONObject) row).getLong("itemid")).sorted().collect(Collectors.toList());
	}

	private static DynamicObject item(Object... fields) {
		return save("ocdbd_iteminfo", fields);
	}

	@Test
	void issuesThePublishBillsTicketsToTheBuyer() {
		// The tickets start in status 0, and the bill's entry rows link them to the member.
		// Issuing must move both to SEND for that member.
		DynamicObject bill = publishBill(member, ticket("T1", "0"), ticket("T2", "0"));

		List<TicketsInfoVO> result = TicketsInfoHelper.saveTicketsInfo(List.of((Long) bill.getPkValue()),
				"ocgcm_ticketspublish", null);

		assertEquals(List.of("T1", "T2"), result.stream().map(TicketsInfoVO::getNumber).collect(Collectors.toList()));
		DynamicObjectCollection tickets = QueryServiceHelper.query("ocdbd_ticketinfo", "ticketstatus,vipid", null);
		assertTrue(tickets.stream().allMatch(t -> SEND.equals(t.getString("ticketstatus"))
				&& t.getLong("vipid") == (Long) member.getPkValue()));
	}

	@Test
	void refusesAnUnknownBillSource() {
		// Any entity other than the publish bill, or no entity at all, is refused by both update
		// and save.
		assertThrows(KDBizException.class, () -> TicketsInfoHelper.updateTicketsInfo(List.of(1L), "ocgcm_other", null));
		assertThrows(KDBizException.class, () -> TicketsInfoHelper.saveTicketsInfo(List.of(1L), null, null));
	}

	@Test
	void pagesAuditedBillsNewestFirst() {
		// This makes 22 bills audited at 0 to 21 seconds. P21 stays in status A, which leaves the
		// audited bills P0 to P20, 21 in all. Newest first, page 0 holds P20 down to P1 (20 rows)
		// and page 1 holds only P0.
		for (int i = 0; i < 22; i++) {
			save("ocgcm_ticketspublish", "billno", "P" + i, "billstatus", i == 21 ? "A" : "C", "auditdate", new Date(i * 1000L));
		}
		TicketInfoParamVO param = new TicketInfoParamVO();
		param.setPageIndex(0);
		QFilter filter = new QFilter("billno", "like", "P%");

		DynamicObject[] first = TicketHelper.queryBillListForPage("ocgcm_ticketspublish", "billno", filter, param);

		assertEquals(20, first.length);
		assertEquals("P20", first[0].getString("billno"));
		param.setPageIndex(1);
		assertEquals("P0", TicketHelper.queryListForPage("ocgcm_ticketspublish", "billno", filter, param)[0].getString("billno"));
	}

	@Test
	void refusesAnEmptyParameterOrAMissingPageIndex() {
		// A null parameter makes doHelp throw this message.
		KDBizException empty = assertThrows(KDBizException.class, () -> TicketHelper.doHelp(null));
		assertEquals("JsonObject参数为空，请重新输入参数", empty.getMessage());
		// An id without a page index is refused by the page query and by both ticket list queries.
		TicketInfoParamVO param = new TicketInfoParamVO();
		param.setId(1L);
		assertThrows(KDBizException.class, () -> TicketHelper.queryListForPage("ocgcm_ticketspublish", "id",
				new QFilter("id", ">", 0), param));
		assertThrows(KDBizException.class, () -> TicketsInfoHelper.queryItemListForTicket(param));
		assertThrows(KDBizException.class, () -> TicketsInfoHelper.queryGiftListForTicket(param));
	}

	@Test
	void listsTheGoodsOfATicketsType() {
		// Each type row names its match by the field it fills: a goods item, a brand, a parent
		// class and an item label.
		DynamicObject brand = save("ocdbd_itembrand", "number", "B");
		DynamicObject parentClass = save("ocdbd_itemclass", "number", "C1");
		DynamicObject childClass = save("ocdbd_itemclass", "number", "C2", "parent", parentClass.getPkValue());
		DynamicObject goods = item("name", "goods", "shorttitle", "G");
		DynamicObject byBrand = item("name", "brand", "itembrands", brand.getPkValue(), "enable", "1", "status", "C");
		// Same brand but enable 0, so the brand match must leave it out.
		item("name", "disabled", "itembrands", brand.getPkValue(), "enable", "0", "status", "C");
		// This item is linked only to child class C2, whose parent C1 is on the ticket type, so
		// the class match must reach down the tree.
		DynamicObject byClass = obj("ocdbd_iteminfo", "name", "class", "enable", "1", "status", "C");
		row(byClass, "itemclassentity", "goodsclasssid", childClass.getPkValue());
		save(byClass);
		// Like goods, this item has no enable or status set, yet it is expected in the list.
		DynamicObject byLabel = item("name", "label");
		DynamicObject label = obj("ocdbd_item_label", "number", "L");
		row(label, "entryentity", "item", byLabel);
		save(label);
		// With isallgoods false, the type's goods rows decide which items are listed.
		DynamicObject type = obj("ocdbd_ticketstype", "isallgoods", false);
		row(type, "tictgoodsentry", "type", "1", "goods", goods);
		row(type, "tictgoodsentry", "type", "3", "brand", brand);
		row(type, "tictgoodsentry", "type", "2", "goodsclassify", parentClass);
		row(type, "tictgoodsentry", "type", "4", "itemlabel", label);
		DynamicObject ticket = save("ocdbd_ticketinfo", "number", "T1", "tickettypeid", save(type));

		JSONObject answer = TicketsInfoHelper.queryItemListForTicket(page(ticket.getPkValue()));

		// The expected ids are in creation order and are compared with sorted ids, which holds
		// only while ids grow as records are saved.
		assertEquals(List.of(goods, byBrand, byClass, byLabel).stream().map(i -> (Long) i.getPkValue())
				.collect(Collectors.toList()), itemIds(answer));
		// The assert expects the directly named goods as the first row, carrying its shorttitle G.
		assertEquals("G", answer.getJSONArray("data").getJSONObject(0).getString("shorttitle"));
	}

	/**
	 * The ticket reaches its gifts through its invitation: the invitation's row for the ticket
	 * type holds one gift row per item. With no gifts, that row is empty.
	 */
	private DynamicObject giftTicket(DynamicObject... gifts) {
		DynamicObject type = save("ocdbd_ticketstype", "number", "TT");
		DynamicObject invitation = obj("ocgcm_olinvitation", "number", "I1");
		DynamicObject typeRow = row(invitation, "tickettypeentry", "tickettypeid", type);
		for (DynamicObject gift : gifts) {
			row(typeRow, "selectgiftentryentity", "itemid", gift);
		}
		return save("ocdbd_ticketinfo", "number", "T1", "tickettypeid", type, "olinvitateid", save(invitation));
	}

	@Test
	void listsTheGiftsOfATicket() {
		DynamicObject gift1 = item("name", "gift1");
		DynamicObject gift2 = item("name", "gift2");
		// This item is not on the invitation and must not appear.
		item("name", "other");

		JSONObject answer = TicketsInfoHelper.queryGiftListForTicket(page(giftTicket(gift1, gift2).getPkValue()));

		assertEquals(List.of(gift1.getPkValue(), gift2.getPkValue()), itemIds(answer));
	}

	@Test
	void aTicketWithoutGiftsHasNoGiftList() {
		// A ticket without an invitation fails with this message. One whose invitation has no gift
		// rows is refused as well.
		KDBizException noInvitation = assertThrows(KDBizException.class, () -> TicketsInfoHelper
				.queryGiftListForTicket(page(ticket("T0", SEND).getPkValue())));
		assertEquals("该礼券没有适用赠品", noInvitation.getMessage());
		assertThrows(KDBizException.class,
				() -> TicketsInfoHelper.queryGiftListForTicket(page(giftTicket().getPkValue())));
	}

	@Test
	void buildsTicketsFromASpec() {
		// The outer key is the ticket number and the inner map holds that ticket's field values.
		List<TicketsInfoVO> result = TicketsInfoHelper.buildTicketInfo(
				Map.of("TK1", Map.of("ticketstatus", SEND, "vipid", member.getPkValue())));

		assertEquals("TK1", result.get(0).getNumber());
		DynamicObject stored = QueryServiceHelper.queryOne("ocdbd_ticketinfo", "number,ticketstatus,vipid",
				new QFilter("id", "=", result.get(0).getId()).toArray());
		assertEquals("TK1", stored.getString("number"));
		assertEquals(SEND, stored.getString("ticketstatus"));
		assertEquals(member.getPkValue(), stored.getLong("vipid"));
	}

	/** A ticket of the member waiting for activation, whose invitation asks the amount of the goods (or any). */
	private DynamicObject waitingTicket(String number, long auditTime, String amount, DynamicObject... goods) {
		// With no goods given, isallgoods is true. Otherwise the usecond rows list the goods whose
		// order lines count toward activateamount. The ticket is audited, enabled, not cancelled
		// and waiting for activation.
		DynamicObject type = save("ocdbd_ticketstype", "usagemode", TicketUsageModeEnum.ITEM_CONVERT.getName());
		DynamicObject invitation = obj("ocgcm_olinvitation", "isallgoods", goods.length == 0, "activateamount",
				new BigDecimal(amount));
		DynamicObject typeRow = row(invitation, "tickettypeentry", "tickettypeid", type);
		for (DynamicObject one : goods) {
			row(typeRow, "usecondentryentity", "goods", one);
		}
		return save("ocdbd_ticketinfo", "number", number, "tickettypeid", type, "olinvitateid", save(invitation),
				"vipid", member, "ticketstatus", TicketStatusEnum.WAIT_ACTIVATE.getName(), "cancelstatus",
				CancelStatusEnum.NOCANCEL.toString(), "status", "C", "enable", "1", "auditdate", new Date(auditTime));
	}

	/** A paid POS order of the member: 120 in all, goods lines A=30 and C=50. */
	private DynamicObject paidOrder(DynamicObject a, DynamicObject c) {
		DynamicObject order = obj("ocpos_saleorder", "billno", "POS001", "salestatus", "S", "totalrealamount",
				new BigDecimal(120), "member", member, "bizorgid", save("bos_org", "number", "ORG"), "salebranchid",
				save("ocdbd_channel", "number", "SHOP"));
		row(order, "goodsentryentity", "goodsid", a, "linereceivableamount", new BigDecimal(30));
		row(order, "goodsentryentity", "goodsid", c, "linereceivableamount", new BigDecimal(50));
		return save(order);
	}

	@Test
	void activatesTheEarliestQualifyingGiftTicket() {
		DynamicObject a = item("name", "A");
		DynamicObject order = paidOrder(a, item("name", "C"));
		// T1 asks 100 on any goods. The order lines sum to only 80, so T1 qualifies through
		// totalrealamount 120. T2 is audited earlier but asks 40 on A or B, and A's line gives
		// only 30, so T2 is passed over.
		waitingTicket("T1", 2000L, "100");
		waitingTicket("T2", 1000L, "40", a, item("name", "B"));

		TicketsInfoVO result = TicketsInfoHelper.activateTicketInfo((Long) order.getPkValue());

		assertEquals("T1", result.getNumber());
		DynamicObject t1 = QueryServiceHelper.queryOne("ocdbd_ticketinfo", "ticketstatus,activateposorderid,activateposorderno",
				new QFilter("number", "=", "T1").toArray());
		assertEquals(SEND, t1.getString("ticketstatus"));
		assertEquals(order.getPkValue(), t1.getLong("activateposorderid"));
		assertEquals("POS001", t1.getString("activateposorderno"));
		// The order is flagged isactivateticket after activation.
		assertTrue(load(order).getBoolean("isactivateticket"));
		DynamicObject flow = flows().get(0);
		assertEquals("TICKET_ACTIVATE", flow.getString("opertype"));
		assertEquals("gcm_ticketactivate", flow.getString("billformid"));
		assertEquals("POS001", flow.getString("billno"));
		// The flow takes its org from the order's bizorgid.
		assertEquals(order.getLong("bizorgid_id"), flow.getLong("org"));
		assertEquals(member.getPkValue(), flow.getLong("vipid"));
	}

	@Test
	void anItemOnSeveralOrderLinesCountsEveryLine() {
		DynamicObject a = item("name", "A");
		// Both lines carry A, so 30 + 50 = 80 reaches the 60 asked. Either line alone (30 or 50)
		// would fall short.
		DynamicObject order = paidOrder(a, a);
		waitingTicket("T1", 1000L, "60", a);

		assertEquals("T1", TicketsInfoHelper.activateTicketInfo((Long) order.getPkValue()).getNumber());
	}

	@Test
	void anOrderThatCannotActivateIsRefused() {
		// With no waiting ticket, the error is that the member has none to activate. T1 then asks
		// 40 on A, but A's line gives 30, so activation fails on the condition.
		DynamicObject a = item("name", "A");
		DynamicObject order = paidOrder(a, item("name", "C"));
		KDBizException none = assertThrows(KDBizException.class,
				() -> TicketsInfoHelper.activateTicketInfo((Long) order.getPkValue()));
		assertEquals("该用户没有可激活的礼券", none.getMessage());
		waitingTicket("T1", 1000L, "40", a);
		KDBizException tooLittle = assertThrows(KDBizException.class,
				() -> TicketsInfoHelper.activateTicketInfo((Long) order.getPkValue()));
		assertEquals("激活失败，不符合激活条件", tooLittle.getMessage());
		// Setting salestatus back to A, the status the unpaid sale order has in
		// aPaidSaleOrderGoesToThePosService, makes activation refuse the order again.
		save(Seed.set(load(order), "salestatus", "A"));
		assertThrows(KDBizException.class, () -> TicketsInfoHelper.activateTicketInfo((Long) order.getPkValue()));
	}

	@Test
	void aPaidPublishBillIsAuditedAndIssuesItsTickets() {
		DynamicObject bill = publishBill(member, ticket("T1", "0"), ticket("T2", "0"));
		DynamicObject payMode = save("ocdbd_paymode", "number", "alipay");

		// Order O2, trade T2, amount 100 and the pay mode id. The new payment row comes after the
		// seeded one, so it is read at index 1.
		TicketsInfoHelper.updateTicketPublishStatus((Long) bill.getPkValue(), "O2", "T2", new BigDecimal(100),
				(Long) payMode.getPkValue(), 0L);

		DynamicObject paid = load(bill);
		assertEquals("C", paid.getString("billstatus"));
		assertEquals("S", paid.getString("salestatus"));
		assertEquals(0, new BigDecimal(100).compareTo(paid.getBigDecimal("realamount")));
		DynamicObject payRow = paid.getDynamicObjectCollection("paymodeentry").get(1);
		assertEquals(payMode.getPkValue(), payRow.getLong("paymodeid_id"));
		assertEquals("T2", payRow.getString("tradereference"));
		assertEquals(paid.getLong("settlecurrencyid_id"), payRow.getLong("paycurrencyid_id"));
		assertTrue(QueryServiceHelper.query("ocdbd_ticketinfo", "ticketstatus", null).stream()
				.allMatch(t -> SEND.equals(t.getString("ticketstatus"))));
		DynamicObjectCollection flows = flows();
		// The action flows include TICKET_SEND flows for the member.
		assertEquals(2, flows.size());
		assertEquals("TICKET_SEND", flows.get(1).getString("opertype"));
		assertEquals(member.getPkValue(), flows.get(1).getLong("vipid"));
	}

	@Test
	void aPaidSaleOrderGoesToThePosService() {
		// Given a POS sale order id, the same call updates the order instead: status S, the amount
		// into totalrealamount and the trade into tradeno.
		DynamicObject order = save("ocpos_saleorder", "billno", "POS1", "salestatus", "A");

		TicketsInfoHelper.updateTicketPublishStatus((Long) order.getPkValue(), "O3", "T3", new BigDecimal(80), 0L, 0L);

		DynamicObject paid = load(order);
		assertEquals("S", paid.getString("salestatus"));
		assertEquals(0, new BigDecimal(80).compareTo(paid.getBigDecimal("totalrealamount")));
		assertEquals("T3", paid.getString("tradeno"));
	}

	/**
	 * createtime is set the given minutes before now, so a test can place a flow inside or outside
	 * a time window.
	 */
	private static DynamicObject paymentFlow(String orderNo, String status, long minutesAgo, Object... fields) {
		return save(Seed.set(obj("ocdbd_paymentflow", "orderno", orderNo, "payoption", "1", "paystatus", status,
				"createtime", new Date(System.currentTimeMillis() - minutesAgo * 60000)), fields));
	}

	@Test
	void thePaymentCallbackCompletesTheFlowAndPaysTheBill() {
		DynamicObject bill = publishBill(member, ticket("T1", "0"));
		DynamicObject payMode = save("ocdbd_paymode", "number", "alipay");
		// A pending flow for order O1 that points at the bill and the pay mode.
		DynamicObject flow = paymentFlow("O1", "D", 1, "billid", bill.getPkValue(), "settlement", payMode,
				"settleamount", new BigDecimal(50));

		TicketsInfoHelper.updatePaymentFlowAndTicketPublishStatus("O1", "T9");

		assertEquals("A", load(flow).getString("paystatus"));
		assertEquals("T9", load(flow).getString("tradereference"));
		DynamicObject paid = load(bill);
		assertEquals("C", paid.getString("billstatus"));
		assertEquals(payMode.getPkValue(), paid.getDynamicObjectCollection("paymodeentry").get(1).getLong("paymodeid_id"));
		// Repeating the callback leaves the bill with two payment rows and one action flow, so it
		// takes effect only once.
		TicketsInfoHelper.updatePaymentFlowAndTicketPublishStatus("O1", "T9");
		assertEquals(2, load(bill).getDynamicObjectCollection("paymodeentry").size());
		assertEquals(1, flows().size());
	}

	@Test
	void listsThePendingOnlinePaymentsOfTheLastHour() {
		// O1 is pending and 30 minutes old, so it is listed. O2 is pending but 120 minutes old,
		// outside the hour. O3 is recent but in status A.
		paymentFlow("O1", "D", 30);
		paymentFlow("O2", "D", 120);
		paymentFlow("O3", "A", 30);

		DynamicObjectCollection pending = TicketsInfoHelper.getPaymentFlow();

		assertEquals(List.of("O1"), pending.stream().map(r -> r.getString("orderno")).collect(Collectors.toList()));
	}
}
