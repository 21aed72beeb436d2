package kd.bos.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.orm.query.QFilter;

/**
 * Host stand-in: the in-memory entity store behind the data service helpers. A record is a map of lower-case
 * property names to values: references as pks, entries as lists of row maps, multi-value references as rows
 * holding {@code fbasedataid}.
 */
public final class EntityStore {

	private static Map<String, Map<Object, Map<String, Object>>> tables = new HashMap<>();

	static {
		StandIn.onReset(EntityStore::clear);
	}

	private EntityStore() {
	}

	public static synchronized void clear() {
		tables.clear();
	}

	private static Map<Object, Map<String, Object>> table(String entity) {
		return tables.computeIfAbsent(entity.toLowerCase(Locale.ROOT), k -> new LinkedHashMap<>());
	}

	// ------------------------------------------------------------------ transactions

	public static synchronized Object snapshot() {
		Map<String, Map<Object, Map<String, Object>>> copy = new HashMap<>();
		for (Map.Entry<String, Map<Object, Map<String, Object>>> t : tables.entrySet()) {
			Map<Object, Map<String, Object>> rows = new LinkedHashMap<>();
			for (Map.Entry<Object, Map<String, Object>> r : t.getValue().entrySet()) {
				rows.put(r.getKey(), deepCopy(r.getValue()));
			}
			copy.put(t.getKey(), rows);
		}
		return copy;
	}

	@SuppressWarnings("unchecked")
	public static synchronized void restore(Object snapshot) {
		tables = (Map<String, Map<Object, Map<String, Object>>>) snapshot;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> deepCopy(Map<String, Object> record) {
		Map<String, Object> copy = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : record.entrySet()) {
			Object v = e.getValue();
			if (v instanceof List) {
				List<Map<String, Object>> rows = new ArrayList<>();
				for (Map<String, Object> row : (List<Map<String, Object>>) v) {
					rows.add(deepCopy(row));
				}
				v = rows;
			} else if (v instanceof LocaleString) {
				v = new LocaleString((LocaleString) v);
			} else if (v instanceof Date) {
				v = new Date(((Date) v).getTime());
			}
			copy.put(e.getKey(), v);
		}
		return copy;
	}

	// ------------------------------------------------------------------ reading records

	public static synchronized Map<String, Object> record(String entity, Object pk) {
		Map<Object, Map<String, Object>> table = table(entity);
		Map<String, Object> rec = table.get(Values.normPk(pk));
		if (rec == null && pk != null) {
			rec = table.get(pk.toString());
		}
		return rec;
	}

	public static synchronized List<Map<String, Object>> records(String entity) {
		return new ArrayList<>(table(entity).values());
	}

	/** The whole stored object, or null; an {@code entity.entry} target gives the entry row with that id. */
	@SuppressWarnings("unchecked")
	public static synchronized DynamicObject loadFull(String entity, Object pk) {
		if (Values.isEmptyPk(pk)) {
			return null;
		}
		int dot = entity.indexOf('.');
		if (dot > 0) {
			String main = entity.substring(0, dot);
			String entry = entity.substring(dot + 1).toLowerCase(Locale.ROOT);
			for (Map<String, Object> rec : table(main).values()) {
				if (rec.get(entry) instanceof List) {
					for (Map<String, Object> row : (List<Map<String, Object>>) rec.get(entry)) {
						if (Values.eq(row.get("id"), pk)) {
							DynamicObject obj = new DynamicObject(Metadata.prop(main, entry).itemType);
							fill(obj, row, null);
							return obj;
						}
					}
				}
			}
			return null;
		}
		Map<String, Object> rec = record(entity, pk);
		return rec == null ? null : toObject(entity, rec, null);
	}

	public static DynamicObject toObject(String entity, Map<String, Object> rec, Selection sel) {
		DynamicObject obj = new DynamicObject(Metadata.type(entity));
		fill(obj, rec, sel);
		return obj;
	}

	@SuppressWarnings("unchecked")
	private static void fill(DynamicObject obj, Map<String, Object> rec, Selection sel) {
		DynamicObjectType type = obj.getDataEntityType();
		for (Map.Entry<String, Object> e : rec.entrySet()) {
			String k = e.getKey();
			Object v = e.getValue();
			boolean rowsNamed = v instanceof List && sel != null && sel.namesFieldOf((List<Map<String, Object>>) v);
			if (sel != null && !sel.includes(k) && !"id".equals(k) && !"seq".equals(k) && !rowsNamed) {
				continue;
			}
			if (v instanceof List) {
				PropDef def = type.prop(k);
				if (def == null) {
					Metadata.learn(type.getPath(), k, PropDef.Kind.ENTRY, null);
					def = type.prop(k);
				}
				EntryType itemType = def.itemType;
				List<DynamicObject> rows = new ArrayList<>();
				for (Map<String, Object> row : (List<Map<String, Object>>) v) {
					DynamicObject r = new DynamicObject(itemType);
					fill(r, row, sel == null ? null : sel.includes(k) ? sel.sub(k) : sel);
					rows.add(r);
				}
				obj.set(k, new DynamicObjectCollection(itemType, obj, rows));
			} else {
				obj.rawValues().put(k, v instanceof LocaleString ? new LocaleString((LocaleString) v)
						: v instanceof Date ? new Date(((Date) v).getTime()) : v);
			}
		}
		obj.setFromDatabase(true);
	}

