/*
 * Holds what a WeChat registration or lookup sends: the openId, and the appId and app type number
 * of the app. It also carries the unionId, a display name, the subscription flag and time, and an
 * optional country code and mobile, added to the inherited AddUserCommonInfoDTO fields.
 */
package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * Request: register or identify a WeChat user.
 */
public class RegisterByWechatDTO extends AddUserCommonInfoDTO {

	private String openId;
	private String appTypeNum;
	private String appId;
	private String unionId;
	private String name;
	/**
	 * Primitive, so it reads false when never set, and an unset flag cannot be told apart from
	 * false.
	 */
	private boolean subscribe;
	/**
	 * Kept as text; no format is parsed or checked here.
	 */
	private String subscribeTime;
	private String countryCode;
	private String mobile;

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public String getAppTypeNum() {
		return appTypeNum;
	}

	public void setAppTypeNum(String appTypeNum) {
		this.appTypeNum = appTypeNum;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getUnionId() {
		return unionId;
	}

	public void setUnionId(String unionId) {
		this.unionId = unionId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isSubscribe() {
		return subscribe;
	}

	public void setSubscribe(boolean subscribe) {
		this.subscribe = subscribe;
	}

	public String getSubscribeTime() {
		return subscribeTime;
	}

	public void setSubscribeTime(String subscribeTime) {
		this.subscribeTime = subscribeTime;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
}
