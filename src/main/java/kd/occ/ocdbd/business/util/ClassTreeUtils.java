/*
 * Steps through text-search matches in a lazily loaded customer-class or channel-class tree,
 * showing one match per call. The first call with a new text queries the database, caches the
 * match count, and then locates, checks and focuses the first match it can reach in the tree. To
 * reach it, it loads and expands the missing ancestors. The remaining matches are stored as JSON
 * in the page cache, so repeated calls with the same text move on to the next match. When none
 * remain, the cache is reset and focus returns to the root, so the next call starts over. All
 * state between calls lives in the page-cache keys `_searchNodes`, `_oldSearchText`,
 * `_oldSearchViewSchema` and `_resultTotalCacheKey`.
 */
package kd.occ.ocdbd.business.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.list.ITreeListView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocdbd.common.pagemodel.ClassTreeSearchParam;

/**
 * 分类树共用方法
 */
public class ClassTreeUtils {

	/**
	 * 获得树节点
	 * 
	 * @param nodeId
	 *            树节点id
	 * @param treeModel
	 *            树模型
	 * @return 树节点
	 */
	public static TreeNode getNode(Object nodeId, ITreeModel treeModel) {
		if (treeModel == null) {
			return null;
		}
		return getNode(treeModel.getRoot(), nodeId);
	}

	public static TreeNode getNode(TreeNode rootNode, Object nodeId) {
		// A null root or a blank id gives null; otherwise the id is looked up up to 20 levels
		// below the root.
		if (rootNode == null || StringUtils.isBlank(nodeId)) {
			return null;
		}
		return rootNode.getTreeNode(nodeId.toString(), 20);
	}

	/**
	 * 搜索分类树
	 * 
	 * @param searchParam
	 *            搜索树参数模型
	 */
	public static void searchFromLazyOrgTree(ClassTreeSearchParam searchParam) {
		// 主要有两种情况：
		// 1、搜索条件发生改变
		// 2、搜索条件未发生改变

		if (searchParam == null)
			return;

		// 有效检查
		String searchText = searchParam.getSearchText(); // 搜索文本框的文本
		if (StringUtils.isBlank(searchText))
			return; // 若搜索框是空的，则不进行搜索操作

		IFormView formView = searchParam.getFormView();

		long standardId = searchParam.getStandardId();

		// A standard id of 0 means no classification standard is chosen, and the search stops with
		// a tip.
		if (standardId == 0) {
			formView.showTipNotification(
					ResManager.loadKDString("分类标准不能为空，请修改。", "ClassTreeUtils_0", "occ-ocdbd-business", new Object[0]));
			return;
		}

		List<TreeNode> treeNodes = new ArrayList<TreeNode>(0);

		IPageCache pageCache = searchParam.getPageCache();

		// 若切换了分类标准，清除之前的搜索结果
		String standardIdStr = pageCache.get("_oldSearchViewSchema");
		// Switching standards drops every search key, including the old text, so the same text
		// under the new standard is queried again. For example, a cached "5" against a current 7
		// clears the cache.
		if (StringUtils.isNotEmpty(standardIdStr) && standardId != Long.parseLong(standardIdStr)) {
			removeAllSearchTreeNodeCache(pageCache);
		}
		pageCache.put("_oldSearchViewSchema", String.valueOf(standardId));

		// 若上次的搜索文本和这次的相同，则从缓存中拿搜索数据
		String oldSearchTextCacheKey = "_oldSearchText";
		// The previous text is read before it is overwritten; an unchanged text resumes from the
		// cached remaining nodes instead of querying again.
		String oldSearchText = pageCache.get("_oldSearchText");
		pageCache.put(oldSearchTextCacheKey, searchText);
		if (searchText.equals(oldSearchText)) {
			String searchNodesCache = pageCache.get("_searchNodes");
			if (StringUtils.isNotBlank(searchNodesCache))
				treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
		} else {
			// 若搜索条件发生了变化，必须重新加载数据
			// 但缓存是上次的数据，需要先清除才行
			removeLoopSearchTreeNodeCache(pageCache);

			treeNodes = searchTreeNode(searchParam); // 从数据库中查询节点
			// Returns true only when the query matched nothing; the search then ends with focus on
			// the root.
			if (finishSearch(searchParam, treeNodes, true))
				return;

			// 仅在第一次的时候，将查询到的树节点记录数缓存进去
			pageCache.put("_resultTotalCacheKey", Integer.toString(treeNodes.size()));
		}

		// An empty cached list means every match was visited; `finishSearch` then removes the old
		// text, so the next call with the same text queries afresh.
		if (CollectionUtils.isEmpty(treeNodes)) // 循环到数据为空时，结束
			finishSearch(searchParam, treeNodes, false);
		else {
			// 根据treeNodes从树中依次展开树结构，进行搜索
			searchFromLazyOrgTree(searchParam, treeNodes);
		}
	}

