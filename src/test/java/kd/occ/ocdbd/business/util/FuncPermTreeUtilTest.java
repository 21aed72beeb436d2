/*
 * Tests the two function-permission trees on one page. The left tree, built by AllFuncPermTreeUtil
 * from the T_PERM tables, lists clouds, apps, entities and permission items. The right tree,
 * driven by UserFuncPermTreeUtil, shows what has been assigned. Node ids are paths joined by "#",
 * such as C1#cloud, C1#M1, C1#M1#F1 and C1#M1#F1#O1. Assigned state lives in the page cache under
 * nodeMap, parentMap, nodeIdAndNameMap and nodeIdAndSeqMap, so each new UserFuncPermTreeUtil made
 * by user() picks up what an earlier one stored.
 */
package kd.occ.ocdbd.business.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.PageView;
import kd.bos.standin.StandIn;

class FuncPermTreeUtilTest {

	private PageView page;
	private IPageCache cache;
	private TreeView left;
	private TreeView right;
	private AllFuncPermTreeUtil all;

	@BeforeEach
	void setUp() {
		StandIn.reset();
		sql("INSERT INTO T_PERM_APP VALUES ('C1','Sales',1),('C2','Stock',2)");
		// Rows go in out of order (M2 before M1, F2 before F1, O2 before O1), yet the tests expect
		// children listed M1, M2 and so on.
		sql("INSERT INTO T_PERM_MENU VALUES ('M2','C1','Prices',2),('M1','C1','Orders',1),('M3','C2','Stock',1)");
		sql("INSERT INTO T_PERM_FORM VALUES ('F2','M1','Return order',2),('F1','M1','Sales order',1),"
				+ "('F3','M2','Price list',1),('F4','M3','Stock query',1)");
		// Item O1 belongs to F1, F2 and F3; the path ids keep each occurrence distinct.
		sql("INSERT INTO T_PERM_ITEM VALUES ('O2','F1','Edit',2),('O1','F1','View',1),('O1','F2','View',1),"
				+ "('O1','F3','View',1),('O3','F4','Query',1)");
		openPage();
	}

	/** A new page: the all-permissions tree built, the assigned tree showing its root. */
	private void openPage() {
		page = new PageView();
		cache = page.getPageCache();
		left = new TreeView(page, "allfuncpermtree");
		right = new TreeView(page, "funcpermtree");
		all = new AllFuncPermTreeUtil(left);
		all.initListener();
		// The left tree gets its root and clouds here; the right tree starts with only the
		// assigned root.
		all.initTree();
		right.addNode(UserFuncPermTreeUtil.createRootNode());
	}

	private static void sql(String sql) {
		DB.execute(DBRoute.of("sys.meta"), sql);
	}

	private UserFuncPermTreeUtil user() {
		// Each call builds a fresh util that reads the assigned maps back from the page cache.
		UserFuncPermTreeUtil user = new UserFuncPermTreeUtil(left, right);
		user.initListener();
		return user;
	}

	private static List<String> children(TreeView tree, String nodeId) {
		List<String> ids = new ArrayList<>();
		List<TreeNode> children = tree.getNode(nodeId).getChildren();
		// A node whose children were never loaded has null children, reported as an empty list.
		if (children != null) {
			children.forEach(child -> ids.add(child.getId()));
		}
		return ids;
	}

	/**
	 * Holds the id and parentid entries that removeFuncPermNode reads from each checked row.
	 */
	private static Map<String, Object> node(String id, String parentId) {
		Map<String, Object> node = new HashMap<>();
		node.put("id", id);
		node.put("parentid", parentId);
		return node;
	}

	/** Checks the nodes in the all-permissions tree, expanding their ancestors first, and assigns them. */
	private UserFuncPermTreeUtil assign(String... nodeIds) {
		// Example: C1#M1#F1 splits into three parts, so C1#cloud and then C1#M1 are expanded
		// before F1 can be found and checked. A four-part item id also expands its entity. All
		// checked nodes are then assigned by one addFuncPermNode call.
		for (String nodeId : nodeIds) {
			String[] parts = nodeId.split("#");
			left.expand(parts[0] + "#cloud");
			if (parts.length > 2) {
				left.expand(parts[0] + "#" + parts[1]);
			}
			if (parts.length > 3) {
				left.expand(parts[0] + "#" + parts[1] + "#" + parts[2]);
			}
			left.checkNode(left.getNode(nodeId));
		}
		UserFuncPermTreeUtil user = user();
		user.addFuncPermNode();
		return user;
	}

