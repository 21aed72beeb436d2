package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Host stand-in: the rows of an entry (or of a multi-value reference, or of a query).
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

	private static final long serialVersionUID = 1L;

	private DynamicObjectType type;
	private transient DynamicObject parent;
	/** Made on first read of an entry that the object did not hold; not written back unless rows are added. */
	private boolean implicit;

	public DynamicObjectCollection() {
	}

	public DynamicObjectCollection(DynamicObjectType type, Object parent) {
		this.type = type;
		this.parent = (DynamicObject) parent;
	}

	public DynamicObjectCollection(DynamicObjectType type, Object parent, List<DynamicObject> rows) {
		this(type, parent);
		addAll(rows);
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public Object getParent() {
		return parent;
	}

	void attach(DynamicObjectType itemType, DynamicObject owner, boolean implicitRead) {
		if (type == null) {
			type = itemType;
		}
		parent = owner;
		implicit = implicitRead;
		for (DynamicObject row : this) {
			row.setParent(owner);
		}
	}

	public boolean isImplicit() {
		return implicit && isEmpty();
	}

	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(type);
		add(row);
		return row;
	}

	@Override
	public boolean add(DynamicObject row) {
		implicit = false;
		row.setParent(parent);
		return super.add(row);
	}

	@Override
	public void add(int index, DynamicObject row) {
		implicit = false;
		row.setParent(parent);
		super.add(index, row);
	}

	@Override
	public boolean addAll(Collection<? extends DynamicObject> rows) {
		for (DynamicObject row : rows) {
			add(row);
		}
		return !rows.isEmpty();
	}
}