	/**
	 * 逐级展开节点及其未展开的上级节点
	 */
	private static void expandParentNode(ClassTreeSearchParam searchParam, String nodeId,
			List<String> loopController) {
		if (searchParam == null || StringUtils.isBlank(nodeId))
			return;
		if (loopController == null)
			return;
		// The ids already visited guard against a cycle in parent ids causing endless recursion.
		if (loopController.contains(nodeId)) // 防止死循环
			return;
		TreeNode rootNode = searchParam.getRootNode();
		if (rootNode == null)
			return;
		loopController.add(nodeId);
		TreeNode treeNode = getNode(rootNode, nodeId);
		// The walk up the tree stops at the first ancestor that is already expanded or not loaded,
		// since the ones above it are then left as they are.
		if (treeNode != null && treeNode.isExpend() == false) {
			searchParam.getTreeView().expand(nodeId);
			treeNode.setExpend(true);
			expandParentNode(searchParam, treeNode.getParentid(), loopController);
		}
	}

	private static void searchFromLazyOrgTree(ClassTreeSearchParam searchParam, List<TreeNode> treeNodes) {
		if (CollectionUtils.isEmpty(treeNodes))
			return;

		IPageCache pageCache = searchParam.getPageCache();
		String resultTotal = pageCache.get("_resultTotalCacheKey");
		// True while the list is as long as the first query result, meaning no match has yet been
		// shown.
		boolean firstTimeCheck = StringUtils.isNotBlank(resultTotal)
				&& (Integer.parseInt(resultTotal) == treeNodes.size());

		TreeView treeView = searchParam.getTreeView();
		// The previously selected node is unchecked so only the current match stays checked.
		treeView.uncheckNodes(treeView.getTreeState().getSelectedNodeId());

		TreeNode node = searchExistsNodeFromLazyOrgTree(searchParam, treeNodes);
		if (node == null) {
			finishSearch(searchParam, treeNodes, firstTimeCheck);
		} else {
			// 1、展开根节点 2、单击 3、选中
			treeView.expand(searchParam.getRootNode().getId());
			if (searchParam.isClickNode())
				treeView.treeNodeClick(node.getParentid(), node.getId());

			treeView.checkNode(node);

			focusNodeAfterSearch(searchParam, node);

			// 将匹配节点中自身节点的数据删除
			if (treeNodes != null && !treeNodes.isEmpty())
				treeNodes.remove(0);
		}

		// 将搜索到的结果更新到缓存
		pageCache.put("_searchNodes", SerializationUtils.toJsonString(treeNodes));
	}

	private static void focusNodeAfterSearch(ClassTreeSearchParam searchParam, TreeNode node) {
		searchParam.getTreeView().focusNode(node);

		IFormView formView = searchParam.getFormView();
		if (formView instanceof ListView) {
			ITreeListView treeListView = ((ListView) formView).getTreeListView();
			treeListView.getTreeModel().setCurrentNodeId(node.getId());
		}
	}

	private static boolean finishSearch(ClassTreeSearchParam searchParam, List<TreeNode> treeNodes, boolean noResult) {
		// Returns false while matches remain; only an empty list resets the cache and the focus.
		if (!CollectionUtils.isEmpty(treeNodes)) // 循环到数据为空时，结束
			return false;

		searchParam.getPageCache().put("_searchNodes", "");
		searchParam.getPageCache().remove("_oldSearchText");

		TreeView treeView = searchParam.getTreeView();
		TreeNode rootNode = searchParam.getRootNode();
		// Focus moves to the root only when it is not already there, which avoids a redundant
		// click.
		if (!rootNode.getId().equals(treeView.getTreeState().getFocusNodeId())) {
			treeView.uncheckNodes(treeView.getTreeState().getSelectedNodeId());

			// 查找失败，也要将焦点聚焦在根节点上
			treeView.treeNodeClick(rootNode.getParentid(), rootNode.getId());

			focusNodeAfterSearch(searchParam, rootNode);
		}

		return true;
	}

