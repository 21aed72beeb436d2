package kd.occ.ocbase.common.pay.config;

import java.math.BigDecimal;

/**
 * The answer to a refund: its status, the amount refunded or the reason it failed.
 */
public class RefundResult {

	private TradeStatus tradeStatus;
	private String errorMessage;
	private BigDecimal refundAmount;

	public TradeStatus getTradeStatus() {
		return tradeStatus;
	}

	public void setTradeStatus(TradeStatus tradeStatus) {
		this.tradeStatus = tradeStatus;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public BigDecimal getRefundAmount() {
		return refundAmount;
	}

	public void setRefundAmount(BigDecimal refundAmount) {
		this.refundAmount = refundAmount;
	}
}
