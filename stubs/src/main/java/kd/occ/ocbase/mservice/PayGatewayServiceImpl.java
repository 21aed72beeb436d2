package kd.occ.ocbase.mservice;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.StandIn;

/**
 * Stand-in of the payment gateway behind PayTradeHelper: refunds each trade once, for a positive amount, and
 * keeps the refunds it made.
 */
public class PayGatewayServiceImpl {

	private static final Map<String, JSONObject> REFUNDS = new HashMap<>();

	static {
		StandIn.onReset(REFUNDS::clear);
	}

	public static synchronized JSONObject refund(long payChannelId, String tradeNo, String outTradeNo,
			String refundNo, BigDecimal amount) {
		JSONObject answer = new JSONObject();
		if (amount == null || amount.signum() <= 0) {
			answer.put("message", "退款金额必须大于0");
		} else if (REFUNDS.containsKey(tradeNo)) {
			answer.put("message", "该交易已退款：" + tradeNo);
		} else {
			JSONObject refund = new JSONObject();
			refund.put("paychannelid", payChannelId);
			refund.put("outtradeno", outTradeNo);
			refund.put("refundno", refundNo);
			refund.put("refundamount", amount);
			REFUNDS.put(tradeNo, refund);
			answer.putAll(refund);
		}
		answer.put("success", !answer.containsKey("message"));
		return answer;
	}

	/** The refund made for a trade, or null. */
	public static synchronized JSONObject refundOf(String tradeNo) {
		return REFUNDS.get(tradeNo);
	}
}
