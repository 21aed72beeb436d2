package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: a tree node (a JSON bean); an expandable node may have children that load when it expands.
 */
public class TreeNode {

	private String parentid;
	private String id;
	private String text;
	private boolean hasChildren;
	private boolean isOpened;
	private boolean expend;
	private String longNumber;
	private List<TreeNode> children;

	public TreeNode() {
	}

	public TreeNode(String parentid, String id, String text) {
		this(parentid, id, text, false);
	}

	public TreeNode(String parentid, String id, String text, boolean hasChildren) {
		this.parentid = parentid;
		this.id = id;
		this.text = text;
		this.hasChildren = hasChildren;
	}

	public String getParentid() {
		return parentid;
	}

	public void setParentid(String parentid) {
		this.parentid = parentid;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public boolean isHasChildren() {
		return hasChildren;
	}

	public boolean getIsOpened() {
		return isOpened;
	}

	public void setIsOpened(boolean isOpened) {
		this.isOpened = isOpened;
	}

	public boolean isExpend() {
		return expend;
	}

	public void setExpend(boolean expend) {
		this.expend = expend;
	}

	public String getLongNumber() {
		return longNumber;
	}

	public void setLongNumber(String longNumber) {
		this.longNumber = longNumber;
	}

	public List<TreeNode> getChildren() {
		return children;
	}

	public void setChildren(List<TreeNode> children) {
		this.children = children;
	}

	public void addChild(TreeNode child) {
		if (children == null) {
			children = new ArrayList<>();
		}
		children.add(child);
	}

	/** This node or a descendant at most {@code depth} levels below it with that id, searched in pre-order. */
	public TreeNode getTreeNode(String nodeId, int depth) {
		if (nodeId.equals(id)) {
			return this;
		}
		if (depth > 0 && children != null) {
			for (TreeNode child : children) {
				TreeNode found = child.getTreeNode(nodeId, depth - 1);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
