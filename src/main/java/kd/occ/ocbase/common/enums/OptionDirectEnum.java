package kd.occ.ocbase.common.enums;

/**
 * The direction of a ticket operation in the flow.
 */
public enum OptionDirectEnum {
	OPTIONDIRECT_RIGHT
}