	/**
	 * 在树中查找第一个可定位的搜索结果节点
	 */
	private static TreeNode searchExistsNodeFromLazyOrgTree(ClassTreeSearchParam searchParam,
			List<TreeNode> treeNodes) {
		if (CollectionUtils.isEmpty(treeNodes))
			return null;

		TreeNode node = treeNodes.get(0);

		// 父节点是否存在
		String parentId = node.getParentid();
		TreeNode parentNode = getNode(searchParam.getRootNode(), parentId);
		// If the parent is loaded and already lists this node, expanding the ancestors is enough;
		// otherwise the ancestor chain must be loaded from the database first.
		if (isChildNode(parentNode, node)) {
			// 存在，并将父节点展开
			List<String> loopController = new ArrayList<String>();
			expandParentNode(searchParam, parentId, loopController);
		} else {
			String treeKey = searchParam.getTreeView().getKey();
			// 不存在，则查询父节点（以它的父节点），如果父节点多了，则一级一级查找
			if ("customerclasstree".equals(treeKey))
				queryCustomerClassTreeNodeWithParent(searchParam, node); // 父节点查询
			else
				queryChannelClassTreeNodeWithParent(searchParam, node); // 父节点查询
		}

		// 若找到，则返回
		node = getNode(searchParam.getRootNode(), node.getId());

		// 没找到，则将所有的和父节点有关系的查找节点都移除之后，进行下一次的查找
		if (node == null) {
			// A head that still cannot be found is dropped, and so are its descendants, since they
			// cannot be shown either; the search then retries with the new head.
			TreeNode removeNode = treeNodes.remove(0);

			// The trailing "!" restricts the match to true descendants. For removed "01!02",
			// "01!02!03" is dropped but "01!020" is kept.
			String subNodeLongNumber = removeNode.getLongNumber() + "!";
			List<TreeNode> removeSubNodes = new ArrayList<TreeNode>(treeNodes.size());
			for (TreeNode subNode : treeNodes) {
				if (subNode.getLongNumber() != null && subNode.getLongNumber().startsWith(subNodeLongNumber))
					removeSubNodes.add(subNode);
			}
			treeNodes.removeAll(removeSubNodes);

			return searchExistsNodeFromLazyOrgTree(searchParam, treeNodes);
		} else
			return node;
	}

	private static boolean isChildNode(TreeNode parentNode, TreeNode node) {
		if (parentNode == null || CollectionUtils.isEmpty(parentNode.getChildren()))
			return false;

		for (TreeNode child : parentNode.getChildren()) {
			if (node.getId().equals(child.getId()))
				return true;
		}

		return false;
	}

	private static List<TreeNode> searchTreeNode(ClassTreeSearchParam searchParam) {
		List<TreeNode> treeNodes = new ArrayList<TreeNode>();
		DynamicObjectCollection classDynObjColl;

		String searchText = searchParam.getSearchText();
		String treeKey = searchParam.getTreeView().getKey();
		if ("customerclasstree".equals(treeKey)) { // 查询客户分类树节点
			// The text is wrapped in % so any name or number containing it matches.
			QFilter nameFilter = new QFilter("name", "like", "%" + searchText + "%");
			QFilter numberFilter = new QFilter("number", "like", "%" + searchText + "%");
			nameFilter = nameFilter.or(numberFilter);

			classDynObjColl = queryCustomerClassDynColl(searchParam, nameFilter);
		} else { // 查询渠道分类树节点
			QFilter nameFilter = new QFilter("name", "like", "%" + searchText + "%");
			QFilter numberFilter = new QFilter("number", "like", "%" + searchText + "%");
			nameFilter = nameFilter.or(numberFilter);// 名称或编码
			classDynObjColl = queryChannelClassDynColl(searchParam, nameFilter);
		}

		if (!CommonUtils.isNull(classDynObjColl)) {
			for (DynamicObject classDynObj : classDynObjColl) {
				String classId = classDynObj.getString("id");
				// The parent id and long number are kept because locating a match needs both: the
				// parent id to find its place in the tree, the long number to load ancestors and
				// prune descendants.
				TreeNode treeNode = new TreeNode(classDynObj.getString("parent"), classId, classDynObj.getString("name"));
				treeNode.setExpend(true);
				treeNode.setLongNumber(classDynObj.getString("longnumber"));
				treeNodes.add(treeNode);
			}
		}

		return treeNodes;
	}

