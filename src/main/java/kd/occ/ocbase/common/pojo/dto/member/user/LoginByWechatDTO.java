/*
 * Names a WeChat user by app id and openId within the member group from UserSplitDTO.
 */
package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * Request: log in by WeChat.
 */
public class LoginByWechatDTO extends UserSplitDTO {

	private String appId;
	private String openId;
	/**
	 * The client's last IP, kept as text.
	 */
	private String lastIP;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public String getLastIP() {
		return lastIP;
	}

	public void setLastIP(String lastIP) {
		this.lastIP = lastIP;
	}
}
