/*
 * Builds the function-permission tree from one flat list of app, menu, form and permission-item
 * rows read from sys.meta. The list is queried once per page and then kept as JSON in the page
 * cache, and each request for a node's children scans that list. A node id joins the record's ids
 * with "#", so a node's level and parent come from its id alone, and a child's id starts with its
 * parent's id.
 */
package kd.occ.ocdbd.business.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;

/**
 * Node ids and permission records of the function-permission trees. Ids: root "root#FIRST", cloud
 * "ai#cloud", app "ai#mi", entity "ai#mi#fi", permission item "ai#mi#fi#oi".
 */
public class PermCommonUtil {

	private static final String ROOT_NODE_ID = "root#FIRST";
	private static final String PGCACHE_PERMRECORDLIST = "permRecordList";
	/**
	 * Index i maps to SQL column i+1, so this order must match the twelve selected columns.
	 */
	private static final String[] RECORD_KEYS = { "ai", "an", "as", "mi", "mn", "ms", "fi", "fn", "fs", "oi", "on", "os" };
	/**
	 * NAME_KEYS[level-1] gives the text of a node of that level: 1 an, 2 mn, 3 fn, 4 on.
	 */
	private static final String[] NAME_KEYS = { "an", "mn", "fn", "on" };
	/**
	 * Inner joins keep only items whose app, menu and form all exist; ordering by seq, then id,
	 * fixes the order of sibling nodes.
	 */
	private static final String PERM_RECORD_SQL = "SELECT A.FID, A.FNAME, A.FSEQ, M.FID, M.FNAME, M.FSEQ, F.FID, F.FNAME, F.FSEQ, P.FID, P.FNAME, P.FSEQ "
			+ "FROM T_PERM_APP A INNER JOIN T_PERM_MENU M ON M.FAPPID = A.FID INNER JOIN T_PERM_FORM F ON F.FMENUID = M.FID "
			+ "INNER JOIN T_PERM_ITEM P ON P.FFORMID = F.FID "
			+ "ORDER BY A.FSEQ, A.FID, M.FSEQ, M.FID, F.FSEQ, F.FID, P.FSEQ, P.FID";

	/**
	 * Every assignable permission item as a record of texts (ai an as: app id, name, seq; mi mn ms: menu;
	 * fi fn fs: form; oi on os: permission item), in seq order; read once, then kept in the page cache.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static List<Map<String, String>> getPermRecordList(IPageCache pageCache) {
		String cached = pageCache.get(PGCACHE_PERMRECORDLIST);
		if (cached != null) {
			// Once the list is cached, every later call on this page reads the JSON and runs no
			// SQL.
			return (List) SerializationUtils.fromJsonStringToList(cached, Map.class);
		}
		List<Map<String, String>> records = DB.query(DBRoute.of("sys.meta"), PERM_RECORD_SQL, rs -> {
			List<Map<String, String>> list = new ArrayList<>();
			while (rs.next()) {
				Map<String, String> record = new HashMap<>();
				for (int i = 0; i < RECORD_KEYS.length; i++) {
					record.put(RECORD_KEYS[i], rs.getString(i + 1));
				}
				list.add(record);
			}
			return list;
		});
		// An empty list is cached too, as "[]", which is not null, so it is not queried again.
		pageCache.put(PGCACHE_PERMRECORDLIST, SerializationUtils.toJsonString(records));
		return records;
	}

	public static String getCloudNodeId(String cloudId) {
		return cloudId + "#cloud";
	}

	public static String getAppNodeId(String cloudId, String appId) {
		return String.join("#", cloudId, appId);
	}

	public static String getEntityNodeId(String cloudId, String appId, String entityId) {
		return String.join("#", cloudId, appId, entityId);
	}

	public static String getPermItemNodeId(String cloudId, String appId, String entityId, String permItemId) {
		return String.join("#", cloudId, appId, entityId, permItemId);
	}

	public static String[] splitTreeNodeId(String nodeId) {
		// An id part that itself contains "#" adds parts and shifts the level the id is read as.
		return nodeId.split("#");
	}

	public static String getEntityIdFromTreeNodeId(String entityNodeId) {
		// An id with fewer than three parts makes this throw ArrayIndexOutOfBoundsException.
		return splitTreeNodeId(entityNodeId)[2];
	}

	/** 0 root, 1 cloud, 2 app, 3 entity, 4 permission item; -1 for any other id. */
	public static int getTreeNodeLevel(String nodeId) {
		// Checked first because "root#FIRST" has two parts and would otherwise read as an app
		// node.
		if (isRootNode(nodeId)) {
			return 0;
		}
		// Checked before splitting because "a1#cloud" also has two parts.
		if (nodeId.endsWith("#cloud")) {
			return 1;
		}
		int parts = splitTreeNodeId(nodeId).length;
		// Example: "a1#m1" gives 2, "a1#m1#f1" gives 3, "a1#m1#f1#p1" gives 4; one part or five or
		// more give -1.
		return parts >= 2 && parts <= 4 ? parts : -1;
	}

