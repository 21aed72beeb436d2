package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

/**
 * Host stand-in: the outcome of an operation: the pks it succeeded on and the errors it found.
 */
public class OperationResult {

	private final List<Object> successPkIds = new ArrayList<>();
	private final ValidateResultCollection validateResult = new ValidateResultCollection();
	private String message;

	public boolean isSuccess() {
		return validateResult.isSuccess();
	}

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	public ValidateResultCollection getValidateResult() {
		return validateResult;
	}

	public String getMessage() {
		return message;
	}

	public List<IOperateInfo> getAllErrorOrValidateInfo() {
		List<IOperateInfo> infos = new ArrayList<>();
		for (ValidateResult result : validateResult.getValidateErrors()) {
			infos.addAll(result.getAllErrorInfo());
		}
		return infos;
	}

	public List<OperateErrorInfo> getAllErrorInfo() {
		List<OperateErrorInfo> infos = new ArrayList<>();
		for (ValidateResult result : validateResult.getValidateErrors()) {
			infos.addAll(result.getAllErrorInfo());
		}
		return infos;
	}

	/** Records an error on one object. */
	public void addError(String text) {
		ValidateResult result = new ValidateResult();
		result.addErrorInfo(new OperateErrorInfo(text));
		validateResult.addValidateError(result);
		message = message == null ? text : message + "\n" + text;
	}
}
