package kd.occ.ocbase.common.pay.config;

/**
 * The outcome of a payment-gateway trade.
 */
public enum TradeStatus {
	SUCCESS, FAILED
}
