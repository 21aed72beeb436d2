/*
 * Builds and saves test records through BusinessDataServiceHelper and SaveServiceHelper, so the
 * ticket tests can set up the data the helpers read. set fills fields, obj and row create a
 * top-level object or an entry row and then fill it, and save stores a record and returns that
 * same object so calls can nest. publishBill combines these into a ticket sale bill with one entry
 * row per ticket and one payment row.
 */
package kd.occ.ocdbd.business.helper.ticket;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Seeds the host stand-in for the ticket tests. */
final class Seed {

	/**
	 * Fields come as name, value pairs: index i holds a field name and i + 1 its value. An odd
	 * count makes the last name read past the array and throw ArrayIndexOutOfBoundsException.
	 */
	static DynamicObject set(DynamicObject obj, Object... fields) {
		for (int i = 0; i < fields.length; i += 2) {
			obj.set((String) fields[i], fields[i + 1]);
		}
		return obj;
	}

	static DynamicObject obj(String entity, Object... fields) {
		return set(BusinessDataServiceHelper.newDynamicObject(entity), fields);
	}

	/**
	 * The row is added to the parent's entry collection and has no save of its own, so it is
	 * stored when the parent is saved.
	 */
	static DynamicObject row(DynamicObject parent, String entry, Object... fields) {
		return set(parent.getDynamicObjectCollection(entry).addNew(), fields);
	}

	static DynamicObject save(DynamicObject obj) {
		SaveServiceHelper.save(new DynamicObject[] { obj });
		return obj;
	}

	static DynamicObject save(String entity, Object... fields) {
		return save(obj(entity, fields));
	}

	/**
	 * Reads the record back by primary key and entity name, so tests see what the helpers stored.
	 */
	static DynamicObject load(DynamicObject obj) {
		return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDataEntityType().getName());
	}

	/** Bill P1 at a branch of an org, selling the tickets to the member at 50 each, paid 50 each by trade T1/O1. */
	static DynamicObject publishBill(DynamicObject member, DynamicObject... tickets) {
		// The branch carries a saved org as saleorg, which the tests later compare as saleorg_id.
		DynamicObject branch = save("ocdbd_channel", "saleorg", save("bos_org", "number", "ORG"));
		DynamicObject bill = obj("ocgcm_ticketspublish", "billno", "P1", "branchid", branch, "publishqty", tickets.length,
				"settlecurrencyid", save("bd_currency", "number", "CNY"), "billstatus", "A");
		// The payment equals 50 per ticket, so two tickets give 100, the sum of the entry rows
		// below.
		BigDecimal amount = new BigDecimal(50 * tickets.length);
		for (DynamicObject ticket : tickets) {
			row(bill, "entryentity", "ticketid", ticket, "tickettypeid", ticket.get("tickettypeid"), "vipid", member,
					"realsaleamount", new BigDecimal(50));
		}
		row(bill, "paymodeentry", "paymodeid", save("ocdbd_paymode", "number", "wechatpayment"), "payamount", amount,
				"tradereference", "T1", "outorderno", "O1");
		return save(bill);
	}

	static DynamicObject ticket(String number, String status) {
		return save("ocdbd_ticketinfo", "number", number, "ticketstatus", status, "tickettypeid",
				save("ocdbd_ticketstype", "number", "TT"));
	}
}
