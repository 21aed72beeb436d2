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
	private boolean subscribe;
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

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getUnionId() {
		return unionId;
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

	public String getSubscribeTime() {
		return subscribeTime;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
}
