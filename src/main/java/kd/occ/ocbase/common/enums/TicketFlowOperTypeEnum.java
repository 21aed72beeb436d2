package kd.occ.ocbase.common.enums;

/**
 * The ticket operations recorded in the flow.
 */
public enum TicketFlowOperTypeEnum {
	TICKET_SEND, TICKET_ACTIVATE, TICKET_RECOVERY
}