	// ------------------------------------------------------------------ writing

	public static synchronized void save(DynamicObject[] objects) {
		for (DynamicObject obj : objects) {
			if (Values.isEmptyPk(obj.rawValues().get("id"))) {
				obj.rawValues().put("id", StandIn.nextId());
			}
		}
		for (DynamicObject obj : objects) {
			String entity = Metadata.mainEntity(obj.getDataEntityType());
			Object pk = Values.normPk(obj.rawValues().get("id"));
			Map<Object, Map<String, Object>> table = table(entity);
			Map<String, Object> existing = table.get(pk);
			Map<String, Object> rec = obj.isFromDatabase() && existing != null ? existing : new LinkedHashMap<>();
			write(obj, rec);
			rec.put("id", pk);
			table.put(pk, rec);
		}
	}

	/** Writes what an existing object holds; objects not stored are left alone. */
	public static synchronized void update(DynamicObject[] objects) {
		List<DynamicObject> stored = new ArrayList<>();
		for (DynamicObject obj : objects) {
			Object pk = obj.rawValues().get("id");
			if (!Values.isEmptyPk(pk) && record(Metadata.mainEntity(obj.getDataEntityType()), pk) != null) {
				obj.setFromDatabase(true);
				stored.add(obj);
			}
		}
		save(stored.toArray(new DynamicObject[0]));
	}

	@SuppressWarnings("unchecked")
	private static void write(DynamicObject obj, Map<String, Object> rec) {
		for (Map.Entry<String, Object> e : obj.rawValues().entrySet()) {
			Object v = e.getValue();
			if (v instanceof DynamicObjectCollection) {
				DynamicObjectCollection rows = (DynamicObjectCollection) v;
				if (obj.isFromDatabase() && rows.isImplicit()) {
					continue;
				}
				Object old = rec.get(e.getKey());
				rec.put(e.getKey(), writeRows(old instanceof List ? (List<Map<String, Object>>) old : null, rows));
			} else {
				rec.put(e.getKey(), stored(v));
			}
		}
		obj.setFromDatabase(true);
	}

	private static List<Map<String, Object>> writeRows(List<Map<String, Object>> old, DynamicObjectCollection rows) {
		Map<Object, Map<String, Object>> oldById = new HashMap<>();
		if (old != null) {
			for (Map<String, Object> row : old) {
				oldById.put(Values.normPk(row.get("id")), row);
			}
		}
		List<Map<String, Object>> result = new ArrayList<>();
		int seq = 0;
		for (DynamicObject row : rows) {
			seq++;
			Object id = row.rawValues().get("id");
			if (Values.isEmptyPk(id)) {
				id = StandIn.nextId();
				row.rawValues().put("id", id);
			}
			Map<String, Object> base = oldById.get(Values.normPk(id));
			Map<String, Object> rec = base == null ? new LinkedHashMap<>() : new LinkedHashMap<>(base);
			if (!row.rawValues().containsKey("seq")) {
				row.rawValues().put("seq", seq);
			}
			row.setFromDatabase(base != null && row.isFromDatabase());
			write(row, rec);
			rec.put("id", Values.normPk(id));
			result.add(rec);
		}
		return result;
	}

	private static Object stored(Object v) {
		if (v instanceof DynamicObject) {
			Object pk = Values.pkOf(v);
			return Values.isEmptyPk(pk) ? null : pk;
		}
		if (v instanceof LocaleString) {
			return new LocaleString((LocaleString) v);
		}
		if (v instanceof Date) {
			return new Date(((Date) v).getTime());
		}
		return v;
	}

	/** Removes headers, or, for an entry type, the entry rows with those ids. */
	@SuppressWarnings("unchecked")
	public static synchronized int delete(DynamicObjectType type, Object[] pks) {
		String entity = Metadata.mainEntity(type);
		Set<Object> ids = new LinkedHashSet<>();
		for (Object pk : pks) {
			ids.add(Values.normPk(pk));
		}
		Map<Object, Map<String, Object>> table = table(entity);
		if (type instanceof EntryType) {
			String[] path = type.getPath().split("\\.");
			int n = 0;
			for (Map<String, Object> rec : table.values()) {
				n += deleteRows(rec, path, 1, ids);
			}
			return n;
		}
		int n = 0;
		for (Object id : ids) {
			if (table.remove(id) != null) {
				n++;
			}
		}
		return n;
	}

