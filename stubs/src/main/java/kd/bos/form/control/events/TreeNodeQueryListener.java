package kd.bos.form.control.events;

/**
 * Host stand-in: told when a tree node expands, to load its children.
 */
public interface TreeNodeQueryListener {

	void queryTreeNodeChildren(TreeNodeEvent e);
}
