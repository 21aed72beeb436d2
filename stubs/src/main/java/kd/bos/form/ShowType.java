package kd.bos.form;

/**
 * Host stand-in: where a form is shown.
 */
public enum ShowType {
	MainNewTabPage
}