	private Map<?, ?> cached(String key) {
		return SerializationUtils.fromJsonString(cache.get(key), Map.class);
	}

	private long saveRole(String... permKeys) {
		DynamicObject role = BusinessDataServiceHelper.newDynamicObject("ocdbd_role");
		for (String permKey : permKeys) {
			// Each key is cloud#app#entity#item, stored in that order into appid, menuid, formid
			// and operationid.
			String[] ids = permKey.split("#");
			DynamicObject row = role.getDynamicObjectCollection("entryentity").addNew();
			row.set("appid", ids[0]);
			row.set("menuid", ids[1]);
			row.set("formid", ids[2]);
			row.set("operationid", ids[3]);
		}
		SaveServiceHelper.save(new DynamicObject[] { role });
		return (Long) role.getPkValue();
	}

	@Test
	void restoresTheAssignedMapsFromThePageCache() {
		UserFuncPermTreeUtil fresh = user();
		assertTrue(fresh.getNodeMap().isEmpty() && fresh.getParentMap().isEmpty());
		assertEquals(0, fresh.getParentMapSize());
		// Creating the util writes empty name and seq maps, while nodeMap stays absent until
		// something is assigned.
		assertEquals("{}", cache.get("nodeIdAndNameMap"));
		assertEquals("{}", cache.get("nodeIdAndSeqMap"));
		assertNull(cache.get("nodeMap"));

		assign("C1#M1#F1");
		UserFuncPermTreeUtil restored = user();
		assertEquals(cached("nodeMap"), restored.getNodeMap());
		// There is one parentMap entry for each assigned node below the root: C1#cloud, C1#M1, F1
		// and its items O1 and O2.
		assertEquals(5, restored.getParentMapSize());
		assertEquals(cached("parentMap"),
				UserFuncPermTreeUtil.getTreeCacheParentMap(new PermPageCacheUtil(cache), "parentMap"));
		// Would throw if the restored node map held unmodifiable lists.
		restored.getNodeMap().get("C1#M1").add("C1#M1#F2");
	}

	@Test
	void createsTheAssignedRoot() {
		TreeNode root = UserFuncPermTreeUtil.createRootNode();
		assertEquals("root#FIRST", root.getId());
		assertEquals("", root.getParentid());
		// The root text reads "assigned", and the root starts without children.
		assertEquals("已分配", root.getText());
		assertFalse(root.isHasChildren());
	}

	@Test
	void loadsARolesPermissionsAsCollapsedClouds() {
		// The keys are given C2 first, yet the clouds show as C1, C2, collapsed, while nodeMap
		// holds every level down to the items.
		user().loadRolePermFromDB(saveRole("C2#M3#F4#O3", "C1#M1#F1#O1"));

		assertEquals(List.of("C1#cloud", "C2#cloud"), children(right, "root#FIRST"));
		assertTrue(right.isExpanded("root#FIRST"));
		assertEquals("Stock", right.getNode("C2#cloud").getText());
		assertTrue(children(right, "C1#cloud").isEmpty());
		assertEquals(Map.of("root#FIRST", List.of("C1#cloud", "C2#cloud"), "C1#cloud", List.of("C1#M1"), "C1#M1",
				List.of("C1#M1#F1"), "C1#M1#F1", List.of("C1#M1#F1#O1"), "C2#cloud", List.of("C2#M3"), "C2#M3",
				List.of("C2#M3#F4"), "C2#M3#F4", List.of("C2#M3#F4#O3")), cached("nodeMap"));
	}

	@Test
	void aRoleWithoutPermissionsLeavesABareRoot() {
		user().loadRolePermFromDB(saveRole());
		assertTrue(children(right, "root#FIRST").isEmpty());
		assertNull(cache.get("nodeMap"));
	}

