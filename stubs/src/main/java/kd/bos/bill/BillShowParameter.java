package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/**
 * Host stand-in: what a bill form is opened with: its status and the pk of the bill.
 */
public class BillShowParameter extends FormShowParameter {

	private BillOperationStatus billStatus;
	private Object pkId;

	public BillOperationStatus getBillStatus() {
		return billStatus;
	}

	public void setBillStatus(BillOperationStatus billStatus) {
		this.billStatus = billStatus;
	}

	public Object getPkId() {
		return pkId;
	}

	public void setPkId(Object pkId) {
		this.pkId = pkId;
	}
}
