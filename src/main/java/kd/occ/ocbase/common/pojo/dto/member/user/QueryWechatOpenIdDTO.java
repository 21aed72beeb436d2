/*
 * Pairs a member id with the app id whose openId is asked for; both are null until set.
 */
package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * Request: a member's openId for an app.
 */
public class QueryWechatOpenIdDTO {

	private Long userId;
	private String appId;

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}
}
