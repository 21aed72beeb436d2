package kd.occ.ocbase.common.pojo.vo.member.user;

/**
 * Reply: the member the mobile is bound to.
 */
public class BindMobileVO {

	private Long userId;

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}
}
