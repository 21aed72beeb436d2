package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * Host stand-in: the errors one validation found.
 */
public class ValidateResult {

	private final List<OperateErrorInfo> errors = new ArrayList<>();

	public List<OperateErrorInfo> getAllErrorInfo() {
		return errors;
	}

	public void addErrorInfo(OperateErrorInfo info) {
		errors.add(info);
	}
}
