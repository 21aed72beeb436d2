package kd.bos.entity.operate;

/**
 * Host stand-in: bill status codes: A saved, B submitted, C audited.
 */
public enum EnumBillStatus {
	A, B, C
}
