package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

/**
 * Host stand-in: what a form is opened with: its form id, open style and custom parameters.
 */
public class FormShowParameter {

	private String formId;
	private final OpenStyle openStyle = new OpenStyle();
	private final Map<String, Object> customParams = new HashMap<>();

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public OpenStyle getOpenStyle() {
		return openStyle;
	}

	public Object getCustomParam(String key) {
		return customParams.get(key);
	}

	public void setCustomParam(String key, Object value) {
		customParams.put(key, value);
	}
}
