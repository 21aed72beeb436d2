package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;

/**
 * Host stand-in: the class-tree part of a list form.
 */
public interface ITreeListView {

	ITreeModel getTreeModel();
}