	@SuppressWarnings("unchecked")
	private static int deleteRows(Map<String, Object> rec, String[] path, int depth, Set<Object> ids) {
		Object rows = rec.get(path[depth]);
		if (!(rows instanceof List)) {
			return 0;
		}
		List<Map<String, Object>> list = (List<Map<String, Object>>) rows;
		if (depth == path.length - 1) {
			int before = list.size();
			list.removeIf(row -> ids.contains(Values.normPk(row.get("id"))));
			return before - list.size();
		}
		int n = 0;
		for (Map<String, Object> row : list) {
			n += deleteRows(row, path, depth + 1, ids);
		}
		return n;
	}

	// ------------------------------------------------------------------ finding

	/** One match: a header and, for each entry the query names, the row it is bound to. */
	public static final class Match {
		public final Map<String, Object> record;
		public final Map<String, Map<String, Object>> binding;

		Match(Map<String, Object> record, Map<String, Map<String, Object>> binding) {
			this.record = record;
			this.binding = binding;
		}
	}

	/**
	 * The headers (rowEntries empty) or header-and-row combinations (one per row of the named entries) that pass
	 * every filter, sorted by orderBy. A condition through another entry holds when any of its rows passes.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized List<Match> find(String entity, QFilter[] filters, Collection<String> rowEntries,
			String orderBy) {
		String path = entity.toLowerCase(Locale.ROOT);
		List<String> props = new ArrayList<>();
		if (filters != null) {
			for (QFilter f : filters) {
				if (f != null) {
					f.collectProperties(props);
				}
			}
		}
		List<Map<String, Object>> recs = new ArrayList<>(table(entity).values());
		Set<String> filterEntries = new LinkedHashSet<>();
		for (String p : props) {
			String head = head(p);
			if (isRows(path, head, recs)) {
				filterEntries.add(head);
			}
		}
		List<Match> result = new ArrayList<>();
		for (Map<String, Object> rec : recs) {
			for (Map<String, Map<String, Object>> binding : bindings(rec, new ArrayList<>(rowEntries))) {
				List<String> extra = new ArrayList<>(filterEntries);
				extra.removeAll(binding.keySet());
				boolean passed = false;
				for (Map<String, Map<String, Object>> more : bindings(rec, extra)) {
					Map<String, Map<String, Object>> all = new HashMap<>(binding);
					all.putAll(more);
					if (passes(path, rec, all, filters)) {
						passed = true;
						break;
					}
				}
				if (passed) {
					result.add(new Match(rec, binding));
				}
			}
		}
		sort(path, result, orderBy);
		return result;
	}

	private static String head(String property) {
		String p = property.trim().toLowerCase(Locale.ROOT);
		int dot = p.indexOf('.');
		return dot < 0 ? p : p.substring(0, dot);
	}

	public static boolean isRows(String ownerPath, String prop, List<Map<String, Object>> recs) {
		PropDef def = Metadata.prop(ownerPath, prop);
		if (def != null) {
			return def.isRows();
		}
		for (Map<String, Object> rec : recs) {
			if (rec.get(prop) instanceof List) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Map<String, Object>>> bindings(Map<String, Object> rec, List<String> entries) {
		List<Map<String, Map<String, Object>>> result = new ArrayList<>();
		result.add(new HashMap<>());
		for (String entry : entries) {
			Object rows = rec.get(entry);
			List<Map<String, Object>> list = rows instanceof List ? (List<Map<String, Object>>) rows : new ArrayList<>();
			List<Map<String, Map<String, Object>>> next = new ArrayList<>();
			for (Map<String, Map<String, Object>> b : result) {
				if (list.isEmpty()) {
					Map<String, Map<String, Object>> nb = new HashMap<>(b);
					nb.put(entry, null);
					next.add(nb);
				}
				for (Map<String, Object> row : list) {
					Map<String, Map<String, Object>> nb = new HashMap<>(b);
					nb.put(entry, row);
					next.add(nb);
				}
			}
			result = next;
		}
		return result;
	}

	private static boolean passes(String path, Map<String, Object> rec, Map<String, Map<String, Object>> binding,
			QFilter[] filters) {
		if (filters == null) {
			return true;
		}
		for (QFilter f : filters) {
			if (f != null && !f.test(p -> resolve(path, rec, binding, p))) {
				return false;
			}
		}
		return true;
	}

	private static void sort(String path, List<Match> matches, String orderBy) {
		if (orderBy == null || orderBy.trim().isEmpty()) {
			return;
		}
		Comparator<Match> order = null;
		for (String part : orderBy.split(",")) {
			String[] words = part.trim().split("\\s+");
			if (words[0].isEmpty()) {
				continue;
			}
			String field = words[0];
			boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
			Comparator<Match> one = (a, b) -> Values.compare(resolve(path, a.record, a.binding, field),
					resolve(path, b.record, b.binding, field));
			one = desc ? one.reversed() : one;
			order = order == null ? one : order.thenComparing(one);
		}
		if (order != null) {
			matches.sort(order);
		}
	}

	/**
	 * The value of a property path on a record: entries read the bound row (or, unbound, any row), references
	 * give their pk (0 when empty) or, with more segments, the referenced record's values.
	 */
	@SuppressWarnings("unchecked")
	public static Object resolve(String ownerPath, Map<String, Object> rec, Map<String, Map<String, Object>> binding,
			String property) {
		if (rec == null) {
			return null;
		}
		String p = property.trim().toLowerCase(Locale.ROOT);
		int dot = p.indexOf('.');
		String head = dot < 0 ? p : p.substring(0, dot);
		String rest = dot < 0 ? null : p.substring(dot + 1);
		if ("id".equals(head) && rest == null) {
			return rec.get("id");
		}
		PropDef def = Metadata.prop(ownerPath, head);
		Object v = rec.get(head);
		if (def != null && def.isRows() || v instanceof List) {
			String itemPath = ownerPath + "." + head;
			String field = rest == null ? (def != null && def.kind == PropDef.Kind.MULTIREF ? "fbasedataid" : "id") : rest;
			if (binding != null && binding.containsKey(head)) {
				return resolve(itemPath, binding.get(head), null, field);
			}
			List<Object> any = new ArrayList<>();
			if (v instanceof List) {
				for (Map<String, Object> row : (List<Map<String, Object>>) v) {
					Object one = resolve(itemPath, row, null, field);
					if (one instanceof QFilter.AnyOf) {
						any.addAll(((QFilter.AnyOf) one).values());
					} else {
						any.add(one);
					}
				}
			}
			return new QFilter.AnyOf(any);
		}
		if (rest == null && head.endsWith("_id") && !rec.containsKey(head)) {
			return Values.pkOf(rec.get(head.substring(0, head.length() - 3)));
		}
		if (def != null && def.kind == PropDef.Kind.REF) {
			if (rest == null || "id".equals(rest)) {
				return Values.pkOf(v);
			}
			String target = def.target;
			if (target != null && target.startsWith("@")) {
				Object named = rec.get(target.substring(1));
				target = named == null ? null : named.toString();
			}
			if (target == null || Values.isEmptyPk(v)) {
				return null;
			}
			return resolve(target.toLowerCase(Locale.ROOT), record(target, v), null, rest);
		}
		if (rest != null) {
			return rec.containsKey(p) ? rec.get(p) : null;
		}
		return v;
	}

