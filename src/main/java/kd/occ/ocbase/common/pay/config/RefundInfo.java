package kd.occ.ocbase.common.pay.config;

import java.util.Date;

/**
 * What a refund is for: the bill refunded, when, by whom, at which store, and the trade's out number.
 */
public class RefundInfo {

	private String billNo;
	private Date operaTime;
	private long operatorId;
	private long storeId;
	private Boolean isDeposit;
	private String outTradeNo;

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	public void setOperaTime(Date operaTime) {
		this.operaTime = operaTime;
	}

	public void setOperatorId(long operatorId) {
		this.operatorId = operatorId;
	}

	public void setStoreId(long storeId) {
		this.storeId = storeId;
	}

	public void setIsDeposit(Boolean isDeposit) {
		this.isDeposit = isDeposit;
	}

	public void setOutTradeNo(String outTradeNo) {
		this.outTradeNo = outTradeNo;
	}
}
