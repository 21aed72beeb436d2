package kd.bos.mvc.list;

import kd.bos.list.ITreeListView;
import kd.bos.standin.PageView;

/**
 * Host stand-in: a list form's view with its class tree.
 */
public class ListView extends PageView {

	private ITreeListView treeListView;

	public ITreeListView getTreeListView() {
		return treeListView;
	}

	public void setTreeListView(ITreeListView treeListView) {
		this.treeListView = treeListView;
	}
}
