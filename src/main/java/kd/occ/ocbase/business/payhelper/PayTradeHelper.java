/*
 * Sends a refund of one trade to the PayGatewayService of the occ/ocbase app through the dispatch
 * service, and turns the gateway's JSON answer into a RefundResult.
 */
package kd.occ.ocbase.business.payhelper;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSONObject;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.occ.ocbase.common.pay.config.RefundInfo;
import kd.occ.ocbase.common.pay.config.RefundResult;
import kd.occ.ocbase.common.pay.config.TradeStatus;

/**
 * Trades with the payment gateway of a pay channel.
 */
public class PayTradeHelper {

	/** Asks the gateway to refund the trade and maps its answer. */
	public static RefundResult getRefundData(RefundInfo refundInfo, long payChannelId, String tradeNo,
			String outTradeNo, BigDecimal refundAmount) {
		// The bill number is the only field of refundInfo passed on, and the answer is cast to
		// JSONObject.
		JSONObject answer = (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocbase", "PayGatewayService",
				"refund", payChannelId, tradeNo, outTradeNo, refundInfo.getBillNo(), refundAmount);
		RefundResult result = new RefundResult();
		// A missing or false success flag reads as false, so the result is FAILED with the
		// gateway's message. On success only the refunded amount is kept.
		if (answer.getBooleanValue("success")) {
			result.setTradeStatus(TradeStatus.SUCCESS);
			result.setRefundAmount(answer.getBigDecimal("refundamount"));
		} else {
			result.setTradeStatus(TradeStatus.FAILED);
			result.setErrorMessage(answer.getString("message"));
		}
		return result;
	}
}
