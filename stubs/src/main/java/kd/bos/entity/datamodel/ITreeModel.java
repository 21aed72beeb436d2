package kd.bos.entity.datamodel;

import kd.bos.entity.tree.TreeNode;

/**
 * Host stand-in: the model of a list's class tree: its root and the current node.
 */
public interface ITreeModel {

	TreeNode getRoot();

	Object getCurrentNodeId();

	void setCurrentNodeId(Object nodeId);
}
