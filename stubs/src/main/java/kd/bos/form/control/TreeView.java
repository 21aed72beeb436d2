package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

/**
 * Host stand-in: a tree control as the client holds it: the nodes it was given (kept by reference), the
 * expanded, checked and focused nodes. Expanding an expandable node that has no children yet asks the
 * registered listeners for them.
 */
public class TreeView {

	private final IFormView view;
	private final String key;
	private final List<TreeNode> roots = new ArrayList<>();
	private final Set<String> expanded = new LinkedHashSet<>();
	private final Set<String> checked = new LinkedHashSet<>();
	private final List<TreeNodeQueryListener> listeners = new ArrayList<>();
	private String focusNodeId;

	public TreeView(IFormView view, String key) {
		this.view = view;
		this.key = key;
	}

	public IFormView getView() {
		return view;
	}

	public String getKey() {
		return key;
	}

	public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
		listeners.add(listener);
	}

	/** The shown node with that id, or null. */
	public TreeNode getNode(String nodeId) {
		for (TreeNode root : roots) {
			TreeNode found = root.getTreeNode(nodeId, Integer.MAX_VALUE);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public boolean isExpanded(String nodeId) {
		return expanded.contains(nodeId) && getNode(nodeId) != null;
	}

	/** Shows the node with its children under its parent (at the top when it has none); replaces one of the same id. */
	public void addNode(TreeNode node) {
		deleteNodes(Collections.singletonList(node.getId()));
		String parentId = node.getParentid();
		TreeNode parent = parentId == null || parentId.isEmpty() ? null : getNode(parentId);
		if (parent != null) {
			parent.addChild(node);
		} else if (parentId == null || parentId.isEmpty()) {
			roots.add(node);
		}
	}

	public void addNodes(List<TreeNode> nodes) {
		for (TreeNode node : nodes) {
			addNode(node);
		}
	}

	public void deleteNodes(List<String> nodeIds) {
		for (String nodeId : nodeIds) {
			remove(roots, nodeId);
		}
	}

	public void deleteAllNodes() {
		roots.clear();
		expanded.clear();
		checked.clear();
	}

	public void expand(String nodeId) {
		TreeNode node = getNode(nodeId);
		if (node == null) {
			return;
		}
		expanded.add(nodeId);
		if (node.isHasChildren() && (node.getChildren() == null || node.getChildren().isEmpty())) {
			queryTreeNodeChildren(node.getParentid(), nodeId);
		}
	}

	/** Asks the listeners for the children of the node. */
	public void queryTreeNodeChildren(String parentId, String nodeId) {
		for (TreeNodeQueryListener listener : new ArrayList<>(listeners)) {
			listener.queryTreeNodeChildren(new TreeNodeEvent(this, parentId, nodeId));
		}
	}

	public void checkNode(TreeNode node) {
		checked.add(node.getId());
	}

	/** Unchecks the node and its descendants. */
	public void uncheckNode(String nodeId) {
		TreeNode node = getNode(nodeId);
		checked.removeAll(node == null ? Collections.singletonList(nodeId) : ids(node, new ArrayList<>()));
	}

	public void uncheckNodes(List<String> nodeIds) {
		checked.removeAll(nodeIds);
	}

	public void focusNode(TreeNode node) {
		focusNodeId = node.getId();
	}

	public void treeNodeClick(String parentId, String nodeId) {
		focusNodeId = nodeId;
	}

	public TreeState getTreeState() {
		List<Map<String, Object>> nodes = new ArrayList<>();
		List<String> nodeIds = new ArrayList<>();
		for (String nodeId : checked) {
			TreeNode node = getNode(nodeId);
			if (node != null) {
				Map<String, Object> map = new HashMap<>();
				map.put("id", node.getId());
				map.put("parentid", node.getParentid());
				map.put("text", node.getText());
				nodes.add(map);
				nodeIds.add(nodeId);
			}
		}
		return new TreeState(nodes, nodeIds, focusNodeId);
	}

	private boolean remove(List<TreeNode> nodes, String nodeId) {
		if (nodes == null) {
			return false;
		}
		for (Iterator<TreeNode> it = nodes.iterator(); it.hasNext();) {
			TreeNode node = it.next();
			if (nodeId.equals(node.getId())) {
				it.remove();
				List<String> gone = ids(node, new ArrayList<>());
				expanded.removeAll(gone);
				checked.removeAll(gone);
				return true;
			}
			if (remove(node.getChildren(), nodeId)) {
				return true;
			}
		}
		return false;
	}

	private static List<String> ids(TreeNode node, List<String> into) {
		into.add(node.getId());
		if (node.getChildren() != null) {
			for (TreeNode child : node.getChildren()) {
				ids(child, into);
			}
		}
		return into;
	}
}
