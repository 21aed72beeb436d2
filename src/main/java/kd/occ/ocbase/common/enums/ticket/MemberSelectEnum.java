package kd.occ.ocbase.common.enums.ticket;

/**
 * The members an issue scheme is for; any other stored value means the birthday members.
 */
public enum MemberSelectEnum {
	ALL("0"), APPOINT("1"), NO("2");

	private final String name;

	MemberSelectEnum(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
