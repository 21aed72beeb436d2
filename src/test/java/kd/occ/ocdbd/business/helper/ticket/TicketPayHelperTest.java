/*
 * Checks TicketPayHelper's refund, return-bill and payment-flow logic against sale bills from
 * Seed.publishBill, which have one payment row with trade T1 and order O1 worth 50 per ticket.
 * Refunds are tried in two ways. By bill id the result is left empty and a key appears in the
 * distributed cache ocgcm-olstore-cache. By loaded bill the result carries a status, an amount and
 * a message. PayGatewayServiceImpl.refundOf reads back what the gateway recorded for a trade.
 */
package kd.occ.ocdbd.business.helper.ticket;

import static kd.occ.ocdbd.business.helper.ticket.Seed.load;
import static kd.occ.ocdbd.business.helper.ticket.Seed.publishBill;
import static kd.occ.ocdbd.business.helper.ticket.Seed.save;
import static kd.occ.ocdbd.business.helper.ticket.Seed.ticket;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.StandIn;
import kd.occ.ocbase.common.enums.TicketStatusEnum;
import kd.occ.ocbase.common.pay.config.RefundResult;
import kd.occ.ocbase.common.pay.config.TradeStatus;
import kd.occ.ocbase.mservice.PayGatewayServiceImpl;

class TicketPayHelperTest {

	private DynamicObject member;

	@BeforeEach
	void reset() {
		StandIn.reset();
		member = save("ocdbd_user", "name", "M1");
	}

	@Test
	void refundRequestLeavesAShortMarkerPerBill() {
		// A refund by id returns with neither status nor error, so its effect shows only as the
		// key TicketPayHelper_refund followed by the bill id.
		DynamicObject bill = publishBill(member, ticket("T1", TicketStatusEnum.SEND.getName()));

		RefundResult result = TicketPayHelper.refundFromPublishBill((Long) bill.getPkValue());

		assertNull(result.getTradeStatus());
		assertNull(result.getErrorMessage());
		assertTrue(CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ocgcm-olstore-cache")
				.contains("TicketPayHelper_refund" + bill.getPkValue()));
	}

	@Test
	void aCheckedTicketStopsRefundAndReturn() {
		// One CHECKED ticket out of two makes the refund fail, and builderTicketReturn returns
		// null for the same bill.
		DynamicObject bill = publishBill(member, ticket("T1", TicketStatusEnum.SEND.getName()),
				ticket("T2", TicketStatusEnum.CHECKED.getName()));

		RefundResult result = TicketPayHelper.refundFromPublishBill((Long) bill.getPkValue());

		assertEquals(TradeStatus.FAILED, result.getTradeStatus());
		assertEquals("退款失败, 原因: 订单中含有已核销的礼券。", result.getErrorMessage());
		assertNull(TicketPayHelper.builderTicketReturn(load(bill)));
	}

	@Test
	void refundsThePaymentOnceThroughItsChannel() {
		// The bill is loaded, so the refund sees its entry rows and payment row.
		DynamicObject bill = load(publishBill(member, ticket("T1", "1"), ticket("T2", "1")));

		RefundResult result = TicketPayHelper.refundFromPublishBill(bill);

		assertEquals(TradeStatus.SUCCESS, result.getTradeStatus());
		// compareTo ignores scale, so 100 equals 100.00. The amount is the whole payment: 2
		// tickets at 50.
		assertEquals(0, new BigDecimal(100).compareTo(result.getRefundAmount()));
		// The gateway records the refund under trade T1 and numbers it with the bill number P1.
		assertEquals("P1", PayGatewayServiceImpl.refundOf("T1").getString("refundno"));
		// Refunding the same bill a second time fails with a message naming the trade, so a
		// payment is refunded only once.
		RefundResult again = TicketPayHelper.refundFromPublishBill(bill);
		assertEquals(TradeStatus.FAILED, again.getTradeStatus());
		assertEquals("该交易已退款：T1", again.getErrorMessage());
	}

	@Test
	void buildsAReturnBillOfThePublishBill() {
		DynamicObject bill = load(publishBill(member, ticket("T1", "1"), ticket("T2", "1")));

		DynamicObject ret = TicketPayHelper.builderTicketReturn(bill);

		// The return bill mirrors the sale: 2 tickets, a total of 100, one row per ticket in the
		// same order at 50 each, and the org taken from the branch's saleorg.
		assertEquals("B", ret.getString("billstatus"));
		assertEquals("P1", ret.getString("publishbillno"));
		assertEquals(0, new BigDecimal(100).compareTo(ret.getBigDecimal("amount")));
		assertEquals(2, ret.getInt("returnqty"));
		assertEquals(bill.getDynamicObject("branchid").getLong("saleorg_id"), ret.getLong("org_id"));
		DynamicObjectCollection rows = ret.getDynamicObjectCollection("entryentity");
		assertEquals(bill.getDynamicObjectCollection("entryentity").get(1).getLong("ticketid_id"),
				rows.get(1).getLong("ticketid_id"));
		assertEquals(member.getPkValue(), rows.get(0).getLong("vipid_id"));
		assertEquals(0, new BigDecimal(50).compareTo(rows.get(0).getBigDecimal("returnamount")));
		assertEquals(0, new BigDecimal(100).compareTo(
				ret.getDynamicObjectCollection("ticrreturnentry").get(0).getBigDecimal("retamount")));
	}

	@Test
	void recordsOnePendingPaymentFlowPerPayment() {
		DynamicObject bill = load(publishBill(member, ticket("T1", "1")));
		DynamicObject payWay = save("ocdbd_paymode", "number", "wechatpayment");
		DynamicObject branch = bill.getDynamicObject("branchid");
		// The first payment carries pay method, branch and 30; the second only an order number and
		// 20. Sorting by orderno puts O1 first, so flows.get(0) is the payment of 30.
		JSONObject first = new JSONObject();
		first.put("orderNo", "O1");
		first.put("payWay", payWay);
		first.put("salebranchid", branch.getPkValue());
		first.put("amount", new BigDecimal(30));
		JSONObject second = new JSONObject();
		second.put("orderNo", "O2");
		second.put("amount", new BigDecimal(20));

		// Option 1 is stored as the payoption of each flow.
		TicketPayHelper.afterPayTicketSuccess(bill, List.of(first, second), "1");

		DynamicObjectCollection flows = QueryServiceHelper.query("ocdbd_paymentflow",
				"billid,billno,orderno,payoption,paystatus,settlement.id,branch.id,saleorg.id,currency.id,settleamount,paytime",
				null, "orderno");
		assertEquals(2, flows.size());
		DynamicObject flow = flows.get(0);
		assertEquals(bill.getPkValue(), flow.getLong("billid"));
		assertEquals("P1", flow.getString("billno"));
		assertEquals("1", flow.getString("payoption"));
		// New flows are in pay status D, the pending status that getPaymentFlow lists in the
		// TicketsInfoHelper tests.
		assertEquals("D", flow.getString("paystatus"));
		assertEquals(payWay.getPkValue(), flow.getLong("settlement.id"));
		assertEquals(branch.getPkValue(), flow.getLong("branch.id"));
		assertEquals(branch.getLong("saleorg_id"), flow.getLong("saleorg.id"));
		assertEquals(bill.getLong("settlecurrencyid_id"), flow.getLong("currency.id"));
		assertEquals(0, new BigDecimal(30).compareTo(flow.getBigDecimal("settleamount")));
		// Both flows carry the same pay time for one call.
		assertEquals(flow.getDate("paytime"), flows.get(1).getDate("paytime"));
	}
}
