package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

/**
 * Host stand-in: an in-memory form view that keeps the forms it was asked to show, in order.
 */
public class RecordingFormView implements IFormView {

	private final List<FormShowParameter> shownForms = new ArrayList<>();

	@Override
	public void showForm(FormShowParameter parameter) {
		shownForms.add(parameter);
	}

	public List<FormShowParameter> getShownForms() {
		return shownForms;
	}
}
