/*
 * One static context with fixed defaults for user, tenant, account, language and path; a reset
 * swaps in a fresh one.
 */
package kd.bos.context;

import kd.bos.lang.Lang;
import kd.bos.standin.StandIn;

/**
 * Host stand-in: the current request's user, tenant, account and language; a test or an example sets the user and tenant.
 */
public class RequestContext {

	private static RequestContext current = new RequestContext();

	static {
		StandIn.onReset(() -> current = new RequestContext());
	}

	private String userId = "1";
	private String tenantId = "standin-tenant";
	private String accountId = "standin-account";
	private Lang lang = Lang.zh_CN;
	private String clientFullContextPath = "http://127.0.0.1:8080/";

	public static RequestContext get() {
		return current;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public long getCurrUserId() {
		return Long.parseLong(userId);
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getAccountId() {
		return accountId;
	}

	public Lang getLang() {
		return lang;
	}

	public String getClientFullContextPath() {
		return clientFullContextPath;
	}
}
