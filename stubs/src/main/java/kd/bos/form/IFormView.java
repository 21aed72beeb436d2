package kd.bos.form;

/**
 * Host stand-in: the view of an open form.
 */
public interface IFormView {

	void showForm(FormShowParameter parameter);
}
