/*
 * Carries one payment of a bill to PaymentFlowHelper, which copies each field into an
 * ocdbd_paymentflow row. Reference data such as pay way, branch, org and currency is held as
 * DynamicObjects, and plain values as text, numbers or dates. Nothing is checked or defaulted, so
 * an unset field is passed on as null.
 */
package kd.occ.ocbase.common.pay.payment.vo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One payment of a bill, as the payment flow records it.
 */
public class PaymentRecord {

	/**
	 * Id of the paid bill; boxed, so it may be null.
	 */
	private Long billId;
	private String billNo;
	private String orderNo;
	private String bankExchangeNo;
	/**
	 * Saved in the flow's settlement field, not a field named after it.
	 */
	private DynamicObject payWay;
	private DynamicObject payWayType;
	private DynamicObject branch;
	private DynamicObject saleorg;
	/**
	 * The paid amount, saved as settleamount.
	 */
	private BigDecimal amount;
	private String cardNo;
	private DynamicObject payCurrency;
	/**
	 * When the payment was made; the flow's createtime is set separately from the clock.
	 */
	private Date paytime;
	/**
	 * Status text copied as is into paystatus.
	 */
	private String payStatus;

	public Long getBillId() {
		return billId;
	}

	public void setBillId(Long billId) {
		this.billId = billId;
	}

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	public String getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public String getBankExchangeNo() {
		return bankExchangeNo;
	}

	public void setBankExchangeNo(String bankExchangeNo) {
		this.bankExchangeNo = bankExchangeNo;
	}

	public DynamicObject getPayWay() {
		return payWay;
	}

	public void setPayWay(DynamicObject payWay) {
		this.payWay = payWay;
	}

	public DynamicObject getPayWayType() {
		return payWayType;
	}

	public void setPayWayType(DynamicObject payWayType) {
		this.payWayType = payWayType;
	}

	public DynamicObject getBranch() {
		return branch;
	}

	public void setBranch(DynamicObject branch) {
		this.branch = branch;
	}

	public DynamicObject getSaleorg() {
		return saleorg;
	}

	public void setSaleorg(DynamicObject saleorg) {
		this.saleorg = saleorg;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public String getCardNo() {
		return cardNo;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public DynamicObject getPayCurrency() {
		return payCurrency;
	}

	public void setPayCurrency(DynamicObject payCurrency) {
		this.payCurrency = payCurrency;
	}

	public Date getPaytime() {
		return paytime;
	}

	public void setPaytime(Date paytime) {
		this.paytime = paytime;
	}

	public String getPayStatus() {
		return payStatus;
	}

	public void setPayStatus(String payStatus) {
		this.payStatus = payStatus;
	}
}
