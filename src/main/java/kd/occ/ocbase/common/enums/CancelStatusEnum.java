package kd.occ.ocbase.common.enums;

/**
 * Whether a ticket is cancelled; the constant's name is the stored value.
 */
public enum CancelStatusEnum {
	NOCANCEL
}
