package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Host stand-in: a tree node event; the source is the tree view.
 */
public class TreeNodeEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final Object nodeId;

	public TreeNodeEvent(Object source, Object parentNodeId, Object nodeId) {
		super(source);
		this.nodeId = nodeId;
	}

	public Object getNodeId() {
		return nodeId;
	}
}