	@Test
	void assignsACheckedEntityWithItsAncestorsAndSiblings() {
		// Checking entity F1 assigns its ancestors up to the root and all its items, O1 and O2,
		// with names and sequence numbers cached per node.
		assign("C1#M1#F1");

		assertEquals(Map.of("root#FIRST", List.of("C1#cloud"), "C1#cloud", List.of("C1#M1"), "C1#M1",
				List.of("C1#M1#F1"), "C1#M1#F1", List.of("C1#M1#F1#O1", "C1#M1#F1#O2")), cached("nodeMap"));
		assertEquals("Edit", cached("nodeIdAndNameMap").get("C1#M1#F1#O2"));
		assertEquals("2", cached("nodeIdAndSeqMap").get("C1#M1#F1#O2"));
		assertEquals(List.of("C1#M1#F1"), children(right, "C1#M1"));
		// F1 shows under its expanded app but stays collapsed; the left tree's checks are cleared
		// after assigning.
		assertTrue(right.isExpanded("C1#M1") && !right.isExpanded("C1#M1#F1"));
		assertTrue(left.getTreeState().getSelectedNodes().isEmpty());
	}

	@Test
	void assigningTwoEntitiesOfOneCloudKeepsTheSubtree() {
		// F2 is checked before F1, yet F1 comes first under C1#M1.
		assign("C1#M1#F2", "C1#M1#F1", "C1#M2#F3", "C1#cloud");

		assertEquals(List.of("C1#M1", "C1#M2"), children(right, "C1#cloud"));
		assertEquals(List.of("C1#M1#F1", "C1#M1#F2"), children(right, "C1#M1"));
		assertEquals(List.of("C1#M2#F3"), children(right, "C1#M2"));
	}

	@Test
	void inSearchModeAnAppGivesWayToItsCheckedEntity() {
		// After this search only Return order shows under C1#M1. With search mode flagged,
		// checking the app together with its entity assigns just F2, not every entity of the app.
		all.searchAllFuncPermTreeByText("Return");
		cache.put(PermPageCacheUtil.ISSEARCHMODE, "true");
		left.checkNode(left.getNode("C1#M1"));
		left.checkNode(left.getNode("C1#M1#F2"));
		user().addFuncPermNode();

		assertEquals(List.of("C1#M1#F2"), cached("nodeMap").get("C1#M1"));
		assertEquals(List.of("C1#M1#F2"), children(right, "C1#M1"));
	}

	@Test
	void unassignsTheCheckedNodes() {
		UserFuncPermTreeUtil user = assign("C1#M1#F1", "C1#M1#F2");
		// Removes entity F1 entirely and only item O1 of F2; F2 stays assigned with an empty item
		// list, since O1 was its only item.
		user.removeFuncPermNode(List.of(node("C1#M1#F1", "C1#M1"), node("C1#M1#F2#O1", "C1#M1#F2")));

		assertEquals(List.of("C1#M1#F2"), cached("nodeMap").get("C1#M1"));
		assertEquals(List.of(), cached("nodeMap").get("C1#M1#F2"));
		assertEquals(Set.of("C1#cloud", "C1#M1", "C1#M1#F2"), cached("parentMap").keySet());
		assertEquals(List.of("C1#M1#F2"), children(right, "C1#M1"));
	}

	@Test
	void expandingAnAssignedNodeLoadsItsChildren() {
		assign("C1#M1#F1");
		// The items come from the assigned maps; O2 is a leaf.
		right.expand("C1#M1#F1");

		assertEquals(List.of("C1#M1#F1#O1", "C1#M1#F1#O2"), children(right, "C1#M1#F1"));
		assertFalse(right.getNode("C1#M1#F1#O2").isHasChildren());
	}

	@Test
	void searchesTheAssignedEntitiesByName() {
		UserFuncPermTreeUtil user = assign("C1#M1#F1", "C1#M1#F2", "C2#M3#F4");
		// "order" matches Sales order and Return order but not Stock query, so C2 is dropped; the
		// order of the two matches is not asserted.
		user.searchUserFuncPermTreeByText("order");

		assertEquals(List.of("C1#cloud"), children(right, "root#FIRST"));
		assertEquals(Set.of("C1#M1#F1", "C1#M1#F2"), Set.copyOf(children(right, "C1#M1")));
		assertTrue(right.isExpanded("C1#M1"));

		user.searchUserFuncPermTreeByText("zzz");
		// No match leaves only the root.
		assertTrue(children(right, "root#FIRST").isEmpty());
	}

