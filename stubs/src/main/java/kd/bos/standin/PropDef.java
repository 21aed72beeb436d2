package kd.bos.standin;

import kd.bos.entity.EntryType;

/**
 * Host stand-in: one declared property of an entity (reference, entry, multi-value reference or multi-language text).
 */
public final class PropDef {

	public enum Kind {
		REF, ENTRY, MULTIREF, LOCALE
	}

	public final String name;
	public final Kind kind;
	/** Referenced entity; "@field" names the field whose pk is the referenced entity's name. */
	public final String target;
	/** Row type of an entry or a multi-value reference. */
	public EntryType itemType;

	public PropDef(String name, Kind kind, String target) {
		this.name = name;
		this.kind = kind;
		this.target = target;
	}

	public boolean isRows() {
		return kind == Kind.ENTRY || kind == Kind.MULTIREF;
	}
}
