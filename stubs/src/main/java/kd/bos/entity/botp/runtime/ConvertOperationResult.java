package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

/**
 * Host stand-in: the outcome of a push: a report per source bill and the (unsaved) target bills built.
 */
public class ConvertOperationResult {

	private final List<SourceBillReport> billReports = new ArrayList<>();
	private final List<DynamicObject> targets = new ArrayList<>();
	private String message;

	/** True when the rule applied and every source bill converted. */
	public boolean isSuccess() {
		return message == null && billReports.stream().allMatch(SourceBillReport::isSuccess);
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<SourceBillReport> getBillReports() {
		return billReports;
	}

	public void addTarget(DynamicObject target) {
		targets.add(target);
	}

	/** The target bills built, their references filled by the provider. */
	public List<DynamicObject> loadTargetDataObjects(RefDataProvider provider, MainEntityType targetType) {
		DynamicObject[] objs = targets.toArray(new DynamicObject[0]);
		provider.fillReferenceData(objs, targetType);
		return new ArrayList<>(Arrays.asList(objs));
	}
}