	@Test
	void searchShowsAFormUnderTwoMenusOnceUnderEach() {
		sql("INSERT INTO T_PERM_FORM VALUES ('F1','M2','Sales order',2)");
		// The left tree is rebuilt so that it sees F1's new row under M2.
		openPage();
		UserFuncPermTreeUtil user = assign("C1#M1#F1", "C1#M2#F1");
		user.searchUserFuncPermTreeByText("Sales");

		// A form under two menus appears once under each, not twice under either.
		assertEquals(List.of("C1#M1#F1"), children(right, "C1#M1"));
		assertEquals(List.of("C1#M2#F1"), children(right, "C1#M2"));
	}

	@Test
	void redrawsTheAssignedTreeFromTheMaps() {
		UserFuncPermTreeUtil user = assign("C2#M3#F4", "C1#M1#F1");
		user.searchUserFuncPermTreeByText("Stock");
		// Redraws from the maps after the search had narrowed the tree: both clouds return,
		// collapsed, under an opened root.
		user.refreshTreeByParentMap();

		assertEquals(List.of("C1#cloud", "C2#cloud"), children(right, "root#FIRST"));
		assertTrue(right.getNode("root#FIRST").getIsOpened());
		assertTrue(children(right, "C2#cloud").isEmpty());
	}

	@Test
	void exportsTheAssignedItems() {
		UserFuncPermTreeUtil user = user();
		user.loadRolePermFromDB(saveRole("C1#M1#F1#O1", "C2#M3#F4#O3"));

		// One map per assigned item, holding the raw ids of its four levels; compared as a set
		// because their order is not asserted.
		assertEquals(Set.of(Map.of("#cloud", "C1", "#app", "M1", "#entity", "F1", "#permItem", "O1"),
				Map.of("#cloud", "C2", "#app", "M3", "#entity", "F4", "#permItem", "O3")), Set.copyOf(user.getCurPermData()));
	}

	@Test
	void buildsTheAllPermissionsTreeWithItsClouds() {
		TreeView tree = new TreeView(page, "other");
		// initTree returns the root it adds to the given tree, opened, with its clouds loaded and
		// named from T_PERM_APP.
		TreeNode root = new AllFuncPermTreeUtil(tree).initTree();
		assertSame(root, tree.getNode("root#FIRST"));
		assertEquals("功能权限", root.getText());
		assertTrue(root.getIsOpened());
		assertEquals(List.of("C1#cloud", "C2#cloud"), children(tree, "root#FIRST"));
		assertEquals("Sales", tree.getNode("C1#cloud").getText());
	}

	@Test
	void expandingAnAllPermissionsNodeLoadsItsChildren() {
		// Each expand loads one level, in the order the setup expects; item names come from
		// T_PERM_ITEM.
		left.expand("C1#cloud");
		assertEquals(List.of("C1#M1", "C1#M2"), children(left, "C1#cloud"));
		left.expand("C1#M1");
		assertEquals(List.of("C1#M1#F1", "C1#M1#F2"), children(left, "C1#M1"));
		left.expand("C1#M1#F1");
		assertEquals(List.of("C1#M1#F1#O1", "C1#M1#F1#O2"), children(left, "C1#M1#F1"));
		assertEquals("Edit", left.getNode("C1#M1#F1#O2").getText());
	}

	@Test
	void searchesAllPermissionsByEntityName() {
		// Matches entity names: both order forms under an expanded C1#M1, while C2 and M2 are
		// dropped.
		all.searchAllFuncPermTreeByText("order");
		assertEquals(List.of("C1#cloud"), children(left, "root#FIRST"));
		assertEquals(List.of("C1#M1"), children(left, "C1#cloud"));
		assertEquals(List.of("C1#M1#F1", "C1#M1#F2"), children(left, "C1#M1"));
		assertTrue(left.isExpanded("C1#M1"));

		all.searchAllFuncPermTreeByText("zzz");
		assertTrue(children(left, "root#FIRST").isEmpty());
	}
}
