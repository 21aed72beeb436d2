/*
 * Tests ClassTreeUtils lookup and search on a lazily loaded class tree. saveClass saves a class
 * under a parent, deriving longnumber and level from that parent. openList builds a list whose
 * tree shows only top-level classes, and param aims a search at that list. Repeated
 * searchFromLazyOrgTree calls with the same text step through the matches, keeping their place and
 * the match count in the list's page cache.
 */
package kd.occ.ocdbd.business.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.StandIn;
import kd.occ.ocdbd.common.pagemodel.ClassTreeSearchParam;

class ClassTreeUtilsTest {

	private ListView list;
	private TreeView tree;
	private ITreeModel model;

	@BeforeEach
	void reset() {
		StandIn.reset();
	}

	private static String saveClass(String entity, String standardField, long standardId, String number,
			String parentId, String name, boolean leaf) {
		// A null parentId makes a top-level class.
		DynamicObject parent = parentId == null ? null : BusinessDataServiceHelper.loadSingle(parentId, entity);
		DynamicObject cls = BusinessDataServiceHelper.newDynamicObject(entity);
		cls.set("number", number);
		// Example: number 0101 under a parent whose longnumber is 01 gives 01!0101, and level 2.
		cls.set("longnumber", parent == null ? number : parent.getString("longnumber") + "!" + number);
		cls.set("level", parent == null ? 1 : parent.getInt("level") + 1);
		cls.set("parent", parent);
		cls.set("name", name);
		cls.set("isleaf", leaf);
		cls.set(standardField, standardId);
		SaveServiceHelper.save(new DynamicObject[] { cls });
		return cls.getPkValue().toString();
	}

	/** A list whose lazy class tree shows the top-level classes, their children not loaded yet. */
	private void openList(String treeKey, String entity) {
		list = new ListView();
		tree = new TreeView(list, treeKey);
		TreeNode root = new TreeNode("", "0", "All", true);
		root.setExpend(true);
		TreeListView treeListView = new TreeListView(tree, entity, root);
		list.setTreeListView(treeListView);
		model = treeListView.getTreeModel();
		tree.addNode(root);
		// Expanding root "0" loads the top-level classes only; deeper ones appear when their
		// ancestor is expanded.
		tree.expand("0");
	}

	private ClassTreeSearchParam param(String text, long standardId) {
		ClassTreeSearchParam param = new ClassTreeSearchParam();
		param.setSearchText(text);
		param.setFormView(list);
		param.setStandardId(standardId);
		param.setPageCache(list.getPageCache());
		param.setTreeView(tree);
		param.setRootNode(model.getRoot());
		param.setClickNode(true);
		return param;
	}

	/**
	 * A found node must be the only one selected, focused, and the model's current node.
	 */
	private void assertFound(String nodeId) {
		assertEquals(List.of(nodeId), tree.getTreeState().getSelectedNodeId());
		assertEquals(nodeId, tree.getTreeState().getFocusNodeId());
		assertEquals(nodeId, model.getCurrentNodeId());
	}

	@Test
	void findsANodeInTheModel() {
		openList("customerclasstree", "bd_customergroup");
		TreeNode a = new TreeNode("0", "10", "A", true);
		TreeNode b = new TreeNode("10", "11", "B");
		a.addChild(b);
		model.getRoot().addChild(a);

		assertSame(b, ClassTreeUtils.getNode("11", model));
		// An empty id and a null model both give null rather than throwing.
		assertNull(ClassTreeUtils.getNode(model.getRoot(), ""));
		assertNull(ClassTreeUtils.getNode("11", (ITreeModel) null));
	}

	@Test
	void findNextStepsThroughTheMatchesLoadingTheirAncestors() {
		String a = saveClass("bd_customergroup", "standard", 1, "01", null, "Retail", false);
		String b = saveClass("bd_customergroup", "standard", 1, "0101", a, "Retail North", true);
		saveClass("bd_customergroup", "standard", 1, "02", null, "Wholesale", true);
		openList("customerclasstree", "bd_customergroup");
		// Before the search, b is not loaded under a, so the search itself has to load it.
		assertTrue(model.getRoot().getTreeNode(a, 1).getChildren() == null);

		ClassTreeUtils.searchFromLazyOrgTree(param("Retail", 1));
		assertFound(a);
		// Two matches, Retail and Retail North; Wholesale does not contain the text.
		assertEquals("2", list.getPageCache().get("_resultTotalCacheKey"));

		ClassTreeUtils.searchFromLazyOrgTree(param("Retail", 1));
		assertFound(b);
		// The second step loads b into the model and expands a so that b shows.
		assertSame(tree.getNode(b), model.getRoot().getTreeNode(b, 2));
		assertTrue(tree.isExpanded(a));

		ClassTreeUtils.searchFromLazyOrgTree(param("Retail", 1));
		// A third step past the last match puts focus back on root "0", clears the selection and
		// drops the remembered search text.
		assertEquals("0", tree.getTreeState().getFocusNodeId());
		assertEquals("0", model.getCurrentNodeId());
		assertTrue(tree.getTreeState().getSelectedNodeId().isEmpty());
		assertNull(list.getPageCache().get("_oldSearchText"));
	}

	@Test
	void channelClassSearchKeepsToTheStandard() {
		// The same number and name exist under standards 6 and 5; searching standard 5 finds only
		// x, one match.
		saveClass("ocdbd_channel_class", "classstandard", 6, "01", null, "Retail", true);
		String x = saveClass("ocdbd_channel_class", "classstandard", 5, "01", null, "Retail", true);
		openList("channelclasstree", "ocdbd_channel_class");

		ClassTreeUtils.searchFromLazyOrgTree(param("Retail", 5));
		assertFound(x);
		assertEquals("1", list.getPageCache().get("_resultTotalCacheKey"));
	}

	@Test
	void aMissingStandardOnlyShowsATip() {
		openList("customerclasstree", "bd_customergroup");
		// Standard id 0 counts as missing: the list only gets a tip that the class standard must
		// not be empty, and no search view schema is cached.
		ClassTreeUtils.searchFromLazyOrgTree(param("Retail", 0));

		assertEquals(List.of("分类标准不能为空，请修改。"), list.getTips());
		assertNull(list.getPageCache().get("_oldSearchViewSchema"));
	}
}
