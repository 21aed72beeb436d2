package kd.bos.form;

/**
 * Host stand-in: the view of an open form.
 */
public interface IFormView {

	void showForm(FormShowParameter parameter);

	<T> T getService(Class<T> serviceType);

	IPageCache getPageCache();

	void showTipNotification(String text);
}
