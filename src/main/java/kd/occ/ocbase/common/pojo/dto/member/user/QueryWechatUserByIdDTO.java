package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * Request: a member's WeChat data for an app.
 */
public class QueryWechatUserByIdDTO {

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
