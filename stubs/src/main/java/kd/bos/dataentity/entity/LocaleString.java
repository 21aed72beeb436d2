package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

/**
 * Host stand-in: a multi-language text, one value per locale; read in the request's language.
 */
public class LocaleString extends HashMap<String, String> {

	private static final long serialVersionUID = 1L;

	public LocaleString() {
	}

	public LocaleString(String value) {
		setLocaleValue(value);
	}

	public LocaleString(Map<String, String> values) {
		super(values);
	}

	private static String current() {
		return RequestContext.get().getLang().name();
	}

	public String getLocaleValue() {
		String value = get(current());
		if (value == null) {
			value = get("zh_CN");
		}
		if (value == null && !isEmpty()) {
			value = values().iterator().next();
		}
		return value;
	}

	public void setLocaleValue(String value) {
		put(current(), value);
	}

	public void setLocaleValue_zh_CN(String value) {
		put("zh_CN", value);
	}

	public String getLocaleValue_en() {
		return get("en_US");
	}

	public void setLocaleValue_en(String value) {
		put("en_US", value);
	}

	public void setLocaleValue_zh_TW(String value) {
		put("zh_TW", value);
	}

	@Override
	public String toString() {
		return getLocaleValue();
	}
}
