package kd.occ.ocbase.common.pojo.vo.member.user;

/**
 * Reply: the member registered at a POS.
 */
public class RegisterByPOSVO {

	private Long userId;

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}
}
