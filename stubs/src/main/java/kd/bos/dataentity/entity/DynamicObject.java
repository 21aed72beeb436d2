package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.standin.EntityStore;
import kd.bos.standin.Metadata;
import kd.bos.standin.PropDef;
import kd.bos.standin.Values;

/**
 * Host stand-in: an entity object holding named values. A reference holds a DynamicObject or a pk and reads
 * as the referenced stored object; {@code <ref>_id} reads its pk; {@code a.b.c} follows references.
 */
public class DynamicObject {

	private final DynamicObjectType type;
	private final Map<String, Object> values = new LinkedHashMap<>();
	private DynamicObject parent;
	private boolean fromDb;

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	private static String key(String name) {
		return name.toLowerCase(Locale.ROOT);
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public Object getParent() {
		return parent;
	}

	void setParent(DynamicObject parent) {
		this.parent = parent;
	}

	/** The names and raw values this object holds (references as given, not resolved). */
	public Map<String, Object> rawValues() {
		return values;
	}

	public boolean isFromDatabase() {
		return fromDb;
	}

	public void setFromDatabase(boolean fromDb) {
		this.fromDb = fromDb;
	}

	public Object getPkValue() {
		Object pk = values.get("id");
		return pk == null ? Long.valueOf(0L) : pk;
	}

	public Object get(String name) {
		String k = key(name);
		PropDef def = type.prop(k);
		if (values.containsKey(k)) {
			Object value = values.get(k);
			if (def != null && def.kind == PropDef.Kind.REF && value != null && !(value instanceof DynamicObject)) {
				return resolve(k, def, value);
			}
			if (def != null && def.isRows() && value == null) {
				return getDynamicObjectCollection(k);
			}
			return value;
		}
		if (def != null && def.isRows()) {
			return getDynamicObjectCollection(k);
		}
		if ("id".equals(k)) {
			return type.getPath() == null ? null : Long.valueOf(0L);
		}
		if (k.endsWith("_id")) {
			String base = k.substring(0, k.length() - 3);
			PropDef baseDef = type.prop(base);
			if (values.containsKey(base) || baseDef != null && baseDef.kind == PropDef.Kind.REF) {
				return Values.pkOf(values.get(base));
			}
		}
		int dot = k.indexOf('.');
		if (dot > 0) {
			Object head = get(k.substring(0, dot));
			if (head instanceof DynamicObject) {
				return ((DynamicObject) head).get(k.substring(dot + 1));
			}
		}
		return null;
	}

	private Object resolve(String k, PropDef def, Object pk) {
		if (Values.isEmptyPk(pk)) {
			return null;
		}
		String target = def.target;
		if (target != null && target.startsWith("@")) {
			Object named = get(target.substring(1) + "_id");
			target = named == null ? null : String.valueOf(named);
		}
		DynamicObject ref = target == null ? null : EntityStore.loadFull(target, pk);
		if (ref != null) {
			values.put(k, ref);
		}
		return ref;
	}

	public void set(String name, Object value) {
		String k = key(name);
		if (k.endsWith("_id") && !values.containsKey(k)) {
			String base = k.substring(0, k.length() - 3);
			PropDef baseDef = type.prop(base);
			if (baseDef != null && baseDef.kind == PropDef.Kind.REF || values.get(base) instanceof DynamicObject) {
				values.put(base, value);
				return;
			}
		}
		PropDef def = type.prop(k);
		if (value instanceof DynamicObjectCollection) {
			if (type.getPath() != null && def == null) {
				Metadata.learn(type.getPath(), k, PropDef.Kind.ENTRY, null);
				def = type.prop(k);
			}
			((DynamicObjectCollection) value).attach(def == null ? null : def.itemType, this, false);
		} else if (value instanceof DynamicObject && def == null && type.getPath() != null
				&& ((DynamicObject) value).getDataEntityType() instanceof MainEntityType) {
			Metadata.learn(type.getPath(), k, PropDef.Kind.REF, ((DynamicObject) value).getDataEntityType().getName());
		} else if (def != null && def.kind == PropDef.Kind.LOCALE && value instanceof String) {
			Object old = values.get(k);
			LocaleString text = old instanceof LocaleString ? (LocaleString) old : new LocaleString();
			text.setLocaleValue((String) value);
			value = text;
		}
		values.put(k, value);
	}

	public String getString(String name) {
		Object value = get(name);
		if (value == null) {
			return null;
		}
		if (value instanceof LocaleString) {
			return ((LocaleString) value).getLocaleValue();
		}
		if (value instanceof DynamicObject) {
			return String.valueOf(((DynamicObject) value).getPkValue());
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		return value.toString();
	}

	public long getLong(String name) {
		return Values.toLong(get(name));
	}

	public int getInt(String name) {
		return (int) Values.toLong(get(name));
	}

	public boolean getBoolean(String name) {
		return Values.toBoolean(get(name));
	}

	public BigDecimal getBigDecimal(String name) {
		Object value = get(name);
		BigDecimal number = Values.toBigDecimal(value);
		return number == null ? BigDecimal.ZERO : number;
	}

	public Date getDate(String name) {
		Object value = get(name);
		return value instanceof Date ? (Date) value : null;
	}

	public DynamicObject getDynamicObject(String name) {
		Object value = get(name);
		return value instanceof DynamicObject ? (DynamicObject) value : null;
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		String k = key(name);
		Object value = values.get(k);
		if (value instanceof DynamicObjectCollection) {
			return (DynamicObjectCollection) value;
		}
		PropDef def = type.prop(k);
		if (def == null && type.getPath() != null) {
			Metadata.learn(type.getPath(), k, PropDef.Kind.ENTRY, null);
			def = type.prop(k);
		}
		DynamicObjectCollection rows = new DynamicObjectCollection(
				def == null ? new EntryType(k, null) : def.itemType, this);
		rows.attach(null, this, fromDb);
		values.put(k, rows);
		return rows;
	}

	public LocaleString getLocaleString(String name) {
		String k = key(name);
		Object value = values.get(k);
		if (value instanceof LocaleString) {
			return (LocaleString) value;
		}
		LocaleString text = new LocaleString();
		if (value != null) {
			text.setLocaleValue(value.toString());
		}
		values.put(k, text);
		return text;
	}

	@Override
	public String toString() {
		return type.getName() + values;
	}
}
