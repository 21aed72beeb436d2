package kd.bos.context;

import kd.bos.lang.Lang;
import kd.bos.standin.StandIn;

/**
 * Host stand-in: the current request's user, org, tenant, account and language; a test or an example sets them.
 */
public class RequestContext {

	private static RequestContext current = new RequestContext();

	static {
		StandIn.onReset(() -> current = new RequestContext());
	}

	private String userId = "1";
	private long orgId = 100000L;
	private String tenantId = "standin-tenant";
	private String accountId = "standin-account";
	private Lang lang = Lang.zh_CN;
	private String clientFullContextPath = "http://127.0.0.1:8080/ierp/";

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

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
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

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public Lang getLang() {
		return lang;
	}

	public void setLang(Lang lang) {
		this.lang = lang;
	}

	public String getClientFullContextPath() {
		return clientFullContextPath;
	}

	public void setClientFullContextPath(String clientFullContextPath) {
		this.clientFullContextPath = clientFullContextPath;
	}
}
