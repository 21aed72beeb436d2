package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.list.ITreeListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Host stand-in: a list's lazy class tree: its model, and the loader that reads a class's children from the
 * class entity into the model and the tree view when the view asks.
 */
public class TreeListView implements ITreeListView, ITreeModel, TreeNodeQueryListener {

	private final TreeView treeView;
	private final String entityName;
	private final TreeNode root;
	private Object currentNodeId;

	public TreeListView(TreeView treeView, String entityName, TreeNode root) {
		this.treeView = treeView;
		this.entityName = entityName;
		this.root = root;
		treeView.addTreeNodeQueryListener(this);
	}

	@Override
	public ITreeModel getTreeModel() {
		return this;
	}

	@Override
	public TreeNode getRoot() {
		return root;
	}

	@Override
	public Object getCurrentNodeId() {
		return currentNodeId;
	}

	@Override
	public void setCurrentNodeId(Object nodeId) {
		currentNodeId = nodeId;
	}

	@Override
	public void queryTreeNodeChildren(TreeNodeEvent e) {
		String nodeId = String.valueOf(e.getNodeId());
		List<TreeNode> children = new ArrayList<>();
		for (DynamicObject row : QueryServiceHelper.query(entityName, "id,longnumber,name,isleaf",
				new QFilter[] { new QFilter("parent", "=", nodeId) }, "number")) {
			TreeNode child = new TreeNode(nodeId, row.getString("id"), row.getString("name"), !row.getBoolean("isleaf"));
			child.setLongNumber(row.getString("longnumber"));
			children.add(child);
		}
		TreeNode node = root.getTreeNode(nodeId, Integer.MAX_VALUE);
		if (node != null) {
			node.setChildren(new ArrayList<>(children));
		}
		treeView.addNodes(children);
	}
}
