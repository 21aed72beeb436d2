package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: the validation results of an operation.
 */
public class ValidateResultCollection {

	private final List<ValidateResult> errors = new ArrayList<>();

	public List<ValidateResult> getValidateErrors() {
		return errors;
	}

	public void addValidateError(ValidateResult result) {
		errors.add(result);
	}

	public boolean isSuccess() {
		return errors.isEmpty();
	}
}