	private static void queryCustomerClassTreeNodeWithParent(ClassTreeSearchParam searchParam, TreeNode node) {
		TreeView treeView = searchParam.getTreeView();

		List<String> longNumList = getParentNumbers(searchParam, node);
		if (longNumList.isEmpty())
			return;

		DynamicObjectCollection customerClassDynObjColl;

		// The ancestors are looked up by number, taken from the long-number segments. Sorting by
		// level makes the loop go from the top ancestor down.
		QFilter filter = new QFilter("number", "in", longNumList);
		customerClassDynObjColl = queryCustomerClassDynColl(searchParam, filter);

		TreeNode parentNode = searchParam.getRootNode();
		for (DynamicObject customerClassDynObj : customerClassDynObjColl) {
			String customerClassId = customerClassDynObj.getString("id");

			// 查询节点信息
			parentNode = getNode(parentNode, customerClassId);
			// Children are loaded when the node is missing or has none loaded yet. The direct
			// parent of the match is always reloaded, so the match appears even if the parent had
			// other children loaded already.
			if (parentNode == null || parentNode.getChildren() == null || parentNode.getChildren().isEmpty()
					|| node.getParentid().equals(customerClassId)) {
				String parentId = customerClassDynObj.getString("parent");
				treeView.queryTreeNodeChildren(parentId, customerClassId);
			}

			// 展开节点
			treeView.expand(customerClassId);
		}
	}

	private static DynamicObjectCollection queryCustomerClassDynColl(ClassTreeSearchParam searchParam, QFilter filter) {
		String selectFields = String.join(",", "id", "longnumber", "parent", "name", "isleaf");
		// The query is limited to the selected standard. Ordering by level, number and long number
		// puts parents before children.
		filter = filter.and(new QFilter("standard", "=", searchParam.getStandardId()));

		String sortFields = String.join(",", "level", "number", "longnumber");
		return QueryServiceHelper.query("bd_customergroup", selectFields,
				filter.toArray(), sortFields);
	}

	private static void queryChannelClassTreeNodeWithParent(ClassTreeSearchParam searchParam, TreeNode node) {
		TreeView treeView = searchParam.getTreeView();

		List<String> longNumList = getParentNumbers(searchParam, node);
		if (longNumList.isEmpty())
			return;

		DynamicObjectCollection channelClassDynObjColl;

		QFilter filter = new QFilter("number", "in", longNumList);
		channelClassDynObjColl = queryChannelClassDynColl(searchParam, filter);

		TreeNode parentNode = searchParam.getRootNode();
		for (DynamicObject channelClassDynObj : channelClassDynObjColl) {
			String channelClassId = channelClassDynObj.getString("id");

			// 查询节点信息
			parentNode = getNode(parentNode, channelClassId);
			// Same loading rule as the customer-class branch: missing nodes, nodes without loaded
			// children, and the direct parent of the match have their children loaded.
			if (parentNode == null || parentNode.getChildren() == null || parentNode.getChildren().isEmpty()
					|| node.getParentid().equals(channelClassId)) {
				String parentId = channelClassDynObj.getString("parent");
				treeView.queryTreeNodeChildren(parentId, channelClassId);
			}

			// 展开节点
			treeView.expand(channelClassId);
		}
	}

	private static DynamicObjectCollection queryChannelClassDynColl(ClassTreeSearchParam searchParam, QFilter filter) {
		String selectFields = String.join(",", "id", "longnumber", "parent", "name", "isleaf");
		// Channel classes store their standard in "classstandard", unlike "standard" for customer
		// groups.
		filter = filter.and(new QFilter("classstandard", "=", searchParam.getStandardId()));

		String sortFields = String.join(",", "level", "number", "longnumber");

		return QueryServiceHelper.query("ocdbd_channel_class", selectFields,
				filter.toArray(), sortFields);
	}

	/**
	 * Splits the long number on "!" and drops the last segment, which is the node itself. For
	 * "A!B!C" this gives ["A","B"].
	 */
	private static List<String> getParentNumbers(ClassTreeSearchParam searchParam, TreeNode node) {
		List<String> longNumList = new ArrayList<String>();
		String longNumber = node.getLongNumber();
		// A blank long number or a single segment such as "A" yields no parents, and the callers
		// then load nothing.
		if (StringUtils.isNotBlank(longNumber)) {
			String[] numbers = longNumber.split("!");
			for (int i = 0; i < (numbers.length - 1); i++) {
				longNumList.add(numbers[i]);
			}
		}
		return longNumList;
	}

	/**
	 * Used when the standard changes, so nothing from the old standard's search carries over.
	 */
	private static void removeAllSearchTreeNodeCache(IPageCache pageCache) {
		pageCache.remove("_searchNodes");
		pageCache.remove("_oldSearchText");
		pageCache.remove("_oldSearchViewSchema");
		pageCache.remove("_resultTotalCacheKey");
	}

	private static void removeLoopSearchTreeNodeCache(IPageCache pageCache) {
		// Only the node list is dropped; the text and count keys are then rewritten by the new
		// search.
		pageCache.remove("_searchNodes");
	}
}
