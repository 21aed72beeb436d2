package kd.occ.ocdbd.business.util;

import kd.bos.form.IPageCache;

/**
 * The page cache of the function-permission page, with the search flags of its two trees.
 */
public class PermPageCacheUtil {

	/** Set (non-empty) while the all-permissions tree shows a search result. */
	public static final String ISSEARCHMODE = "isSearchMode";
	/** "true" while the assigned tree shows a search result. */
	public static final String ISUSERFUNCPERMTREESEARCHMODE = "isUserFuncPermTreeSearchMode";

	private IPageCache pageCache;

	public PermPageCacheUtil(IPageCache pageCache) {
		this.pageCache = pageCache;
	}

	public IPageCache getPageCache() {
		return pageCache;
	}

	public String get(String key) {
		return pageCache.get(key);
	}

	public void put(String key, String value) {
		pageCache.put(key, value);
	}

	public String getIsSearchMode() {
		return get(ISSEARCHMODE);
	}

	public String getIsUserFuncPermTreeSearchMode() {
		return get(ISUSERFUNCPERMTREESEARCHMODE);
	}
}
