package kd.occ.ocdbd.common.pagemodel;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;

/**
 * What a "find next" search of a class tree works on: the text, the classification standard, the view,
 * its page cache, the tree and its live model root, and whether a found node is clicked.
 */
public class ClassTreeSearchParam {

	private String searchText;
	private IFormView formView;
	private long standardId;
	private IPageCache pageCache;
	private TreeView treeView;
	private TreeNode rootNode;
	private boolean clickNode;

	public String getSearchText() {
		return searchText;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	public IFormView getFormView() {
		return formView;
	}

	public void setFormView(IFormView formView) {
		this.formView = formView;
	}

	public long getStandardId() {
		return standardId;
	}

	public void setStandardId(long standardId) {
		this.standardId = standardId;
	}

	public IPageCache getPageCache() {
		return pageCache;
	}

	public void setPageCache(IPageCache pageCache) {
		this.pageCache = pageCache;
	}

	public TreeView getTreeView() {
		return treeView;
	}

	public void setTreeView(TreeView treeView) {
		this.treeView = treeView;
	}

	public TreeNode getRootNode() {
		return rootNode;
	}

	public void setRootNode(TreeNode rootNode) {
		this.rootNode = rootNode;
	}

	public boolean isClickNode() {
		return clickNode;
	}

	public void setClickNode(boolean clickNode) {
		this.clickNode = clickNode;
	}
}
