package kd.bos.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;

/**
 * Host stand-in: entity metadata read from {@code entity-metadata.txt} on the class path. Each line is
 * {@code entity[.entry[.subentry]].property kind [target]}, kind being ref, entry, multiref or locale;
 * every property not listed is a plain value.
 */
public final class Metadata {

	public static final String FILE = "entity-metadata.txt";

	private static final Map<String, PropDef> DECLARED = new HashMap<>();
	private static final Map<String, MainEntityType> TYPES = new HashMap<>();
	private static boolean loaded;

	static {
		StandIn.onReset(Metadata::clear);
	}

	private Metadata() {
	}

	/** Forgets the built types and rereads the metadata file on next use. */
	public static synchronized void clear() {
		DECLARED.clear();
		TYPES.clear();
		loaded = false;
	}

	private static void load() {
		if (loaded) {
			return;
		}
		loaded = true;
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		try {
			for (java.net.URL url : java.util.Collections.list(loader.getResources(FILE))) {
				try (InputStream in = url.openStream();
						BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
					String line;
					while ((line = reader.readLine()) != null) {
						line = line.trim();
						if (line.isEmpty() || line.startsWith("#")) {
							continue;
						}
						String[] parts = line.split("\\s+");
						PropDef.Kind kind = PropDef.Kind.valueOf(parts[1].toUpperCase(Locale.ROOT));
						declare(parts[0], kind, parts.length > 2 ? parts[2] : null);
					}
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void declare(String path, PropDef.Kind kind, String target) {
		String key = path.toLowerCase(Locale.ROOT);
		int dot = key.lastIndexOf('.');
		DECLARED.put(key, new PropDef(key.substring(dot + 1), kind, target));
	}

	/** Learns a property's kind from a value set on it, when the metadata file does not declare it. */
	public static synchronized void learn(String ownerPath, String prop, PropDef.Kind kind, String target) {
		load();
		String key = (ownerPath + "." + prop).toLowerCase(Locale.ROOT);
		if (!DECLARED.containsKey(key) && (kind != PropDef.Kind.REF || target != null)) {
			DECLARED.put(key, new PropDef(prop.toLowerCase(Locale.ROOT), kind, target));
		}
	}

	public static synchronized PropDef prop(String ownerPath, String prop) {
		if (ownerPath == null || prop == null) {
			return null;
		}
		load();
		PropDef def = DECLARED.get((ownerPath + "." + prop).toLowerCase(Locale.ROOT));
		if (def != null && def.isRows() && def.itemType == null) {
			def.itemType = new EntryType(def.name, ownerPath + "." + def.name);
			if (def.kind == PropDef.Kind.MULTIREF) {
				declareIfAbsent(ownerPath + "." + def.name + ".fbasedataid", PropDef.Kind.REF, def.target);
			}
		}
		return def;
	}

	private static void declareIfAbsent(String path, PropDef.Kind kind, String target) {
		if (!DECLARED.containsKey(path.toLowerCase(Locale.ROOT))) {
			declare(path, kind, target);
		}
	}

	/** The properties declared directly on an entity or entry path. */
	public static synchronized List<PropDef> props(String ownerPath) {
		load();
		String prefix = ownerPath.toLowerCase(Locale.ROOT) + ".";
		List<PropDef> list = new ArrayList<>();
		for (String key : new ArrayList<>(DECLARED.keySet())) {
			if (key.startsWith(prefix) && key.indexOf('.', prefix.length()) < 0) {
				list.add(prop(ownerPath, key.substring(prefix.length())));
			}
		}
		return list;
	}

	public static synchronized MainEntityType type(String entity) {
		return TYPES.computeIfAbsent(entity, MainEntityType::new);
	}

	/** The main entity of a type: itself for a main type, the first segment of its path for an entry. */
	public static String mainEntity(DynamicObjectType type) {
		String path = type.getPath();
		int dot = path.indexOf('.');
		return dot < 0 ? path : path.substring(0, dot);
	}
}
