package kd.bos.bill;

/**
 * Host stand-in: the status a bill form opens in.
 */
public enum BillOperationStatus {
	ADDNEW, EDIT
}
