package kd.bos.form;

/**
 * Host stand-in: a form's view on the server.
 */
public interface IFormView {

	void showForm(FormShowParameter parameter);

	<T> T getService(Class<T> serviceType);

	IPageCache getPageCache();

	void showTipNotification(String text);
}
