/*
 * Records forms and tips instead of showing them, keeps one in-memory page cache, and getService
 * returns only that cache, null otherwise.
 */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * Host stand-in: a page's form view: one page cache, and the tips and forms it was asked to show.
 */
public class PageView implements IFormView {

	private final Map<String, String> cache = new HashMap<>();
	private final List<String> tips = new ArrayList<>();
	private final List<FormShowParameter> shownForms = new ArrayList<>();

	private final IPageCache pageCache = new IPageCache() {
		@Override
		public String get(String key) {
			return cache.get(key);
		}

		@Override
		public void put(String key, String value) {
			cache.put(key, value);
		}

		@Override
		public void remove(String key) {
			cache.remove(key);
		}
	};

	@Override
	public void showForm(FormShowParameter parameter) {
		shownForms.add(parameter);
	}

	@Override
	public <T> T getService(Class<T> serviceType) {
		return serviceType == IPageCache.class ? serviceType.cast(pageCache) : null;
	}

	@Override
	public IPageCache getPageCache() {
		return pageCache;
	}

	@Override
	public void showTipNotification(String text) {
		tips.add(text);
	}

	public List<String> getTips() {
		return tips;
	}

	public List<FormShowParameter> getShownForms() {
		return shownForms;
	}
}
