/*
 * Copies one PaymentRecord field by field into a new ocdbd_paymentflow object, stamps it with the
 * server time and saves it at once, so each call writes one row.
 */
package kd.occ.ocbase.business.payhelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.pay.payment.vo.PaymentRecord;

/**
 * Saves payments as ocdbd_paymentflow rows.
 */
public class PaymentFlowHelper {

	/** Saves the payment with its pay option ("1" online, "0" other) and an optional remark. */
	public static void saveAllPaymentFlow(PaymentRecord record, String payOption, String remark) {
		DynamicObject flow = BusinessDataServiceHelper.newDynamicObject("ocdbd_paymentflow");
		flow.set("billid", record.getBillId());
		flow.set("billno", record.getBillNo());
		flow.set("orderno", record.getOrderNo());
		flow.set("bankexchangeno", record.getBankExchangeNo());
		// The record's pay way goes into the settlement field; the other fields map to similarly
		// named columns.
		flow.set("settlement", record.getPayWay());
		flow.set("paywaytype", record.getPayWayType());
		flow.set("branch", record.getBranch());
		flow.set("saleorg", record.getSaleorg());
		flow.set("settleamount", record.getAmount());
		flow.set("cardno", record.getCardNo());
		flow.set("currency", record.getPayCurrency());
		flow.set("paytime", record.getPaytime());
		flow.set("paystatus", record.getPayStatus());
		flow.set("payoption", payOption);
		flow.set("remark", remark);
		// The creation time comes from the server clock, separate from the record's pay time.
		flow.set("createtime", TimeServiceHelper.now());
		// Saved as a one-element array, and nothing is returned, so the caller gets no id back.
		SaveServiceHelper.save(new DynamicObject[] { flow });
	}
}
