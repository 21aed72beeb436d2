package kd.occ.ocpos.mservice;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in of the POS app's sale-order service: marks a sale order paid.
 */
public class SaleOrderServiceImpl {

	public void afterPaySuccess(Long billId, BigDecimal payAmount, String outTradeNo, String tradeNo, String payOption) {
		DynamicObject order = BusinessDataServiceHelper.loadSingle(billId, "ocpos_saleorder");
		order.set("salestatus", "S");
		order.set("totalrealamount", payAmount);
		order.set("outtradeno", outTradeNo);
		order.set("tradeno", tradeNo);
		SaveServiceHelper.save(new DynamicObject[] { order });
	}
}