	// ------------------------------------------------------------------ selections

	/** The properties a select string names, with the fields named under each entry. */
	public static final class Selection {
		private final Map<String, Selection> fields = new LinkedHashMap<>();
		private boolean all;

		public static Selection parse(String select) {
			if (select == null || select.trim().isEmpty() || "*".equals(select.trim())) {
				return null;
			}
			Selection sel = new Selection();
			for (String item : select.split(",")) {
				String path = item.trim().toLowerCase(Locale.ROOT).split("\\s+as\\s+")[0].trim();
				if (!path.isEmpty()) {
					sel.add(path);
				}
			}
			return sel;
		}

		private void add(String path) {
			int dot = path.indexOf('.');
			String head = dot < 0 ? path : path.substring(0, dot);
			Selection sub = fields.computeIfAbsent(head, k -> new Selection());
			if (dot < 0) {
				sub.all = true;
			} else {
				sub.add(path.substring(dot + 1));
			}
		}

		public boolean includes(String prop) {
			return fields.containsKey(prop);
		}

		/** The selection inside an entry: null when the entry is named whole. */
		public Selection sub(String prop) {
			Selection sub = fields.get(prop);
			return sub == null || sub.all ? null : sub;
		}

		/** Whether the selection names, without the entry's name, a field (other than id) of these entry rows. */
		boolean namesFieldOf(List<Map<String, Object>> rows) {
			for (String name : fields.keySet()) {
				for (Map<String, Object> row : rows) {
					if (!"id".equals(name) && row.containsKey(name)) {
						return true;
					}
				}
			}
			return false;
		}

	}
}
