/*
 * Exercises SnmainFilePushChannelOutHelper.pushSnmainFileChannelOut, which turns a list of serial
 * records into channel out bills and voids each serial whose bill passes audit. The tests seed
 * records with save, run the push, and read the results back. A bill is found through a filter on
 * the serial id in its entry row, and a serial by reloading it. They cover a full success, a batch
 * whose only audit fails, a partly audited batch and a serial that was never stored.
 */
package kd.occ.ocdbd.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.StandIn;

class SnmainFilePushChannelOutHelperTest {

	private static final String OUT_BILL = "ococic_channeloutbill";

	@BeforeEach
	void reset() {
		StandIn.reset();
	}

	/**
	 * Arguments after the entity name are field name and value pairs, so they must come in even
	 * numbers; the object is saved before it is returned, which gives it a primary key.
	 */
	private static DynamicObject save(String entity, Object... kv) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		for (int i = 0; i < kv.length; i += 2) {
			obj.set((String) kv[i], kv[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] { obj });
		return obj;
	}

	/**
	 * Each serial is stored with status 1 and item 300, so the entry's item_id can be checked
	 * against 300 after the push.
	 */
	private static DynamicObject serial(String number) {
		return save("ococic_snmainfile", "number", number, "snstatus", "1", "item", 300L);
	}

	private static DynamicObject reload(DynamicObject obj) {
		return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "ococic_snmainfile");
	}

	/**
	 * Ties a bill back to one serial by matching the serial's primary key in the bill's entry
	 * rows.
	 */
	private static DynamicObject outBillOf(DynamicObject serial) {
		return BusinessDataServiceHelper.loadSingle(OUT_BILL, null,
				new QFilter("billentry.chnloutbill_sn.serialid", "=", serial.getPkValue()).toArray());
	}

	@Test
	void pushesOneAuditedOutBillPerSerialAndVoidsTheSerials() {
		DynamicObject s1 = serial("S1-no");
		DynamicObject s2 = serial("S2-no");

		SnmainFilePushChannelOutHelper.pushSnmainFileChannelOut(List.of(s1, s2), new BigDecimal("3"));

		for (DynamicObject serial : List.of(s1, s2)) {
			DynamicObject bill = outBillOf(serial);
			assertEquals("C", bill.getString("billstatus"));
			// Quantities are compared with compareTo so that a scale difference such as 3 against
			// 3.00 does not fail the check.
			assertEquals(0, new BigDecimal("3").compareTo(bill.getBigDecimal("sumqty")));
			DynamicObject entry = bill.getDynamicObjectCollection("billentry").get(0);
			for (String qty : new String[] { "quantity", "basequantity", "auxquantity" }) {
				assertEquals(0, new BigDecimal("3").compareTo(entry.getBigDecimal(qty)));
			}
			assertEquals(300L, entry.getLong("item_id"));
			DynamicObject voided = reload(serial);
			assertEquals("6", voided.getString("snstatus"));
			// A voided serial has status 6, and its number starts with the old number followed by
			// cancle.
			assertTrue(voided.getString("number").startsWith(serial.getString("number") + "cancle"));
		}
		// Bill numbers start with the upper-case entity number and differ from bill to bill.
		assertTrue(outBillOf(s1).getString("billno").startsWith("OCOCIC_CHANNELOUTBILL"));
		assertNotEquals(outBillOf(s1).getString("billno"), outBillOf(s2).getString("billno"));
	}

	@Test
	void aPushWhoseAuditFailsThrowsAndVoidsNothing() {
		// A bill already holding number 000001 makes the audit of the first pushed bill fail on a
		// duplicate number.
		save(OUT_BILL, "billno", "OCOCIC_CHANNELOUTBILL000001", "billstatus", "C");
		DynamicObject s1 = serial("S1-no");

		KDBizException e = assertThrows(KDBizException.class,
				() -> SnmainFilePushChannelOutHelper.pushSnmainFileChannelOut(List.of(s1), BigDecimal.ONE));

		// With a single serial the failed audit surfaces as an exception whose message names the
		// duplicate number twice, and the serial keeps status 1.
		assertEquals("渠道出库单自动审核失败：单据编号OCOCIC_CHANNELOUTBILL000001已存在。单据编号OCOCIC_CHANNELOUTBILL000001已存在。",
				e.getMessage());
		assertEquals("1", reload(s1).getString("snstatus"));
	}

	@Test
	void aPartlyAuditedPushVoidsOnlyTheAuditedSerialsAndKeepsTheRuleQuantityForZero() {
		// Only the first new bill clashes with the stored 000001, so the second bill can still
		// pass audit.
		save(OUT_BILL, "billno", "OCOCIC_CHANNELOUTBILL000001", "billstatus", "C");
		DynamicObject s1 = serial("S1-no");
		DynamicObject s2 = serial("S2-no");

		// No exception is expected here: the clashing bill stays at status B with its serial still
		// at 1, while the other bill reaches C and its serial becomes 6.
		SnmainFilePushChannelOutHelper.pushSnmainFileChannelOut(List.of(s1, s2), BigDecimal.ZERO);

		assertEquals("B", outBillOf(s1).getString("billstatus"));
		assertEquals("1", reload(s1).getString("snstatus"));
		assertEquals("C", outBillOf(s2).getString("billstatus"));
		assertEquals("6", reload(s2).getString("snstatus"));
		// The zero quantity argument is not written to the bill; the audited bill ends with sumqty
		// 1.
		assertEquals(0, BigDecimal.ONE.compareTo(outBillOf(s2).getBigDecimal("sumqty")));
	}

	@Test
	void aSerialThatNoLongerExistsFailsThePush() {
		DynamicObject s1 = serial("S1-no");
		// This record carries id 99 but is never saved, so the push cannot find it as a source.
		DynamicObject gone = BusinessDataServiceHelper.newDynamicObject("ococic_snmainfile");
		gone.set("id", 99L);

		KDBizException e = assertThrows(KDBizException.class,
				() -> SnmainFilePushChannelOutHelper.pushSnmainFileChannelOut(List.of(s1, gone), BigDecimal.ONE));

		assertEquals("自动生成渠道出库单出现异常:下推失败：源单99不存在。", e.getMessage());
		// Loading every out bill with no filter returns none, so even s1, which exists, gets no
		// bill once another source is missing.
		assertEquals(0, BusinessDataServiceHelper.load(OUT_BILL, "id", null).length);
	}
}
