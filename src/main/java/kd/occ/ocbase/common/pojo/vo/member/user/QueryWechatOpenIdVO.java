/*
 * Returns just the openId text, with no member or app fields beside it.
 */
package kd.occ.ocbase.common.pojo.vo.member.user;

/**
 * Reply: a member's openId.
 */
public class QueryWechatOpenIdVO {

	private String openId;

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}
}
