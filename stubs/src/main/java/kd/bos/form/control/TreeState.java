package kd.bos.form.control;

import java.util.List;
import java.util.Map;

/**
 * Host stand-in: what the client reports of a tree: its checked nodes and the focused node.
 */
public class TreeState {

	private final List<Map<String, Object>> selectedNodes;
	private final List<String> selectedNodeId;
	private final String focusNodeId;

	public TreeState(List<Map<String, Object>> selectedNodes, List<String> selectedNodeId, String focusNodeId) {
		this.selectedNodes = selectedNodes;
		this.selectedNodeId = selectedNodeId;
		this.focusNodeId = focusNodeId;
	}

	public List<Map<String, Object>> getSelectedNodes() {
		return selectedNodes;
	}

	public List<String> getSelectedNodeId() {
		return selectedNodeId;
	}

	public String getFocusNodeId() {
		return focusNodeId;
	}
}