	public static boolean isRootNode(String nodeId) {
		return ROOT_NODE_ID.equals(nodeId);
	}

	public static boolean isCloudNode(String nodeId) {
		return getTreeNodeLevel(nodeId) == 1;
	}

	public static boolean isAppNode(String nodeId) {
		return getTreeNodeLevel(nodeId) == 2;
	}

	public static boolean isEntityNode(String nodeId) {
		return getTreeNodeLevel(nodeId) == 3;
	}

	public static boolean isPermItemNode(String nodeId) {
		return getTreeNodeLevel(nodeId) == 4;
	}

	public static String getTreeNodeId(Map<String, Object> node) {
		return (String) node.get("id");
	}

	public static String getTreeNodeParentId(Map<String, Object> node) {
		return (String) node.get("parentid");
	}

	public static String getTreeNodeText(Map<String, Object> node) {
		return (String) node.get("text");
	}

	/** The node without its children. */
	public static TreeNode copyNewTreeNode(TreeNode node) {
		// isHasChildren is kept, so the copy still shows as expandable while holding no children.
		TreeNode copy = new TreeNode(node.getParentid(), node.getId(), node.getText(), node.isHasChildren());
		copy.setIsOpened(node.getIsOpened());
		return copy;
	}

	public static void addCloudNode(IPageCache pageCache, TreeNode rootNode) {
		// At level 1 the parent is not compared, so every distinct cloud id in the records becomes
		// a child of the root node.
		for (TreeNode cloudNode : getChildNodes(pageCache, rootNode.getId(), 1)) {
			rootNode.addChild(cloudNode);
		}
	}

	public static List<TreeNode> addAppNode(IPageCache pageCache, String cloudNodeId) {
		return getChildNodes(pageCache, cloudNodeId, 2);
	}

	public static List<TreeNode> addEntityNode(IPageCache pageCache, String appNodeId) {
		return getChildNodes(pageCache, appNodeId, 3);
	}

	public static List<TreeNode> addPermItemNode(IPageCache pageCache, String entityNodeId) {
		return getChildNodes(pageCache, entityNodeId, 4);
	}

	/** The distinct nodes of a level under the parent, in record order; permission items are leaves. */
	private static List<TreeNode> getChildNodes(IPageCache pageCache, String parentNodeId, int level) {
		// LinkedHashMap keeps record order and putIfAbsent keeps the first record's text: records
		// a1/m1/f1/p1 and a1/m1/f1/p2 give one entity node "a1#m1#f1" but two item nodes.
		Map<String, TreeNode> nodes = new LinkedHashMap<>();
		for (Map<String, String> r : getPermRecordList(pageCache)) {
			String[] nodeIds = { getCloudNodeId(r.get("ai")), getAppNodeId(r.get("ai"), r.get("mi")),
					getEntityNodeId(r.get("ai"), r.get("mi"), r.get("fi")),
					getPermItemNodeId(r.get("ai"), r.get("mi"), r.get("fi"), r.get("oi")) };
			// nodeIds[level-2] is the parent id a node of this level would have; for level 3 and
			// parent "a1#m1", it matches, and the child is "a1#m1#f1" with text fn.
			if (level == 1 || nodeIds[level - 2].equals(parentNodeId)) {
				nodes.putIfAbsent(nodeIds[level - 1],
						new TreeNode(parentNodeId, nodeIds[level - 1], r.get(NAME_KEYS[level - 1]), level < 4));
			}
		}
		return new ArrayList<>(nodes.values());
	}
}
