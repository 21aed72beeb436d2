package kd.bos.form;

/**
 * Host stand-in: a page's text store that lives across its requests.
 */
public interface IPageCache {

	String get(String key);

	void put(String key, String value);

	void remove(String key);
}
