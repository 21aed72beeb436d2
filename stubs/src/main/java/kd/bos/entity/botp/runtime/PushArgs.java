package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;

/**
 * Host stand-in: what a push converts: source and target entity, the selected source rows and the rule.
 */
public class PushArgs {

	private String sourceEntityNumber;
	private String targetEntityNumber;
	private List<ListSelectedRow> selectedRows = new ArrayList<>();
	private String ruleId;

	public String getSourceEntityNumber() {
		return sourceEntityNumber;
	}

	public void setSourceEntityNumber(String sourceEntityNumber) {
		this.sourceEntityNumber = sourceEntityNumber;
	}

	public String getTargetEntityNumber() {
		return targetEntityNumber;
	}

	public void setTargetEntityNumber(String targetEntityNumber) {
		this.targetEntityNumber = targetEntityNumber;
	}

	/** The stand-in checks no rights. */
	public void setHasRight(boolean hasRight) {
	}

	/** The stand-in always reports per source bill. */
	public void setBuildConvReport(boolean buildConvReport) {
	}

	public List<ListSelectedRow> getSelectedRows() {
		return selectedRows;
	}

	public void setSelectedRows(List<ListSelectedRow> selectedRows) {
		this.selectedRows = selectedRows;
	}

	public String getRuleId() {
		return ruleId;
	}

	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}
}
